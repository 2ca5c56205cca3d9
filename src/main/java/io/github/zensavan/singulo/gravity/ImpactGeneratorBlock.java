package io.github.zensavan.singulo.gravity;

import io.github.zensavan.singulo.machine.SimpleMachineBlock;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The impact generator's block: whatever falls onto it gives its generator the energy of the fall
 * ({@link ImpactGeneratorBlockEntity#absorb}), and still lands as on any block.
 */
public class ImpactGeneratorBlock extends SimpleMachineBlock<ImpactGeneratorBlockEntity> {
    public ImpactGeneratorBlock(BlockBehaviour.Properties properties) {
        super(properties, SinguloBlockEntities.IMPACT_GENERATOR, ImpactGeneratorBlockEntity::new,
                ImpactGeneratorBlockEntity::serverTick);
    }

    @Override
    public void fallOn(Level level, BlockState state, BlockPos pos, Entity entity, double fallDistance) {
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof ImpactGeneratorBlockEntity generator) {
            generator.absorb((int) fallDistance);
        }
        super.fallOn(level, state, pos, entity, fallDistance);
    }
}
