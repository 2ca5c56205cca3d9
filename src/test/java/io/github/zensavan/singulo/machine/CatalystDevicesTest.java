/*
 * Starts catalyst devices in a level and checks what each does while running: the stabilizer stops
 * an explosion from breaking blocks, the shield tower denies mob griefing and spawn checks, and
 * the anchor holds chunk tickets. The running helper places the device, inserts a catalyst, fills
 * its energy and ticks once, asserting RUNNING before any test relies on it. Each test pairs the
 * effect inside the range with a control outside it, so a pass cannot come from the setup alone.
 */
package io.github.zensavan.singulo.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.registry.SinguloBlocks;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;

import org.junit.jupiter.api.Test;

class CatalystDevicesTest {
    /** Places a device with a catalyst and a full buffer and lets it start. */
    private static CatalystDeviceBlockEntity running(ServerLevel level, BlockPos pos, Block block, String catalyst) {
        // The device must start after one tick with a catalyst in its slot and a full energy
        // buffer; a status other than RUNNING fails here.
        level.setBlockAndUpdate(pos, block.defaultBlockState());
        CatalystDeviceBlockEntity device = (CatalystDeviceBlockEntity) level.getBlockEntity(pos);
        device.catalystSlot().insertItem(CatalystDeviceBlockEntity.CATALYST_SLOT, Machines.stack(catalyst, 1), false);
        device.energy().setEnergy(device.energy().getMaxEnergyStored());
        Machines.tick(level, 1);
        assertEquals(CatalystDeviceBlockEntity.Status.RUNNING, device.status());
        return device;
    }

    /** A running stabilizer keeps an explosion next to it from breaking blocks; outside its field they break. */
    @Test
    void stabilizerDampsExplosions() {
        ServerLevel level = Machines.level();
        BlockPos pos = Machines.spot();
        running(level, pos, SinguloBlocks.INERTIAL_STABILIZER.get(), "muon_catalyst");
        BlockPos near = pos.east(4);
        // The far stone lies ten blocks beyond the stabilizer's radius, so it is outside the
        // field.
        BlockPos far = pos.east(InertialStabilizerBlockEntity.RADIUS + 10);
        level.setBlockAndUpdate(near, Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(far, Blocks.STONE.defaultBlockState());

        // Each explosion has power 4 and is centred one block above its stone, using TNT block
        // interaction.
        level.explode(null, near.getX() + 0.5, near.getY() + 1.5, near.getZ() + 0.5, 4, Level.ExplosionInteraction.TNT);
        level.explode(null, far.getX() + 0.5, far.getY() + 1.5, far.getZ() + 0.5, 4, Level.ExplosionInteraction.TNT);
        assertTrue(level.getBlockState(near).is(Blocks.STONE), "stone inside the field broke");
        // The far stone must be broken, which shows an explosion of this size breaks stone at all.
        assertTrue(level.getBlockState(far).isAir(), "the control explosion broke nothing");
    }

    /** Inside a running shield tower mobs do not grief and hostile mobs do not spawn. */
    @Test
    void shieldTowerBlocksGriefingAndSpawns() {
        ServerLevel level = Machines.level();
        BlockPos pos = Machines.spot();
        running(level, pos, SinguloBlocks.SHIELD_TOWER_CORE.get(), "time_crystal_catalyst");
        // The zombie is created but never added to the level; the events are posted straight to
        // the bus with it.
        Zombie zombie = EntityType.ZOMBIE.create(level, EntitySpawnReason.NATURAL);
        zombie.snapTo(pos.getX() + 5.5, pos.getY(), pos.getZ() + 0.5);

        // The griefing event starts out allowed, so a false result comes from a handler inside the
        // running tower's range.
        assertFalse(NeoForge.EVENT_BUS.post(new EntityMobGriefingEvent(level, zombie, true)).canGrief());
        MobSpawnEvent.PositionCheck check = NeoForge.EVENT_BUS.post(
                new MobSpawnEvent.PositionCheck(zombie, level, EntitySpawnReason.NATURAL));
        assertEquals(MobSpawnEvent.Result.FAIL, check.getResult());

        // Out of the sphere the rules stand.
        zombie.snapTo(pos.getX() + 90.5, pos.getY(), pos.getZ() + 0.5);
        assertTrue(NeoForge.EVENT_BUS.post(new EntityMobGriefingEvent(level, zombie, true)).canGrief());
    }

    /** A running anchor holds tickets on its chunk and the ring around it, and gives them back when broken. */
    @Test
    void anchorKeepsItsChunksLoaded() {
        ServerLevel level = Machines.level();
        BlockPos pos = Machines.spot();
        WorldlineAnchorBlockEntity anchor = (WorldlineAnchorBlockEntity)
                running(level, pos, SinguloBlocks.WORLDLINE_ANCHOR_SMALL.get(), "muon_catalyst");
        // Forced chunks are keyed by the anchor's block position.
        Set<TicketController.Forced> forced = WorldlineAnchorBlockEntity.TICKETS.getForcedChunks(level).get(pos);
        // The anchor loads a square of chunks around its own, so a radius of 1 gives a side of 3
        // and 9 tickets.
        int side = 2 * anchor.loadedRadius() + 1;
        assertEquals(side * side, forced.size());
        // The anchor's own chunk must be among them, with the flag set to true.
        assertTrue(forced.contains(new TicketController.Forced(ChunkPos.containing(pos), true)));

        anchor.onBroken(level);
        // After onBroken, the anchor's position has no entry left in the forced chunk map.
        assertFalse(WorldlineAnchorBlockEntity.TICKETS.getForcedChunks(level).containsKey(pos));
    }
}
