/*
 * Draws COST FE from its buffer on every server tick and keeps the block's LIT property equal to
 * whether that draw succeeded. When the buffer runs short, the observatory goes dark until energy
 * comes back.
 */
package io.github.zensavan.singulo.machine;

import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Watches for neutrinos while it is powered: it spends {@link #COST} FE a tick and is lit while it does. */
public class NeutrinoObservatoryBlockEntity extends EnergyBufferBlockEntity {
    public static final int COST = 512;

    public NeutrinoObservatoryBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.NEUTRINO_OBSERVATORY.get(), pos, state, 100_000, 100_000, 0);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, NeutrinoObservatoryBlockEntity observatory) {
        boolean observing = observatory.energy.consume(COST);
        // The state is written only when LIT differs from the result, so a steady observatory
        // causes no block update each tick. Blocks without LIT are left untouched.
        if (state.hasProperty(AbstractMachineBlock.LIT) && state.getValue(AbstractMachineBlock.LIT) != observing) {
            level.setBlock(pos, state.setValue(AbstractMachineBlock.LIT, observing), Block.UPDATE_ALL);
        }
    }
}
