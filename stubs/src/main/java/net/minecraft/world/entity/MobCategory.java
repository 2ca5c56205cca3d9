// Stand-in for Minecraft's MobCategory; the real enum ships with the game.
package net.minecraft.world.entity;

/** Spawn category of an entity type. */
public enum MobCategory {
    MONSTER,
    CREATURE,
    AMBIENT,
    AXOLOTLS,
    UNDERGROUND_WATER_CREATURE,
    WATER_CREATURE,
    WATER_AMBIENT,
    MISC
}
