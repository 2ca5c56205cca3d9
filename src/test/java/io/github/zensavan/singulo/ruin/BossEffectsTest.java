/*
 * Checks that a woken boss turns away ordinary harmful statuses: every addEffect call must report
 * failure, and the boss must end with no active effects.
 */
package io.github.zensavan.singulo.ruin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.registry.SinguloEntities;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

import org.junit.jupiter.api.Test;

class BossEffectsTest {
    /** A woken boss refuses poison, wither and slowness, as {@link BossEffects#accepts} says: none takes hold. */
    @Test
    void bossRefusesOrdinaryHarmfulStatuses() {
        ServerLevel level = Ruins.level();
        HullRepairer boss = Ruins.woken(SinguloEntities.HULL_REPAIRER).apply(level, Ruins.floor(level));
        for (var effect : List.of(MobEffects.POISON, MobEffects.WITHER, MobEffects.SLOWNESS)) {
            // Each effect lasts 200 ticks at amplifier 1, and its description id labels the
            // assertion that fails.
            assertFalse(boss.addEffect(new MobEffectInstance(effect, 200, 1)), effect.value().getDescriptionId());
        }
        assertTrue(boss.getActiveEffects().isEmpty());
        // The boss is discarded so it does not stay in the level the other tests reuse.
        boss.discard();
    }
}
