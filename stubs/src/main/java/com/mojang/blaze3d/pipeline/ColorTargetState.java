// Stand-in for Mojang's ColorTargetState; the real record ships with the game.
package com.mojang.blaze3d.pipeline;

import java.util.Optional;

/** How a pipeline writes colour: the blend, if any, and the channel write mask. */
public record ColorTargetState(Optional<BlendFunction> blendFunction, int writeMask) {
    public static final ColorTargetState DEFAULT = new ColorTargetState(Optional.empty(), 0xF);

    public ColorTargetState(BlendFunction blendFunction) {
        this(Optional.of(blendFunction), 0xF);
    }
}
