// Stand-in for Minecraft's Options; the real class ships with the game.
package net.minecraft.client;

import net.minecraft.server.level.ParticleStatus;

/** The client options the project reads, at their defaults. */
public class Options {
    public final KeyMapping keyJump = new KeyMapping("key.jump");
    public final KeyMapping keyShift = new KeyMapping("key.sneak");
    public final KeyMapping keyInventory = new KeyMapping("key.inventory");
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);
    private final OptionInstance<GraphicsPreset> graphicsPreset = new OptionInstance<>(GraphicsPreset.FANCY);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);

    public OptionInstance<ParticleStatus> particles() {
        return particles;
    }

    public OptionInstance<GraphicsPreset> graphicsPreset() {
        return graphicsPreset;
    }

    /** The render distance in chunks. */
    public int getEffectiveRenderDistance() {
        return renderDistance.get();
    }
}
