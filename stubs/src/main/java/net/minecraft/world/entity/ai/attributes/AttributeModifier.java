// Stand-in for Minecraft's AttributeModifier; the real record ships with the game.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.Identifier;

/** A named change to an attribute's value. */
public record AttributeModifier(Identifier id, double amount, Operation operation) {
    public boolean is(Identifier other) {
        return id.equals(other);
    }

    /** How a modifier combines: added, then scaled by the base, then scaled by the total. */
    public enum Operation {
        ADD_VALUE,
        ADD_MULTIPLIED_BASE,
        ADD_MULTIPLIED_TOTAL
    }
}
