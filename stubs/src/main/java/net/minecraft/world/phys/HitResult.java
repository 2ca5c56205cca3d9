// Stand-in for Minecraft's HitResult; the real class ships with the game.
package net.minecraft.world.phys;

/** Where a ray met something (or nothing). */
public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public Vec3 getLocation() {
        return location;
    }

    public abstract Type getType();

    public enum Type {
        MISS,
        BLOCK,
        ENTITY
    }
}
