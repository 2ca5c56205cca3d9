// Stand-in for Minecraft's ContainerInput (the kind of slot click); the real enum ships with the game.
package net.minecraft.world.inventory;

/** How a slot was clicked. */
public enum ContainerInput {
    PICKUP,
    QUICK_MOVE,
    SWAP,
    CLONE,
    THROW,
    QUICK_CRAFT,
    PICKUP_ALL
}
