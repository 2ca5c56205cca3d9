package io.github.zensavan.singulo.ruin;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

/** Scales bosses by party size and the server config. */
public final class BossScaling {
    private BossScaling() {
    }

    /** Scales base health by the configured multiplier, clamped to at least 1. */
    public static double baseHealth(double configuredMax) {
        // The floor of 1 stops a zero or negative multiplier from giving a non-positive max
        // health.
        return Math.clamp(configuredMax
                * (io.github.zensavan.singulo.generated.ServerConfig.SPEC.isLoaded()
                        ? io.github.zensavan.singulo.generated.ServerConfig.BOSS_HEALTH_MULTIPLIER.get()
                        : 1D), 1D, 1.0E18D);
    }

    /** Scales attack damage by the configured multiplier, capped at Float.MAX_VALUE. */
    static float attack(float baseDamage, double percent) {
        // The product is formed in double so a huge result caps at Float.MAX_VALUE instead of
        // becoming infinity.
        double baked = (double) baseDamage * percent
                * (io.github.zensavan.singulo.generated.ServerConfig.SPEC.isLoaded()
                        ? io.github.zensavan.singulo.generated.ServerConfig.BOSS_DAMAGE_MULTIPLIER.get()
                        : 1D);
        return (float) Math.min(Float.MAX_VALUE, baked);
    }

    /** Carries damage below the float precision of the boss's health over in a remainder. */
    public static void onDamage(net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Pre event) {
        // With absorption present the hit comes out of absorption first, so the health-precision
        // carry is left alone.
        if (!(event.getEntity() instanceof RuinBoss || event.getEntity() instanceof HorizonWarden)
                || event.getEntity().getAbsorptionAmount() > 0) return;
        float damage = event.getNewDamage();
        float before = event.getEntity().getHealth();
        // Zero, negative and NaN damage, and a boss already at zero health, pass through
        // unchanged.
        if (!(damage > 0 && before > 0)) return;
        var data = event.getEntity().getPersistentData();
        String key = "singulo_health_remainder";
        // When the ledger is clear, a representable hit goes through vanilla untouched.
        if (damage >= Math.ulp(before) && !data.contains(key)) return;
        double requested = damage + data.getDoubleOr(key, 0D);
        // applied is what float subtraction from health really removes, rounded to a step the
        // health can hold. Health 33554432 has a step of 4: a hit of 1 applies 0 and stores 1, and
        // the next hit of 1 requests 2 and applies 2.
        float applied = before - (before - (float) Math.max(0D, requested));
        event.setNewDamage(applied);
        // The carry lives in persistent data and is cleared on a killing hit or an exact match.
        // Otherwise it holds the difference, which is negative when rounding took more than
        // requested.
        if (applied >= before || requested == applied) data.remove(key);
        else data.putDouble(key, requested - applied);
    }

    /** Extra health fraction per additional player. */
    public static double healthPerPlayer() {
        return io.github.zensavan.singulo.generated.ServerConfig.SPEC.isLoaded()
                ? io.github.zensavan.singulo.generated.ServerConfig.BOSS_HEALTH_PER_PLAYER.get() : 0.5D;
    }

    /** Pace increase per additional player. */
    public static double pacePerPlayer() {
        return io.github.zensavan.singulo.generated.ServerConfig.SPEC.isLoaded()
                ? io.github.zensavan.singulo.generated.ServerConfig.BOSS_PACE_PER_PLAYER.get() : 0.08D;
    }

    /** Most players counted for scaling. */
    public static int maxPlayers() {
        return io.github.zensavan.singulo.generated.ServerConfig.SPEC.isLoaded()
                ? io.github.zensavan.singulo.generated.ServerConfig.BOSS_MAX_SCALED_PLAYERS.get() : 6;
    }

    /** Whether loot rolls scale with party size instead of one shared roll. */
    public static boolean lootPerPlayer() {
        // Unlike hard mode, this is on until the config loads.
        return !io.github.zensavan.singulo.generated.ServerConfig.SPEC.isLoaded()
                || io.github.zensavan.singulo.generated.ServerConfig.BOSS_LOOT_PER_PLAYER.get();
    }

    /** Hard mode, off unless configured. */
    public static boolean hardMode() {
        return io.github.zensavan.singulo.generated.ServerConfig.SPEC.isLoaded()
                && io.github.zensavan.singulo.generated.ServerConfig.BOSS_HARD_MODE.get();
    }

    /** Configured boss XP multiplier. */
    public static double xpMultiplier() {
        return io.github.zensavan.singulo.generated.ServerConfig.SPEC.isLoaded()
                ? io.github.zensavan.singulo.generated.ServerConfig.BOSS_XP_MULTIPLIER.get() : 1D;
    }

    /** Rounds once and caps the result at Integer.MAX_VALUE. */
    public static int xp(int configured, int players) {
        // Rounded once from the full product: configured 100, 3 rolls and multiplier 1.5 give 450.
        return (int) Math.min(Integer.MAX_VALUE,
                Math.round((double) configured * lootRolls(players) * xpMultiplier()));
    }

    /** Bounds a party size to between 1 and maxPlayers. */
    public static int clamp(int present) {
        // The inner max keeps the bounds ordered when maxPlayers is set below 1, and a party of 0
        // counts as 1.
        return Mth.clamp(present, 1, Math.max(1, maxPlayers()));
    }

    /** Health multiplier for a party size. */
    public static double healthFactor(int present) {
        return 1D + healthPerPlayer() * (clamp(present) - 1);
    }

    /** Small parties play nearly as designed; crowded sessions use a bounded tempo floor. */
    public static float paceFactor(int present) {
        // 4 players at 0.08 give 1/1.24, about 0.81. With the fallback values, 6 players give
        // about 0.71, so the floor is not reached.
        return (float) Math.max(0.6D, 1D / (1D + pacePerPlayer() * (clamp(present) - 1)));
    }

    /** One loot roll per participant when enabled, otherwise one. */
    public static int lootRolls(int present) {
        return lootPerPlayer() ? clamp(present) : 1;
    }

    /** Clamps a damage scale to at most 1, defaulting to 1 for non-finite or non-positive values. */
    public static float validDamageScale(float strength) {
        // NaN, infinite, zero and negative scales become 1, and anything above 1 is cut to 1.
        return Float.isFinite(strength) && strength > 0 ? Math.min(strength, 1) : 1;
    }

    /** Counts living, non-creative, non-spectator players within the radius. */
    public static int count(ServerLevel level, net.minecraft.world.phys.Vec3 center, double radius) {
        // The box is a cube, so players toward its corners up to radius times √3 away are counted.
        return level.getEntitiesOfClass(net.minecraft.world.entity.player.Player.class,
                new AABB(center, center).inflate(radius),
                player -> player.isAlive() && !player.isCreative() && !player.isSpectator()).size();
    }

    /** Adds the party size to the boss bar name for parties of two or more. */
    public static Component barName(Component base, int present) {
        return present > 1 ? Component.translatable("gui.singulo.boss.party", base, present) : base;
    }
}
