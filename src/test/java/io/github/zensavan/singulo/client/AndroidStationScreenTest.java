/*
 * Places an android station, opens it for the client's player, and clicks the retreat plus and
 * then minus buttons on its screen. After each click it reads the station's retreat value on the
 * server. The first check expects a step of 10 capped at 90, and the second expects minus to bring
 * the value back to where it started.
 */
package io.github.zensavan.singulo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import io.github.zensavan.singulo.android.AndroidStationBlockEntity;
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

class AndroidStationScreenTest {
    /** The retreat plus and minus buttons send 4 and 3: the station's retreat threshold moves in steps of 10. */
    @Test
    void retreatButtonsMoveTheThreshold() {
        ServerLevel level = ClientScreens.level();
        ServerPlayer player = ClientScreens.player(level);
        BlockPos pos = new BlockPos(9100, 1, 4800);
        level.setBlockAndUpdate(pos, SinguloBlocks.ANDROID_STATION.get().defaultBlockState());
        player.snapTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5);
        // Using the block without an item opens its menu for the player, and the screen is then
        // built from that menu.
        level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        AndroidStationBlockEntity station = (AndroidStationBlockEntity) level.getBlockEntity(pos);
        int retreat = station.retreat();

        Screen screen = assertInstanceOf(AndroidStationScreen.class, ClientScreens.open(player));
        ClientScreens.frame(screen);
        // In the centred 248 x 240 window the minus button is at (52, 82) and plus 92 pixels right of it.
        int left = (ClientScreens.WIDTH - 248) / 2;
        int top = (ClientScreens.HEIGHT - 240) / 2;
        // Here left = (427 - 248) / 2 = 89 and top = 0, so plus is clicked at (235, 84), 2 pixels
        // into the button at x 52 + 92 = 144.
        screen.mouseClicked(new MouseButtonEvent(left + 52 + 92 + 2, top + 84, 0), false);
        // The cap at 90 means a start of 85 would give 90, not 95.
        assertEquals(Math.min(90, retreat + 10), station.retreat());
        screen.mouseClicked(new MouseButtonEvent(left + 52 + 2, top + 84, 0), false);
        assertEquals(retreat, station.retreat());
    }
}
