// Stand-in for Minecraft's CompassAngleState; the real class ships with the game.
package net.minecraft.client.renderer.item.properties.numeric;

/** The settings of a compass needle. */
public class CompassAngleState {
    /** What a compass points at. */
    public enum CompassTarget {
        NONE, LODESTONE, SPAWN, RECOVERY
    }
}
