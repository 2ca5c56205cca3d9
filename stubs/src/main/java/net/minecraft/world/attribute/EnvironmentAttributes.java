// Stand-in for Minecraft's EnvironmentAttributes; the real class ships with the game.
package net.minecraft.world.attribute;

/** The environment attributes the project reads. */
public final class EnvironmentAttributes {
    /** The sun's angle in degrees, 0 at noon. */
    public static final EnvironmentAttribute<Float> SUN_ANGLE = new EnvironmentAttribute<>("visual/sun_angle", 0.0F);

    private EnvironmentAttributes() {
    }
}
