/*
 * Switches the work console's screen to its record tab and clicks the mode button there, then
 * checks that the console's mode changed. The tab switch needs a tick and a new frame before the
 * record tab's button can be clicked; the result is read from the console's mode().
 */
package io.github.zensavan.singulo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import io.github.zensavan.singulo.android.work.WorkConsoleBlockEntity;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class WorkConsoleScreenTest {
    /** On the record tab, the mode button sends the menu's mode button and the encoder changes mode. */
    @Test
    void recordTabModeButtonCyclesTheEncoder() {
        ServerLevel level = ClientScreens.level();
        ServerPlayer player = ClientScreens.player(level);
        BlockPos pos = new BlockPos(9100, 1, 4100);
        level.setBlockAndUpdate(pos, SinguloBlocks.ANDROID_WORK_CONSOLE.get().defaultBlockState());
        player.snapTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5);
        WorkConsoleBlockEntity console = (WorkConsoleBlockEntity) level.getBlockEntity(pos);
        console.openMenu(player);

        Screen screen = assertInstanceOf(WorkConsoleScreen.class, ClientScreens.open(player));
        ClientScreens.frame(screen);
        // The 256 x 236 window sits at (85, 2); the record tab is the sixth, 35 pixels apart.
        int left = (ClientScreens.WIDTH - 256) / 2;
        int top = (ClientScreens.HEIGHT - 236) / 2;
        // With the window at (85, 2), this click lands at (85 + 8 + 175 + 2, 2 + 16 + 2) = (270,
        // 20), two pixels inside the sixth tab.
        screen.mouseClicked(new MouseButtonEvent(left + 8 + 5 * 35 + 2, top + 16 + 2, 0), false);
        // A tick and a fresh frame follow the tab click before the record tab's button is clicked.
        screen.tick();
        ClientScreens.frame(screen);
        // The mode button sits at (200, 55) in the window, so this click lands at (287, 59).
        screen.mouseClicked(new MouseButtonEvent(left + 200 + 2, top + 55 + 2, 0), false);
        // The console's mode goes from its starting value to 1 after one click.
        assertEquals(1, console.mode());
    }
}
