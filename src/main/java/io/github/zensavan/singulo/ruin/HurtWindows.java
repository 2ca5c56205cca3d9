/*
 * Gives each player their own invulnerability window on a living entity instead of one shared
 * window. A caller advances the shared clock with tick() each tick, asks within() whether a hit
 * lands inside a window, and sends damage through hurt(). For the length of the base damage call,
 * hurt() lends the entity that player's remaining frames and last-damage value, then puts the
 * entity's own values back. Hits from non-players and damage that bypasses invulnerability use the
 * entity's own frames.
 */
package io.github.zensavan.singulo.ruin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * A per-player hit window: each player's hits get their own invulnerability
 * timing instead of sharing the entity's global invuln frames. Non-player hits
 * and invulnerability-bypassing damage keep vanilla behaviour.
 */
final class HurtWindows {
    static final int WINDOW = 10;
    static final int FULL = WINDOW * 2;

    private record Hit(long start, float amount) {
    }

    private final Map<UUID, Hit> hits = new HashMap<>();
    private long clock;

    void tick() {
        this.clock++;
    }

    boolean within(LivingEntity self, DamageSource source) {
        if (!(source.getEntity() instanceof Player player) || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return self.invulnerableTime > WINDOW;
        }
        Hit hit = hits.get(player.getUUID());
        return hit != null && clock - hit.start() < WINDOW;
    }

    boolean hurt(LivingEntity self, DamageSource source, float amount, BiPredicate<DamageSource, Float> base, Supplier<Float> lastDamage, Consumer<Float> setLastDamage) {
        if (!(source.getEntity() instanceof Player player) || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return base.test(source, amount);
        }
        long clockNow = clock;
        Hit hit = hits.get(player.getUUID());
        int originalInvuln = self.invulnerableTime;
        float originalLastDamage = lastDamage.get();

        if (hit != null && clockNow - hit.start() < FULL) {
            // For example, if a player first hit at clock 100 and hits again at 105, the entity
            // gets 20 - 5 = 15 frames, still above WINDOW, together with that player's stored
            // amount.
            self.invulnerableTime = (int) (FULL - (clockNow - hit.start()));
            setLastDamage.accept(hit.amount());
        } else {
            self.invulnerableTime = 0;
        }

        boolean result = base.test(source, amount);
        if (result) {
            // Keeps the first hit's start while its window is still open, so repeated hits inside
            // it don't stretch the window.
            long start = hit != null && clockNow - hit.start() < WINDOW ? hit.start() : clockNow;
            hits.put(player.getUUID(), new Hit(start, lastDamage.get()));
        }

        // Restoring these values means other players and non-player sources still see the entity's
        // real frames.
        self.invulnerableTime = originalInvuln;
        setLastDamage.accept(originalLastDamage);

        // Pruning runs only once there are more than 16 entries, and drops each player whose
        // window started FULL or more ticks ago.
        if (hits.size() > 16) {
            hits.values().removeIf(h -> clockNow - h.start() >= FULL);
        }
        return result;
    }
}
