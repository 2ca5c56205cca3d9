// Stand-in for Minecraft's Criterion; the real record ships with the game.
package net.minecraft.advancements;

/** One condition of an advancement: the trigger it listens to and the trigger's conditions. */
public record Criterion<T extends CriterionTriggerInstance>(CriterionTrigger<T> trigger, T triggerInstance) {
}
