// Stand-in for Minecraft's Attribute; the real class ships with the game.
package net.minecraft.world.entity.ai.attributes;

/** A numeric entity property with a default value. */
public class Attribute {
    private final double defaultValue;
    private final String descriptionId;

    protected Attribute(String descriptionId, double defaultValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
    }

    public double getDefaultValue() {
        return defaultValue;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    /** Clamps a computed value into the attribute's range. */
    public double sanitizeValue(double value) {
        return value;
    }
}
