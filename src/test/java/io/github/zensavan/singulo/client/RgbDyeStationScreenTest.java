/*
 * Types a colour into the RGB dye station's screen and checks that Apply dyes the target item with
 * it. The station gets red dye and one server tick, then an android ribbon as its target, and its
 * menu is opened for the player. The screen is driven only through mouse, key and character
 * events, and the result is read from the station's TARGET slot as a DYED_COLOR component.
 */
package io.github.zensavan.singulo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.dye.RgbDyeStationBlockEntity;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class RgbDyeStationScreenTest {
    /** A colour typed into the hex box reaches the station, and Apply dyes the target with it. */
    @Test
    void typedColourIsAppliedToTheTarget() {
        ServerLevel level = ClientScreens.level();
        ServerPlayer player = ClientScreens.player(level);
        BlockPos pos = new BlockPos(9100, 1, 4200);
        // Places the station block; its block entity is fetched below and cast to
        // RgbDyeStationBlockEntity.
        level.setBlockAndUpdate(pos, SinguloBlocks.RGB_DYE_STATION.get().defaultBlockState());
        player.snapTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5);
        RgbDyeStationBlockEntity station = (RgbDyeStationBlockEntity) level.getBlockEntity(pos);
        // Runs one server tick with only the red dye loaded, before any target is in place.
        station.items().setItem(RgbDyeStationBlockEntity.RED, new ItemStack(Items.RED_DYE));
        RgbDyeStationBlockEntity.serverTick(level, pos, level.getBlockState(pos), station);
        // The ribbon is one of the mod's dyeable items.
        station.items().setItem(RgbDyeStationBlockEntity.TARGET,
                new ItemStack(BuiltInRegistries.ITEM.getValue(Singulo.id("android_ribbon"))));
        // The target is set before the menu opens, so the menu starts out with the ribbon in its
        // slot.
        station.openMenu(player);

        Screen screen = ClientScreens.open(player);
        // The 212 x 194 window is centred; the hex box and Apply sit at x + 124.
        int left = (ClientScreens.WIDTH - 212) / 2;
        int top = (ClientScreens.HEIGHT - 194) / 2;
        // Clicks two pixels into the hex box at x + 124 so that later key and character events go
        // to it.
        screen.mouseClicked(new MouseButtonEvent(left + 126, top + 46, 0), false);
        // Seven backspaces empty the box if it holds up to seven characters, so the typed text is
        // not appended to earlier text.
        for (int i = 0; i < 7; i++) screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_BACKSPACE, 0, 0));
        // Types FF0000, which should give the colour 0xFF0000 that the assertion expects.
        for (char c : "FF0000".toCharArray()) screen.charTyped(c);
        // Renders one frame after typing and before clicking Apply.
        ClientScreens.frame(screen);
        // Apply shares the hex box's x and sits 20 pixels higher, at top + 26.
        screen.mouseClicked(new MouseButtonEvent(left + 126, top + 26, 0), false);

        // The ribbon in TARGET must now carry a DYED_COLOR whose rgb() is 0xFF0000.
        assertEquals(0xFF0000, station.items().getItem(RgbDyeStationBlockEntity.TARGET).get(DataComponents.DYED_COLOR).rgb());
    }
}
