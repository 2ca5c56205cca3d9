// Stand-in for Minecraft's EnvironmentAttributeSystem; the real class ships with the game.
package net.minecraft.world.attribute;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** A level's environment attributes, worked out from its time of day. */
public class EnvironmentAttributeSystem implements EnvironmentAttributeReader {
    private final Level level;

    public EnvironmentAttributeSystem(Level level) {
        this.level = level;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getValue(EnvironmentAttribute<T> attribute, BlockPos pos) {
        if (attribute == EnvironmentAttributes.SUN_ANGLE) return (T) (Float) (float) Math.toDegrees(level.getSunAngle());
        return attribute.defaultValue();
    }
}
