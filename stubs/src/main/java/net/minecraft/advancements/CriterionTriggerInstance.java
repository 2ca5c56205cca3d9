// Stand-in for Minecraft's CriterionTriggerInstance; the real interface ships with the game.
package net.minecraft.advancements;

/** The conditions of one advancement criterion, as read from the advancement's data. */
public interface CriterionTriggerInstance {
}
