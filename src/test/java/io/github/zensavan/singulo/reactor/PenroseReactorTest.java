package io.github.zensavan.singulo.reactor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.compat.TransactionalItemStackHandler;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** The reactor's physics: accretion efficiency by spin, the pull towards the hole; fed blocks falling in. */
class PenroseReactorTest {
    /** A still hole releases 1 - sqrt(8/9) of the mass-energy, a maximally spinning one 1 - sqrt(1/3). */
    @Test
    void efficiencyGrowsFromStillToMaximalSpin() {
        assertEquals(1 - Math.sqrt(8.0 / 9.0), PenroseReactorBlockEntity.efficiency(0.0), 1e-9);
        assertEquals(1 - Math.sqrt(1.0 / 3.0), PenroseReactorBlockEntity.efficiency(1.0), 1e-9);
        assertTrue(PenroseReactorBlockEntity.efficiency(0.5) > PenroseReactorBlockEntity.efficiency(0.0));
    }

    /** Inside the ring the pull is stronger than outside it, it points at the centre, and at the centre there is none. */
    @Test
    void pullPointsAtTheHoleAndIsStrongerInsideTheRing() {
        Vec3 center = new Vec3(0, 64, 0);
        Vec3 inside = PenroseReactorBlockEntity.pulledVelocity(Vec3.ZERO, new Vec3(2, 64, 0), center, 4.5, 1.0);
        Vec3 outside = PenroseReactorBlockEntity.pulledVelocity(Vec3.ZERO, new Vec3(9, 64, 0), center, 4.5, 1.0);

        assertTrue(inside.x < 0 && inside.y == 0 && inside.z == 0);
        assertTrue(-inside.x > -outside.x);
        assertNull(PenroseReactorBlockEntity.pulledVelocity(Vec3.ZERO, center, center, 4.5, 1.0));
    }

    /** A fed block is eaten and seen spiralling into the hole at the reactor's centre. */
    @Test
    void fedBlockSpiralsIntoTheHole() {
        ServerLevel level = Launcher.startForTests();
        BlockPos pos = new BlockPos(-7100, 10, 7100);
        level.setBlockAndUpdate(pos, SinguloBlocks.PENROSE_REACTOR.get().defaultBlockState());
        PenroseReactorBlockEntity reactor = (PenroseReactorBlockEntity) level.getBlockEntity(pos);
        ((TransactionalItemStackHandler) reactor.transferItems()).setStackInSlot(0, new ItemStack(Items.COBBLESTONE));

        PenroseReactorBlockEntity.serverTick(level, pos, level.getBlockState(pos), reactor);

        List<InfallingBlock> falling = level.getEntitiesOfClass(InfallingBlock.class, new AABB(pos).inflate(2));
        assertEquals(1, falling.size());
        assertEquals(Blocks.COBBLESTONE.defaultBlockState(), falling.getFirst().block());
        assertEquals(Vec3.atCenterOf(pos), falling.getFirst().target());
        falling.getFirst().discard();
    }
}
