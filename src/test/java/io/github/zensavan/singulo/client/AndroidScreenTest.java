/*
 * Spawns a guarding blade android next to the client's player and opens its screen by interacting
 * with it. It switches to the gear page by clicking a tab, then clicks the work switch and checks
 * that the android's work flag has flipped.
 */
package io.github.zensavan.singulo.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import io.github.zensavan.singulo.android.BladeAndroid;
import io.github.zensavan.singulo.registry.SinguloEntities;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class AndroidScreenTest {
    /** On the gear page, the work switch sends the menu's work button and the android's work mode flips. */
    @Test
    void gearPageWorkSwitchTogglesWork() {
        ServerLevel level = ClientScreens.level();
        ServerPlayer player = ClientScreens.player(level);
        BlockPos at = new BlockPos(9100, 1, 4300);
        // Lays a 5 x 5 stone floor one block below the android's spot, so the android and the
        // player both stand on solid ground.
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) level.setBlockAndUpdate(at.offset(x, -1, z), Blocks.STONE.defaultBlockState());
        }
        // The player stands one block east of the android's block centre, at the same height.
        player.snapTo(at.getX() + 1.5, at.getY(), at.getZ() + 0.5);
        BladeAndroid android = SinguloEntities.BLADE_ANDROID.get().create(level, EntitySpawnReason.MOB_SUMMONED);
        android.makeGuard(player.getUUID(), at, 2, 30);
        android.snapTo(Vec3.atBottomCenterOf(at));
        level.addFreshEntity(android);
        // Interacting opens the android's menu for the player, and the screen is then built from
        // that open menu.
        android.interact(player, InteractionHand.MAIN_HAND);

        Screen screen = assertInstanceOf(AndroidScreen.class, ClientScreens.open(player));
        ClientScreens.frame(screen);
        // The 212 x 216 window is centred; the four page tabs end 4 pixels from its right edge.
        int left = (ClientScreens.WIDTH - 212) / 2;
        int top = (ClientScreens.HEIGHT - 216) / 2;
        // With left = (427 - 212) / 2 = 107 and top = (240 - 216) / 2 = 12, the click lands at
        // (278, 17). That is 2 pixels into the tab starting at 208 - 3 * 13 = 169, the second of
        // four tabs set 13 pixels apart.
        screen.mouseClicked(new MouseButtonEvent(left + 208 - 3 * 13 + 2, top + 5, 0), false);
        ClientScreens.frame(screen);
        boolean work = android.workEnabled();
        // The work switch is hit at (114, 116) on the screen. Comparing with the value read just
        // before makes the check hold whichever way the switch starts.
        screen.mouseClicked(new MouseButtonEvent(left + 7, top + 104, 0), false);
        assertNotEquals(work, android.workEnabled());
    }
}
