/*
 * Opens a suspension reservoir's screen for the client's player and clicks its right port button.
 * It then checks on the server that port 1's mode has moved one step through its three modes.
 */
package io.github.zensavan.singulo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.cosmic.CosmicChamberBlockEntity;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class CosmicScreenTest {
    /** The reservoir's right port button sends button 1 and that port moves to its next mode. */
    @Test
    void portButtonCyclesItsPort() {
        ServerLevel level = ClientScreens.level();
        ServerPlayer player = ClientScreens.player(level);
        BlockPos pos = new BlockPos(9100, 1, 4700);
        level.setBlockAndUpdate(pos, BuiltInRegistries.BLOCK.getValue(Singulo.id("suspension_reservoir")).defaultBlockState());
        player.snapTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5);
        level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        CosmicChamberBlockEntity chamber = (CosmicChamberBlockEntity) level.getBlockEntity(pos);
        // Port 1's mode is read before the click, and the expected value is derived from it.
        int mode = chamber.portMode(1);

        Screen screen = assertInstanceOf(CosmicScreen.class, ClientScreens.open(player));
        ClientScreens.frame(screen);
        // The reservoir's ports flank x 134 at y 82 of the centred 212 x 206 window; the right one starts at 143.
        int left = (ClientScreens.WIDTH - 212) / 2;
        int top = (ClientScreens.HEIGHT - 206) / 2;
        // Here left = 107 and top = (240 - 206) / 2 = 17, so the click is at (252, 101), 2 pixels
        // inside the right port's corner at (143, 82).
        screen.mouseClicked(new MouseButtonEvent(left + 145, top + 84, 0), false);
        // Modes wrap after three, so a port at mode 2 goes to 0.
        assertEquals((mode + 1) % 3, chamber.portMode(1));
    }
}
