package io.github.zensavan.singulo.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.github.zensavan.singulo.block.MixedGlassSlab;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Records, while the explosion casts its rays, which half of each mixed glass block the breaking
 * rays entered, so that {@link MixedGlassSlab} can break only that half.
 */
@Mixin(ServerExplosion.class)
public abstract class MixedGlassExplosionMixin implements MixedGlassSlab.ExplosionHits {
    /** Per block position, the halves reached: {@link MixedGlassSlab#BOTTOM_HIT} and {@link MixedGlassSlab#TOP_HIT} or'd. */
    @Unique
    private final Long2IntMap singulo$halvesHit = new Long2IntOpenHashMap();

    /** The height of the ray step being checked; the step's block position is made from it. */
    @Unique
    private double singulo$rayY;

    @WrapOperation(method = "calculateExplodedPositions", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/core/BlockPos;containing(DDD)Lnet/minecraft/core/BlockPos;"))
    private BlockPos singulo$noteRayHeight(double x, double y, double z, Operation<BlockPos> original) {
        singulo$rayY = y;
        return original.call(x, y, z);
    }

    @WrapOperation(method = "calculateExplodedPositions", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/ExplosionDamageCalculator;shouldBlockExplode(Lnet/minecraft/world/level/Explosion;Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;F)Z"))
    private boolean singulo$noteGlassHit(ExplosionDamageCalculator calculator, Explosion explosion, BlockGetter level,
            BlockPos pos, BlockState state, float power, Operation<Boolean> original) {
        boolean breaks = original.call(calculator, explosion, level, pos, state, power);
        // Only a ray that breaks the block counts; the half is the one at the ray's height.
        if (breaks && state.getBlock() instanceof MixedGlassSlab) {
            int half = MixedGlassSlab.topAt(pos, singulo$rayY) ? MixedGlassSlab.TOP_HIT : MixedGlassSlab.BOTTOM_HIT;
            singulo$halvesHit.put(pos.asLong(), singulo$halvesHit.get(pos.asLong()) | half);
        }
        return breaks;
    }

    /** 0 for a position no breaking ray reached as a mixed glass block. */
    @Override
    public int singulo$glassHits(BlockPos pos) {
        return singulo$halvesHit.get(pos.asLong());
    }
}
