/*
 * Builds the final lab antechamber from its template, then takes its ruin relay through one wake
 * and one defeat, checking after each step whether the relay will wake anyone.
 */
package io.github.zensavan.singulo.ruin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.registry.SinguloBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class RuinRelayTest {
    /**
     * The final lab's relay, placed from the ruin's template, wakes the guard the template names
     * over it, once; the guard's fall frees the relay, which then wakes nobody.
     */
    @Test
    void relayWakesItsGuardUntilFreed() {
        ServerLevel level = Ruins.level();
        // The origin is 19 blocks back on x and z and one block up, so the template sits on the
        // floor near its corner.
        BlockPos origin = Ruins.floor(level).offset(-19, 1, -19);
        BlockPos pos = Ruins.placeRuin(level, origin, "ruins/final_lab_antechamber", SinguloBlocks.RUIN_RELAY.get());
        RuinRelayBlockEntity relay = (RuinRelayBlockEntity) level.getBlockEntity(pos);
        ServerPlayer player = Ruins.player(level, "relay_user", pos.east(3));
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);

        level.getBlockState(pos).useWithoutItem(level, player, hit);
        HullRepairer guard = assertInstanceOf(HullRepairer.class,
                level.getEntitiesOfClass(RuinBoss.class, new net.minecraft.world.phys.AABB(pos).inflate(8)).getFirst());
        assertEquals(pos, guard.home());
        // While the guard lives, a direct awaken returns null.
        assertNull(relay.awaken(level), "one guard at a time");

        guard.kill(level);
        assertTrue(relay.defeated());
        // After the kill, both the relay's own defeated flag and relaysComplete for this position
        // must report true.
        assertTrue(RuinRelayBlockEntity.relaysComplete(level, pos));
        // A freed relay also returns null, so no second guard wakes.
        assertNull(relay.awaken(level));
        player.discard();
    }
}
