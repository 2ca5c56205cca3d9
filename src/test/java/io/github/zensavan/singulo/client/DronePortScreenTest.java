/*
 * Opens a drone port's screen and switches to the targets page by clicking a rail tab. It then
 * clicks that page's AUTO button and checks that the port's auto mode on the server differs from
 * its earlier value.
 */
package io.github.zensavan.singulo.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import io.github.zensavan.singulo.drone.DronePortBlockEntity;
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

class DronePortScreenTest {
    /** The second rail tab opens the targets page, whose AUTO button sends 2 and moves the port's auto mode on. */
    @Test
    void targetsPageAutoButtonCyclesAutoSend() {
        ServerLevel level = ClientScreens.level();
        ServerPlayer player = ClientScreens.player(level);
        BlockPos pos = new BlockPos(9100, 1, 4900);
        level.setBlockAndUpdate(pos, SinguloBlocks.DRONE_PORT.get().defaultBlockState());
        player.snapTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5);
        level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        DronePortBlockEntity port = (DronePortBlockEntity) level.getBlockEntity(pos);
        int auto = port.autoMode();

        Screen screen = assertInstanceOf(DronePortScreen.class, ClientScreens.open(player));
        ClientScreens.frame(screen);
        // The centred 212 x 218 window has its rail tabs on the right edge, one per 24 pixels.
        int left = (ClientScreens.WIDTH - 212) / 2;
        int top = (ClientScreens.HEIGHT - 218) / 2;
        // Here left = 107 and top = (240 - 218) / 2 = 11. GuiFrame gives the rail tab's corner
        // from the window width and the tab index, and the click lands 4 pixels inside it.
        screen.mouseClicked(new MouseButtonEvent(left + GuiFrame.railX(212) + 4, top + GuiFrame.railY(2) + 4, 0), false);
        // A frame is drawn after the page switch, as after opening, before the new page's button
        // is clicked.
        ClientScreens.frame(screen);
        // AUTO is hit at (217, 116) on the screen, and the inequality check holds whatever mode
        // the port starts in.
        screen.mouseClicked(new MouseButtonEvent(left + 110, top + 105, 0), false);
        assertNotEquals(auto, port.autoMode());
    }
}
