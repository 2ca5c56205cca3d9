package io.github.zensavan.singulo.gravity;

import io.github.zensavan.singulo.registry.SinguloTags;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Applies the mod's gravity fields to living entities as they tick: each tick re-checks whether
 * an entity floats in a zero-gravity volume ({@link ZeroGravity}).
 */
public final class GravityEffects {
    private GravityEffects() {
    }

    /**
     * Whether the entity moves under its own power, so gravity fields leave it alone: the types
     * tagged {@code singulo:gravity_immune} and players flying in creative (the same rule the
     * anomaly emitter's gravity fields follow).
     */
    public static boolean selfPropelled(LivingEntity entity) {
        return entity.getType().builtInRegistryHolder().is(SinguloTags.GRAVITY_IMMUNE)
                || entity instanceof Player player && player.getAbilities().flying;
    }

    /** Game-bus listener: adds or removes the zero-gravity modifier after each living entity's tick. */
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (event.getEntity() instanceof LivingEntity living) {
            ZeroGravity.update(living);
        }
    }
}
