package io.github.zensavan.singulo.android;

import io.github.zensavan.singulo.compat.NbtCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A patrolling android's route and its activity log. The route visits the
 * listed points in order, optionally ping-ponging. The patrol also raises an
 * alarm when it spots hostiles itself and files a report of what it killed.
 * All patrol fields are saved, loaded and synced together.
 */
public final class AndroidPatrol {

    /** Entries kept on the rolling patrol log. */
    static final int LOG_SIZE = 16;

    public static final int KIND_KILL = 0;
    public static final int KIND_ALARM = 1;
    /** Its own kind so boss alarms can be shown distinctly. */
    public static final int KIND_BOSS = 2;

    /** Hostiles nearby needed to raise an alarm. */
    static final int ALARM_COUNT = 5;
    /** Minimum game ticks between alarms (20 ticks = 1 second). */
    static final int ALARM_COOLDOWN = 1200;
    static final double ALARM_RANGE = 16.0;
    static final double BOSS_RANGE = 24.0;
    /** Range within which fellow guards are called. */
    static final double CALL_RANGE = 48.0;

    private static final double ARRIVE = 1.6;
    private static final int STUCK_TICKS = 600;
    /** Consecutive patrol kills separated by less than this, close together,
     *  are one report line rather than several. */
    private static final int MERGE_TICKS = 1200;
    private static final double MERGE_RANGE = 16.0;

    /**
     * One log line: what the patrol killed ({@link #KIND_KILL}) or saw
     * ({@link #KIND_ALARM}), run-length merged by type, when it last happened,
     * and near which coordinates.
     */
    public record Entry(long gameTime, long dayTime, int kind, String what, int count, BlockPos pos) {

        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.putLong("g", gameTime);
            t.putLong("d", dayTime);
            t.putInt("k", kind);
            t.putString("w", what);
            t.putInt("c", count);
            t.putLong("p", pos.asLong());
            return t;
        }

        static Entry load(CompoundTag t) {
            // A missing count loads as 1 and a missing kind loads as a kill.
            return new Entry(t.getLongOr("g", 0), t.getLongOr("d", 0), t.getIntOr("k", KIND_KILL),
                    t.getStringOr("w", ""), Math.max(1, t.getIntOr("c", 0)), BlockPos.of(t.getLongOr("p", 0)));
        }

        /** The log row text; falls back to the raw id when the entity type is unknown. */
        public Component describe() {
            Component name = EntityType.byString(what).map(EntityType::getDescription).orElse(Component.literal(what));
            return switch (kind) {
                case KIND_KILL -> Component.translatable("gui.singulo.android.log.kill", name, count);
                case KIND_ALARM -> Component.translatable("gui.singulo.android.log.alarm", name, count);
                // Covers KIND_BOSS and any unknown kind; the boss line has no count.
                default -> Component.translatable("gui.singulo.android.log.boss", name);
            };
        }

        /** The Minecraft day number plus a 24-hour clock reading. */
        public Component when() {
            long day = dayTime / 24000 + 1;
            // Shifting by 6000 makes dayTime 0 read 06:00 and dayTime 18000 read 00:00. Each 1000
            // ticks is one hour, so tick 6000 gives 360 minutes, shown as 06:00.
            long tick = (((dayTime % 24000) + 6000) % 24000);
            int minutes = (int) (tick * 60 / 1000);
            return Component.translatable("gui.singulo.android.log.when", day,
                    String.format("%02d:%02d", minutes / 60, minutes % 60));
        }
    }

    private final RuinAndroid android;

    /** World positions to walk through, in order. Empty = no patrol. */
    private final List<BlockPos> route = new ArrayList<>();
    private boolean backAndForth;
    /** Patrol only happens at night. */
    private boolean nightOnly;
    /** Ticks to wait at each waypoint. */
    private int dwell = 100;
    /** Which route point is being walked to; -1 before the first move. */
    private int index = -1;
    /** Which way along the route it is walking (+1 forward, -1 back). */
    private int dir = 1;
    /** Ticks left to wait at the current waypoint. */
    private int pause;
    /** Ticks spent heading to the current waypoint; past STUCK_TICKS it is skipped. */
    private int travel;
    /**
     * Starting one cooldown in the past lets the very first scan pass the check: at game time 0, 0
     * - (-1200) = 1200, which is not below the cooldown.
     */
    private long alarmAt = -ALARM_COOLDOWN;
    private final List<Entry> log = new ArrayList<>();
    /** Leading {@link #log} entries not yet folded into a report. */
    private int unreported;

    AndroidPatrol(RuinAndroid android) {
        this.android = android;
    }

    void configure(List<BlockPos> points, boolean backAndForth, boolean nightOnly, int dwell) {
        // A real change of route drops the old walk; tweaking the options doesn't.
        if (!this.route.equals(points)) {
            this.route.clear();
            this.route.addAll(points);
            this.index = -1;
            this.pause = 0;
        }
        this.backAndForth = backAndForth;
        this.nightOnly = nightOnly;
        // A negative dwell is stored as 0.
        this.dwell = Math.max(0, dwell);
    }

    /** Patrol only runs when there is a route and it is night if the option says so. */
    boolean active(ServerLevel level) {
        return !route.isEmpty() && (!nightOnly || level.isDarkOutside());
    }

    /** Walks the route; true while it owns this tick's movement. */
    boolean tick(ServerLevel level) {
        if (!active(level)) {
            return false; // no route, or daytime with the night-only option
        }
        // Covers the -1 set by configure and load, as well as a loaded index that is out of range
        // for the current route.
        if (index < 0 || index >= route.size()) {
            index = startIndex();
            dir = 1;
        }
        Vec3 target = Vec3.atBottomCenterOf(route.get(index).above());
        if (pause > 0) {
            // Idling at the waypoint: face somewhere different now and then.
            android.getNavigation().stop();
            // The counter runs down from the dwell, so the android turns to a new direction every
            // 30 ticks of waiting.
            if (pause % 30 == 0) {
                double angle = android.getRandom().nextDouble() * Math.PI * 2;
                android.getLookControl().setLookAt(
                    android.getX() + Math.cos(angle) * 6, android.getEyeY(), android.getZ() + Math.sin(angle) * 6);
            }
            if (--pause == 0) {
                advance();
            }
            return true;
        }
        var offset = target.subtract(android.position());
        // Arrival means within 1.6 blocks horizontally and under 3 blocks vertically.
        if (offset.horizontalDistance() < ARRIVE && Math.abs(offset.y) < 3) {
            android.getNavigation().stop();
            // At least 1, so a dwell of 0 still passes through the pause branch and advances on
            // the next tick.
            pause = Math.max(1, dwell);
            travel = 0;
            return true;
        }
        // travel resets whenever moveVia reports progress, so 600 ticks (30 seconds) without
        // progress skips the point.
        if (++travel > STUCK_TICKS) {
            advance(); // can't reach this point: skip it
            return true;
        }
        if (android.moveVia(target, 0.9, android.patrolRules(), android.tickCount % 20 == 0)
                || android.getDeltaMovement().horizontalDistanceSqr() > 1.0E-4) {
            travel = 0; // progress made, so it is not stuck
        }
        return true;
    }

    /**
     * Where to start when the patrol begins: the closest waypoint, but on every
     * second android (by UUID hash) half a route further on, so two androids on
     * one route spread out instead of walking together.
     */
    private int startIndex() {
        int nearest = 0;
        for (int i = 1; i < route.size(); i++) {
            // A strict comparison means that on a tie the earlier waypoint wins.
            if (route.get(i).distSqr(android.blockPosition()) < route.get(nearest).distSqr(android.blockPosition())) {
                nearest = i;
            }
        }
        // On an odd UUID hash the start is offset by half the route. Example: 5 points with the
        // nearest at 3 gives (3 + 2) % 5 = 0.
        if (route.size() >= 2 && (android.getUUID().hashCode() & 1) == 1) {
            return (nearest + route.size() / 2) % route.size();
        }
        return nearest;
    }

    private void advance() {
        travel = 0;
        if (route.size() <= 1) {
            return; // stand by the single waypoint
        }
        if (backAndForth) {
            // Turns at either end before stepping. On points 0..3 the walk runs 0,1,2,3,2,1,0,1.
            if (index + dir < 0 || index + dir >= route.size()) {
                dir = -dir;
            }
            index += dir;
        } else {
            // After the last point the route wraps to the first.
            index = (index + 1) % route.size();
        }
    }

    /**
     * Calls for help against {@code target}: every live, printed, active, idle
     * guard of the same station within {@link #CALL_RANGE} that is not patrolling
     * is told to assist.
     */
    void engage(ServerLevel level, LivingEntity target) {
        BlockPos base = android.home();
        if (base == null) {
            return;
        }
        boolean called = false;
        for (RuinAndroid ally : level.getEntitiesOfClass(RuinAndroid.class,
            android.getBoundingBox().inflate(CALL_RANGE),
            a -> a != android && a.isAlive() && a.isGuard() && base.equals(a.home()) && a.printed()
                && a.active() && a.getTarget() == null && !a.isWorking() && a.state() == 0
                && a.mode() != 2)) {
            ally.assist(target);
            called = true;
        }
        if (called) {
            android.playSound(SoundEvents.NOTE_BLOCK_BELL.value(), 0.8f, 1.6f);
        }
    }

    /** Spots a boss or a crowd of hostiles around the patrol and raises an alarm. */
    void scan(ServerLevel level) {
        if (level.getGameTime() - alarmAt < ALARM_COOLDOWN) {
            return;
        }
        LivingEntity boss = null;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
            android.getBoundingBox().inflate(BOSS_RANGE), e -> e.isAlive() && RuinAndroid.isBoss(e))) {
            boss = e;
        }
        // A boss outranks a crowd and ends the scan, so one scan raises at most one alarm. If
        // several bosses are in range, the last one found is used.
        if (boss != null) {
            alarm(level, KIND_BOSS, boss.getType(), 1, boss.blockPosition());
            return;
        }
        // Crowds are counted in the smaller 16-block range; bosses are searched out to 24.
        List<LivingEntity> foes = level.getEntitiesOfClass(LivingEntity.class,
            android.getBoundingBox().inflate(ALARM_RANGE), e -> e.isAlive() && android.hostile(e));
        if (foes.size() >= ALARM_COUNT) {
            Map<EntityType<?>, Integer> counts = new HashMap<>(); // what arrived in force
            for (LivingEntity e : foes) {
                counts.merge(e.getType(), 1, Integer::sum);
            }
            // Names the most numerous type, while the reported count is all foes together. On a
            // tie the choice depends on HashMap order.
            EntityType<?> worst = Collections.max(counts.entrySet(), Map.Entry.comparingByValue()).getKey();
            // A crowd alarm is placed at the android's own position, a boss alarm at the boss.
            alarm(level, KIND_ALARM, worst, foes.size(), android.blockPosition());
        }
    }

    private void alarm(ServerLevel level, int kind, EntityType<?> what, int count, BlockPos at) {
        // Set first, so the cooldown starts even when neither the station nor the owner can be
        // told.
        alarmAt = level.getGameTime();
        // Let the home station know about the alarm.
        BlockPos base = android.home();
        // The station is only looked up while its chunk is loaded.
        if (base != null && level.isLoaded(base)
            && level.getBlockEntity(base) instanceof AndroidStationBlockEntity station) {
            station.alarm();
        }
        Component name = what.getDescription();
        Component line = kind == KIND_BOSS
            ? Component.translatable("message.singulo.android.alarm.boss", android.nickname(), name,
                at.getX(), at.getY(), at.getZ())
            : Component.translatable("message.singulo.android.alarm", android.nickname(), name, count,
                at.getX(), at.getY(), at.getZ());
        if (android.owner() != null
            && level.getServer().getPlayerList().getPlayer(android.owner()) instanceof ServerPlayer owner) {
            owner.sendOverlayMessage(line.copy().withStyle(ChatFormatting.RED));
            // The bell is sent straight to the owner at the owner's own position, so it is heard
            // wherever the owner stands.
            owner.connection.send(new ClientboundSoundPacket(SoundEvents.NOTE_BLOCK_BELL, SoundSource.NEUTRAL,
                owner.getX(), owner.getY(), owner.getZ(), 1.0f, 0.7f, owner.getRandom().nextLong()));
        }
        android.playSound(SoundEvents.NOTE_BLOCK_BELL.value(), 1.0f, 0.7f);
        add(level, new Entry(level.getGameTime(), level.getDefaultClockTime(), kind,
            BuiltInRegistries.ENTITY_TYPE.getKey(what).toString(), count, at));
    }

    /** Logs a patrol kill, folding it into the previous line when the rule allows. */
    void onKill(ServerLevel level, LivingEntity victim) {
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType()).toString();
        BlockPos where = victim.blockPosition();
        if (!log.isEmpty()) {
            Entry last = log.get(0);
            // Only the newest line can absorb a kill, and only while it is still unreported, so
            // lines already in a report never change. The time window counts from the last merged
            // kill.
            if (unreported > 0 && last.kind == KIND_KILL && last.what.equals(id)
                && level.getGameTime() - last.gameTime < MERGE_TICKS && last.pos.closerThan(where, MERGE_RANGE)) {
                log.set(0, new Entry(level.getGameTime(), level.getDefaultClockTime(), KIND_KILL, id,
                    last.count + 1, last.pos));
                android.syncPatrolLog();
                return;
            }
        }
        add(level, new Entry(level.getGameTime(), level.getDefaultClockTime(), KIND_KILL, id, 1, where));
    }

    private void add(ServerLevel level, Entry entry) {
        // Newest first, so the unreported entries are always the leading ones.
        log.add(0, entry); // newest first
        while (log.size() > LOG_SIZE) {
            log.remove(log.size() - 1);
        }
        // Entries trimmed off the end can't be reported, so the count is capped at what the log
        // holds. Example: 16 entries with 16 unreported, plus one more, stays at 16.
        unreported = Math.min(log.size(), unreported + 1);
        android.syncPatrolLog();
    }

    /** Folds everything logged since the last report into one owner message. */
    @Nullable
    Component report() {
        if (unreported <= 0) {
            return null;
        }
        int kills = 0;
        int alarms = 0;
        Iterator<Entry> it = log.iterator();
        // Walks only the leading unreported entries and stops at the end of the log even if the
        // loaded count is larger. Each alarm or boss entry counts once, whatever its count.
        for (int i = 0; i < unreported && it.hasNext(); i++) {
            Entry e = it.next();
            if (e.kind == KIND_KILL) {
                kills += e.count;
            } else {
                alarms++;
            }
        }
        // Reset so the next report covers only what comes after this one.
        unreported = 0;
        return alarms > 0
            ? Component.translatable("message.singulo.android.patrol_report.alarm", android.nickname(), kills, alarms)
            : Component.translatable("message.singulo.android.patrol_report", android.nickname(), kills);
    }

    /** The patrol log as its own tag. */
    CompoundTag logTag() {
        CompoundTag t = new CompoundTag();
        ListTag list = new ListTag();
        for (Entry e : log) {
            list.add(e.save());
        }
        t.put("log", list);
        return t;
    }

    /** Rebuilds a patrol log from {@link #logTag}'s tag. */
    public static List<Entry> readLog(CompoundTag tag) {
        List<Entry> out = new ArrayList<>();
        for (Tag t : tag.getListOrEmpty("log")) {
            // Every list element is cast to a compound.
            out.add(Entry.load((CompoundTag) t));
        }
        return out;
    }

    CompoundTag save() {
        // The log and the route share one tag, under separate keys.
        CompoundTag t = logTag();
        ListTag points = new ListTag();
        for (BlockPos p : route) {
            points.add(NbtCompat.writeBlockPos(p));
        }
        t.put("route", points);
        t.putBoolean("back_and_forth", backAndForth);
        t.putBoolean("night_only", nightOnly);
        t.putInt("dwell", dwell);
        t.putInt("index", index);
        t.putInt("dir", dir);
        t.putInt("unreported", unreported);
        return t;
    }

    void load(CompoundTag t) {
        route.clear();
        for (Tag p : t.getListOrEmpty("route")) {
            // An unreadable point loads as BlockPos.ZERO rather than being dropped.
            route.add(NbtCompat.readBlockPos(wrap(p), "p").orElse(BlockPos.ZERO));
        }
        backAndForth = t.getBooleanOr("back_and_forth", false);
        nightOnly = t.getBooleanOr("night_only", false);
        // The contains check separates a stored 0 from a missing value, which defaults to 100.
        dwell = t.contains("dwell") ? t.getIntOr("dwell", 0) : 100;
        index = t.contains("index") ? t.getIntOr("index", 0) : -1;
        // Any value other than -1 loads as forward.
        dir = t.getIntOr("dir", 1) == -1 ? -1 : 1;
        unreported = t.getIntOr("unreported", 0);
        log.clear();
        log.addAll(readLog(t));
    }

    /**
     * readBlockPos reads a named child; a route point is stored bare in the list.
     */
    private static CompoundTag wrap(Tag pos) {
        CompoundTag w = new CompoundTag();
        w.put("p", pos);
        return w;
    }
}
