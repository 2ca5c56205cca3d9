/*
 * Opens a food printer's screen for the client's player and clicks the power switch in the frame.
 * It checks that the printer, enabled when placed, reports disabled on the server afterwards.
 */
package io.github.zensavan.singulo.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.food.FoodPrinterBlockEntity;
import io.github.zensavan.singulo.machine.GuiFrame;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class FoodPrinterScreenTest {
    /** The frame's power switch sends the menu's power button and the printer stops. */
    @Test
    void powerSwitchStopsThePrinter() {
        ServerLevel level = ClientScreens.level();
        ServerPlayer player = ClientScreens.player(level);
        BlockPos pos = new BlockPos(9100, 1, 4600);
        level.setBlockAndUpdate(pos, SinguloBlocks.FOOD_PRINTER.get().defaultBlockState());
        player.snapTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5);
        level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        FoodPrinterBlockEntity printer = (FoodPrinterBlockEntity) level.getBlockEntity(pos);
        // Checking the start state first makes the later false show a change rather than a
        // default.
        assertTrue(printer.enabled());

        Screen screen = assertInstanceOf(FoodPrinterScreen.class, ClientScreens.open(player));
        ClientScreens.frame(screen);
        // The power switch sits 4 pixels below the top of the centred 212 x 184 window, at its right.
        int left = (ClientScreens.WIDTH - 212) / 2;
        int top = (ClientScreens.HEIGHT - 184) / 2;
        // Here left = 107 and top = 28. GuiFrame.powerX(212) gives the switch's x from the window
        // width, and the click falls 2 pixels into it at y 34.
        screen.mouseClicked(new MouseButtonEvent(left + GuiFrame.powerX(212) + 2, top + 6, 0), false);
        assertFalse(printer.enabled());
    }
}
