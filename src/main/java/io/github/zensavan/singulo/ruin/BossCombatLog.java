/*
 * Logs boss-fight events as tab-separated rows. The damage and death handlers decide whether a hit
 * or death involves a RuinBoss or HorizonWarden and a player, then pass it to write. write formats
 * one row, echoes it to the mod logger and appends it to logs/singulo-combat.log under the game
 * directory. Fall damage that follows a boss slam is credited to that boss through SLAMS, which
 * maps a player's UUID to a short credit window opened by slammed; windows are dropped when used,
 * when they expire or their boss is removed, and when the boss's level unloads. Nothing is
 * recorded on the client or unless the server config is loaded with the log option on.
 */
package io.github.zensavan.singulo.ruin;

/**
 * Records boss-combat events to logs/singulo-combat.log.
 * Server-side only.
 */
public final class BossCombatLog {
    private static final String FILE = "singulo-combat.log";
    /**
     * Seventeen column names in the same order as the seventeen fields joined in write; the header
     * is written only when the file does not exist yet.
     */
    private static final String HEADER = "time\tevent\tboss\tboss_hp\tboss_state"
            + "\tattack\traw\tdealt\tblocked\tplayer\tplayer_hp\tarmor\ttoughness\tblocking\tdistance\tweapon\tparticipants";

    /**
     * until is an absolute game time in ticks, after which the credit no longer counts.
     */
    private record Slam(net.minecraft.world.entity.Mob boss, String attack, long until) {}
    /**
     * Keyed by the slammed player's UUID, so a second slam on the same player replaces the first
     * window rather than adding one.
     */
    private static final java.util.Map<java.util.UUID, Slam> SLAMS = new java.util.concurrent.ConcurrentHashMap<>();

    private BossCombatLog() {
    }

    /** Drop slam credit when its level unloads. */
    public static void forgetLevel(net.minecraft.world.level.Level level) {
        // Compares levels by identity, so only credits whose boss lives in the unloading level are
        // dropped.
        SLAMS.values().removeIf(s -> s.boss().level() == level);
    }

    /** Expire stale slam credit once per server tick. */
    public static void onServerTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
        // Drops windows whose boss entity is gone as well as windows past until, measured on the
        // boss's level clock.
        SLAMS.values().removeIf(s -> s.boss().isRemoved()
                || s.boss().level().getGameTime() > s.until());
    }

    /** Starts a short fall-damage credit window for a slammed player. */
    public static void slammed(net.minecraft.world.entity.LivingEntity target,
            net.minecraft.world.entity.Mob boss, String attack) {
        // The window lasts 100 ticks: a player slammed at game time 1000 has fall damage credited
        // up to and including time 1100.
        if (target instanceof net.minecraft.world.entity.player.Player && enabled())
            SLAMS.put(target.getUUID(), new Slam(boss, attack,
                    target.level().getGameTime() + 100));
    }

    /** Re-attributes fall damage after a slam to the boss and the move. */
    private static Slam slamFor(net.minecraft.world.entity.LivingEntity entity,
            net.minecraft.world.damagesource.DamageSource source) {
        Slam s = SLAMS.get(entity.getUUID());
        // Only fall damage can use a credit; any other damage returns null and leaves the credit
        // in place.
        if (s == null || !source.is(net.minecraft.tags.DamageTypeTags.IS_FALL)) return null;
        // An expired or orphaned credit is also removed here, so a lookup that happens between
        // server ticks never credits a late fall.
        if (entity.level().getGameTime() > s.until() || s.boss().isRemoved()) {
            SLAMS.remove(entity.getUUID());
            return null;
        }
        return s;
    }

    static boolean enabled() {
        // isLoaded is checked first so the config value is never read before the server config is
        // available.
        return io.github.zensavan.singulo.generated.ServerConfig.SPEC.isLoaded()
                && io.github.zensavan.singulo.generated.ServerConfig.BOSS_COMBAT_LOG.get();
    }

    /** Narrows a boss entity to Mob, or returns null. */
    private static net.minecraft.world.entity.Mob boss(net.minecraft.world.entity.Entity entity) {
        // Both boss classes are Mobs; any other entity, including a null source entity, yields
        // null.
        return entity instanceof RuinBoss || entity instanceof HorizonWarden
                ? (net.minecraft.world.entity.Mob) entity : null;
    }

    public static void onDamage(net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Post event) {
        // The Post event runs after damage is applied, so the original, inflicted and blocked
        // amounts describe this finished hit.
        if (event.getEntity().level().isClientSide() || !enabled()) return;
        net.minecraft.world.entity.LivingEntity entity = event.getEntity();
        net.minecraft.world.damagesource.DamageSource source = event.getSource();
        net.minecraft.world.entity.Mob bossById = boss(source.getEntity());
        // A slam credit is looked up only when the source is not itself a boss, so a boss's direct
        // hit is never also charged to a slam.
        Slam slam = bossById == null ? slamFor(entity, source) : null;
        if (entity instanceof net.minecraft.world.entity.player.Player p && slam != null) {
            // The credit is used up here, so one slam credits at most one fall hit; a fatal one
            // leaves it for the death that follows.
            if (!p.isDeadOrDying()) SLAMS.remove(p.getUUID());
            write("hit_player", slam.boss(), slam.attack(),
                    event.getOriginalDamage(), event.getInflictedDamage(), event.getBlockedDamage(), p);
        } else if (entity instanceof net.minecraft.world.entity.player.Player p
                && bossById != null) {
            write("hit_player", bossById, attackName(bossById, source),
                    event.getOriginalDamage(), event.getInflictedDamage(), event.getBlockedDamage(), p);
        } else if (boss(entity) != null
                && source.getEntity() instanceof net.minecraft.world.entity.player.Player p) {
            // A player hitting a boss is logged with the damage type's message id as the attack
            // name.
            write("hit_boss", boss(entity), source.getMsgId(),
                    event.getOriginalDamage(), event.getInflictedDamage(), event.getBlockedDamage(), p);
        }
    }

    public static void onDeath(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
        if (event.getEntity().level().isClientSide() || !enabled()) return;
        net.minecraft.world.entity.LivingEntity entity = event.getEntity();
        net.minecraft.world.entity.Mob bossById = boss(event.getSource().getEntity());
        // Deaths use the same priority as hits; the credit is not removed here and is left for the
        // tick handler to expire.
        Slam slam = bossById == null ? slamFor(entity, event.getSource()) : null;
        if (entity instanceof net.minecraft.world.entity.player.Player p && slam != null) {
            // Death rows carry zeros in the three damage columns because the death event supplies
            // no amounts.
            write("player_died", slam.boss(), slam.attack(), 0, 0, 0, p);
        } else if (entity instanceof net.minecraft.world.entity.player.Player p && bossById != null) {
            write("player_died", bossById, attackName(bossById, event.getSource()), 0, 0, 0, p);
        } else if (boss(entity) != null) {
            // A boss killed without a player source gets a null player, which write turns into
            // dashes in every player column.
            net.minecraft.world.entity.player.Player p = event.getSource().getEntity()
                    instanceof net.minecraft.world.entity.player.Player player ? player : null;
            write("boss_died", boss(entity), event.getSource().getMsgId(), 0, 0, 0, p);
        }
    }

    /** Names the attack by its direct entity, else by the boss's current move, else by the damage type. */
    private static String attackName(net.minecraft.world.entity.Mob boss,
            net.minecraft.world.damagesource.DamageSource source) {
        net.minecraft.world.entity.Entity direct = source.getDirectEntity();
        // A direct entity other than the boss, such as a projectile, names the attack by its
        // entity type's registry path.
        if (direct != null && direct != boss)
            return net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                    .getKey(direct.getType()).getPath();
        if (boss instanceof RuinBoss rb && rb.combatAttack() != null) return rb.combatAttack();
        return boss instanceof HorizonWarden hw && hw.combatAttack() != null
                ? hw.combatAttack() : source.getMsgId();
    }

    private static void write(String event, net.minecraft.world.entity.Mob boss, String attack,
            float raw, float dealt, float blocked,
            net.minecraft.world.entity.player.Player player) {
        // Only the two boss classes report state and participants; any other Mob gets an empty
        // state and one participant.
        String state = boss instanceof RuinBoss rb ? rb.combatState()
                : boss instanceof HorizonWarden hw ? hw.combatState() : "";
        int participants = boss instanceof RuinBoss rb ? rb.participants()
                : boss instanceof HorizonWarden hw ? hw.participants() : 1;
        // The first column is the boss's age in seconds: tickCount 250 gives "12.50". Locale.ROOT
        // keeps the decimal separator a period whatever the server locale.
        String line = String.join("\t",
                String.format(java.util.Locale.ROOT, "%.2f", boss.tickCount / 20.0),
                event,
                net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(boss.getType()).getPath()
                        + (boss instanceof RuinBoss rb && rb.isMinion() ? "(echo)" : ""),
                String.format(java.util.Locale.ROOT, "%.1f/%.1f", boss.getHealth(), boss.getMaxHealth()),
                state, attack, String.format(java.util.Locale.ROOT, "%.2f", raw),
                String.format(java.util.Locale.ROOT, "%.2f", dealt),
                String.format(java.util.Locale.ROOT, "%.2f", blocked),
                player == null ? "-" : player.getGameProfile().name(),
                player == null ? "-"
                        : String.format(java.util.Locale.ROOT, "%.1f/%.1f",
                                player.getHealth(), player.getMaxHealth()),
                player == null ? "-"
                        : String.format(java.util.Locale.ROOT, "%.0f",
                                player.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR)),
                player == null ? "-"
                        : String.format(java.util.Locale.ROOT, "%.0f",
                                player.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR_TOUGHNESS)),
                player == null ? "-" : String.valueOf(player.isBlocking()),
                player == null ? "-" : String.format(java.util.Locale.ROOT, "%.1f", player.distanceTo(boss)),
                player == null ? "-" : net.minecraft.core.registries.BuiltInRegistries.ITEM
                        .getKey(player.getMainHandItem().getItem()).getPath(),
                String.valueOf(participants));
        // Tabs become spaces so the row reads as one line in the main log.
        io.github.zensavan.singulo.Singulo.LOGGER.info("[SinguloCombat] {}",
                line.replace('\t', ' '));
        try {
            java.nio.file.Path file = net.neoforged.fml.loading.FMLPaths.GAMEDIR.get()
                    .resolve("logs").resolve(FILE);
            java.nio.file.Files.createDirectories(file.getParent());
            // Checked after the directory exists and before writing, so the header goes in only
            // when this call creates the file.
            boolean fresh = !java.nio.file.Files.exists(file);
            java.nio.file.Files.writeString(file,
                    (fresh ? HEADER + System.lineSeparator() : "") + line + System.lineSeparator(),
                    java.nio.charset.StandardCharsets.UTF_8,
                    java.nio.file.StandardOpenOption.CREATE,
                    java.nio.file.StandardOpenOption.APPEND);
        } catch (java.io.IOException e) {
            // A write failure is only logged; the row already went to the main log and the fight
            // is unaffected.
            io.github.zensavan.singulo.Singulo.LOGGER.warn(
                    "Could not write the boss combat log", e);
        }
    }
}
