package io.github.zensavan.singulo.ruin.lab;

import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Client-side slide animation for the lab doors. The state only flips, never
 * interpolates, so the renderer reads a smoothed copy of it instead.
 */
public class SlidingDoorBlockEntity extends LegacyBlockEntity {
    /** Slide speed per tick. */
    static final float SPEED = 0.2f;

    /** 0 = closed, 1 = open. */
    private float slide;

    /** The slide value at the previous tick, for tick interpolation. */
    private float previous;

    /**
     * False until the first client tick; until then slide() reads the block state directly.
     */
    private boolean started;

    public SlidingDoorBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.SLIDING_DOOR.get(), pos, state);
    }

    /** Client tick: nudges the slide toward the block state. */
    void clientTick(BlockState state) {
        final float target = state.getValue(SlidingDoorBlock.OPEN) ? 1f : 0f;
        if (!this.started) {
            // A door that is already open on the first tick starts open.
            this.slide = this.previous = target;
            this.started = true;
        }
        // Recorded before the step so slide() can interpolate between the two ticks.
        this.previous = this.slide;
        if (this.slide < target) {
            // At 0.2 per tick, a full open or close takes five ticks.
            this.slide = Math.min(target, this.slide + SPEED);
        } else {
            this.slide = Math.max(target, this.slide - SPEED);
        }
    }

    /** @return the slide fraction for a partial tick, eased for a clean stop. */
    public float slide(float partialTick) {
        if (!this.started) {
            return this.getBlockState().getValue(SlidingDoorBlock.OPEN) ? 1f : 0f;
        }
        // The eased value is still 0 at t=0 and 1 at t=1. In between, t=0.2 gives 0.104 and t=0.5
        // stays 0.5.
        final float t = Mth.lerp(partialTick, this.previous, this.slide);
        // Smoothstep: the panels glide and settle instead of ticking across.
        return t * t * (3f - 2f * t);
    }
}
