// Stand-in for Minecraft's SoundType; the real class ships with the game.
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/** The sounds a block makes, with their volume and pitch. */
public class SoundType {
    public static final SoundType STONE = of("stone", 1.0f);
    public static final SoundType GLASS = of("glass", 1.0f);
    public static final SoundType METAL = of("metal", 1.5f);

    private final float volume;
    private final float pitch;
    private final SoundEvent breakSound;
    /**
     * Step and fall sounds are kept here but, unlike the game's SoundType, get no getters.
     */
    private final SoundEvent stepSound;
    private final SoundEvent placeSound;
    private final SoundEvent hitSound;
    private final SoundEvent fallSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound,
            SoundEvent hitSound, SoundEvent fallSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
        this.fallSound = fallSound;
    }

    private static SoundType of(String material, float pitch) {
        return new SoundType(1.0f, pitch, event(material, "break"), event(material, "step"), event(material, "place"),
                event(material, "hit"), event(material, "fall"));
    }

    private static SoundEvent event(String material, String action) {
        // This builds a fresh event, while the game's SoundType takes registered events from
        // SoundEvents.
        return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("block." + material + "." + action));
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }

    public SoundEvent getBreakSound() {
        return breakSound;
    }

    public SoundEvent getPlaceSound() {
        return placeSound;
    }

    public SoundEvent getHitSound() {
        return hitSound;
    }
}
