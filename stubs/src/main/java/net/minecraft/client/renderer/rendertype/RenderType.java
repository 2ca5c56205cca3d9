// Stand-in for Minecraft's RenderType; the real class ships with the game.
package net.minecraft.client.renderer.rendertype;

import java.util.Optional;

/** A named way to draw vertices: the pipeline setup plus whether it only feeds the outline pass. */
public class RenderType {
    private final String name;
    private final RenderSetup setup;
    private final boolean outlineOnly;
    private final Optional<RenderType> outline;

    RenderType(String name, RenderSetup setup, boolean outlineOnly, Optional<RenderType> outline) {
        this.name = name;
        this.setup = setup;
        this.outlineOnly = outlineOnly;
        this.outline = outline;
    }

    public static RenderType create(String name, RenderSetup setup) {
        return new RenderType(name, setup, false, Optional.empty());
    }

    /** True when this type draws only into the outline target. */
    public boolean isOutline() {
        return outlineOnly;
    }

    /** The outline type that goes with this type, for entities that glow. */
    public Optional<RenderType> outline() {
        return outline;
    }

    public com.mojang.blaze3d.pipeline.RenderPipeline pipeline() {
        return setup.pipeline();
    }

    @Override
    public String toString() {
        return "RenderType[" + name + "]";
    }
}
