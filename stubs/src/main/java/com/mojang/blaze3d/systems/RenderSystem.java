// Stand-in for Mojang's RenderSystem; the real class ships with the game.
package com.mojang.blaze3d.systems;

import org.joml.Matrix4fStack;

/** Global render state: the device, the sampler cache and the model-view stack. */
public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);

    private RenderSystem() {
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW;
    }
}
