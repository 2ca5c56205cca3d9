package io.github.zensavan.singulo.ruin.lab;

import io.github.zensavan.singulo.registry.SinguloBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Switches a lab facility's fixtures between the dark ruin and the powered lab: the reactor's
 * cores and conduits ignite first, then the lamps, racks, vending machines and ceiling panels come
 * on and the bulkheads open.
 */
public final class LabPower {
    private LabPower() {
    }

    /** Powers the reactor's cores and conduits in the facility, halfway through the console's startup. */
    public static void ignite(ServerLevel level, BoundingBox facility) {
        for (BlockPos pos : BlockPos.betweenClosed(facility.minX(), facility.minY(), facility.minZ(),
                facility.maxX(), facility.maxY(), facility.maxZ())) {
            BlockState state = level.getBlockState(pos);
            if ((state.is(SinguloBlocks.REACTOR_CORE.get()) || state.is(SinguloBlocks.POWER_CONDUIT.get()))
                    && !state.getValue(LabPoweredBlock.POWERED)) {
                level.setBlock(pos, state.setValue(LabPoweredBlock.POWERED, true), Block.UPDATE_ALL);
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, pos.getX() + 0.5, pos.getY() + 0.5,
                        pos.getZ() + 0.5, 3, 0.3, 0.3, 0.3, 0.05);
            }
        }
    }

    /**
     * Brings every fixture in the facility back to life at once; returns how many blocks changed.
     */
    public static int restore(Level level, BoundingBox facility) {
        int changed = 0;
        for (BlockPos pos : BlockPos.betweenClosed(facility.minX(), facility.minY(), facility.minZ(),
                facility.maxX(), facility.maxY(), facility.maxZ())) {
            BlockState state = level.getBlockState(pos);
            BlockState next = state;
            if (state.getBlock() instanceof LabPoweredBlock) {
                next = state.setValue(LabPoweredBlock.POWERED, true);
            } else if (state.getBlock() instanceof VendingMachineBlock) {
                next = state.setValue(VendingMachineBlock.POWERED, true);
            } else if (state.getBlock() instanceof RayleighPanelBlock panel && panel.lab()) {
                next = state.setValue(RayleighPanelBlock.LIT, true);
            } else if (state.getBlock() instanceof BulkheadBlock) {
                next = state.setValue(BulkheadBlock.OPEN, true);
            }
            if (next != state) {
                level.setBlock(pos.immutable(), next, Block.UPDATE_ALL);
                changed++;
            }
        }
        return changed;
    }

    /** Releases the welded hatches in the box, so a diamond pickaxe can cut them open. */
    public static void unseal(Level level, BoundingBox box) {
        for (BlockPos pos : BlockPos.betweenClosed(box.minX(), box.minY(), box.minZ(),
                box.maxX(), box.maxY(), box.maxZ())) {
            BlockState state = level.getBlockState(pos);
            if (state.is(SinguloBlocks.WELDED_HATCH.get()) && state.getValue(PressureHullBlock.SEALED)) {
                level.setBlock(pos.immutable(), state.setValue(PressureHullBlock.SEALED, false), Block.UPDATE_ALL);
            }
        }
    }

    /** The box as six ints (min x, y, z, then max x, y, z) for saving. */
    public static int[] write(BoundingBox box) {
        return new int[] {box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()};
    }

    /** The box saved by {@link #write}. */
    public static BoundingBox read(int[] raw) {
        return new BoundingBox(raw[0], raw[1], raw[2], raw[3], raw[4], raw[5]);
    }
}
