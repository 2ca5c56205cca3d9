// Stand-in for Minecraft's ContextAwarePredicate; the real class ships with the game.
package net.minecraft.advancements.critereon;

import net.minecraft.world.entity.Entity;

/** Conditions checked against the entity a criterion fires for. */
public record ContextAwarePredicate(EntityPredicate entity) {
    public boolean matches(Entity target) {
        return entity.matches(target);
    }
}
