/*
 * Clicks the mode, plus and minus buttons of one supply port entry and checks the two values the
 * port stores for it. The oak log put in entry 3 gives that entry something to act on. After the
 * menu opens, the client screen is rendered once, four clicks are made, and the result is read
 * back from the port's entryData.
 */
package io.github.zensavan.singulo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import io.github.zensavan.singulo.android.work.SupplyPortBlockEntity;
import io.github.zensavan.singulo.android.work.SupplyPortMenu;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class SupplyPortScreenTest {
    /** An entry's mode, plus and minus buttons send i * 3 + 2, + 1 and + 0: the port cycles the mode and moves the rank. */
    @Test
    void entryButtonsSetModeAndRank() {
        ServerLevel level = ClientScreens.level();
        ServerPlayer player = ClientScreens.player(level);
        BlockPos pos = new BlockPos(9100, 1, 4500);
        level.setBlockAndUpdate(pos, SinguloBlocks.ANDROID_SUPPLY_PORT.get().defaultBlockState());
        player.snapTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5);
        SupplyPortBlockEntity port = (SupplyPortBlockEntity) level.getBlockEntity(pos);
        // Entry 3 holds an oak log before the menu opens.
        port.entries().setItem(3, new ItemStack(Items.OAK_LOG));
        port.openMenu(player);

        Screen screen = assertInstanceOf(SupplyPortScreen.class, ClientScreens.open(player));
        ClientScreens.frame(screen);
        // Entry 3's buttons, in the centred 176 x 206 window: mode at +20, minus at +34, plus at +56, 2 down.
        int x = (ClientScreens.WIDTH - 176) / 2 + SupplyPortMenu.entryX(3);
        // entryX and entryY give entry 3's place in the window; the + 2 moves down to the row its
        // buttons sit on.
        int y = (ClientScreens.HEIGHT - 206) / 2 + SupplyPortMenu.entryY(3) + 2;
        // Clicks one pixel inside the mode button at + 20, which cycles the mode once.
        screen.mouseClicked(new MouseButtonEvent(x + 21, y + 1, 0), false);
        // Two clicks on plus at + 56 and one on minus at + 34 leave the rank one step above where
        // it began.
        screen.mouseClicked(new MouseButtonEvent(x + 57, y + 1, 0), false);
        screen.mouseClicked(new MouseButtonEvent(x + 57, y + 1, 0), false);
        screen.mouseClicked(new MouseButtonEvent(x + 35, y + 1, 0), false);
        // The assertions read entry 3's values at index 8 + 3, expecting 1, and at index 3,
        // expecting 2.
        assertEquals(1, port.entryData().get(8 + 3));
        assertEquals(2, port.entryData().get(3));
    }
}
