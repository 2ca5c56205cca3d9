/*
 * Runs repeating rounds in which RuinAndroids are printed on top of the block. serverTick works
 * only every 5 game ticks and pauses on Peaceful. tick picks a kind if none is set, drops dead
 * androids from its record, and counts how long every recorded android has been unreachable. When
 * idle and past nextWave, a non-spectator, non-creative player within 16 blocks starts a round of
 * 2 or 3 prints spaced at least 60 ticks apart. The round ends once the record is empty: a short
 * cooldown follows if any android was lost through forget or the timeout, otherwise a day-long one
 * and a chance of a memory drop. All round state except memoryChance and missing is kept in NBT.
 */
package io.github.zensavan.singulo.android;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * 遺跡のアンドロイド製造機。近くにプレイヤーが来ると、数台ずつアンドロイドを上に印刷する。
 * ラウンドを片付けると一定確率でメモリーを落とす。
 */
public class AndroidFabricatorBlockEntity extends LegacyBlockEntity {

    /** この距離内にプレイヤーがいるとラウンドを始める。 */
    public static final int DETECT_RANGE = 16;
    /** ラウンドを片付けてから次のラウンドまでの時間（1日）。 */
    public static final long COOLDOWN = 24000;
    /** ラウンド開始時に lastPrint を過去へずらす量の一部。 */
    static final int NEXT_PRINT_DELAY = 40;
    /** 記録中のアンドロイドがどれも見当たらない状態がこのtick数続いたら、失われたとみなす。 */
    static final int LOST_TIMEOUT = 6000;
    /** ラウンド中にアンドロイドが失われたときの、次のラウンドまでの時間。 */
    static final int LOST_COOLDOWN = 1200;

    /** ラウンドを片付けたときにメモリーが落ちる確率（0.5）。{@link #setMemoryChanceForTest}で上書き可。 */
    public static final float MEMORY_CHANCE = 0.5f;

    private @Nullable AndroidKind kind;           // 印刷する種別
    /**
     * UUIDs of printed androids still being tracked; the round can end only when this is empty.
     */
    private final List<UUID> androids = new ArrayList<>();
    private boolean waveActive;
    private int waveSize;       // このラウンドの予定台数（2〜3）
    private int printed;        // ラウンドで印刷済みの台数
    private long lastPrint;     // 直前の印刷時刻（2台目以降の間隔用）
    private long nextWave;
    /**
     * Not saved, so it goes back to MEMORY_CHANCE after a reload.
     */
    private float memoryChance = MEMORY_CHANCE;
    private boolean lost;       // ラウンド中にアンドロイドが失われたか（次のラウンドまでの待ちが短くなる）
    /** 記録中のアンドロイドがどれも見当たらない状態が続いているtick数。 */
    private int missing;

    public AndroidFabricatorBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.ANDROID_FABRICATOR.get(), pos, state);
    }

    public @Nullable AndroidKind kind() {
        return kind;
    }

    public void setKind(@Nullable AndroidKind kind) {
        this.kind = kind;
        setChanged();
    }

    /**
     * Counts tracked UUIDs, which can include androids in unloaded chunks.
     */
    public int alive() {
        return androids.size();
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, AndroidFabricatorBlockEntity be) {
        // Runs only on game ticks divisible by 5, which is why missing grows by 5 each time.
        if (level.getGameTime() % 5 != 0 || level.getDifficulty() == Difficulty.PEACEFUL) {
            return;
        }
        be.tick((ServerLevel) level);
    }

    private void tick(ServerLevel level) {
        if (kind == null) {
            // 種別が未定なら遺跡用の種別から無作為に選ぶ
            AndroidKind[] kinds = AndroidKind.ruinKinds();
            // setKind marks the block changed, so the random choice is saved.
            setKind(kinds[level.getRandom().nextInt(kinds.length)]);
        }
        // Removes only UUIDs that resolve to a dead RuinAndroid; a UUID that resolves to nothing
        // stays recorded.
        androids.removeIf(uuid -> level.getEntity(uuid) instanceof RuinAndroid ruin && !ruin.isAlive());
        // 記録は残っているのにどの個体も見当たらない状態が続いたら、失われたとみなす。
        // チャンクから一時的に外れただけの場合もあるので、猶予を挟んでからリセットする。
        if (!androids.isEmpty() && androids.stream().noneMatch(uuid -> level.getEntity(uuid) != null)) {
            missing += 5;
            if (missing >= LOST_TIMEOUT) {
                // Setting lost here makes a finished round take LOST_COOLDOWN; a round still
                // printing carries on.
                androids.clear();
                lost = true;
                setChanged();
            }
        } else {
            missing = 0;
        }

        long now = level.getGameTime();
        if (waveActive) {
            if (printed < waveSize) {
                // 前回の印刷から60tick経って真上が空いていれば印刷。詰まっていても100tick経てば印刷する
                if (now - lastPrint >= 100 || (topClear(level) && now - lastPrint >= 60)) {
                    // A round starts with lastPrint set 100 ticks back, so the first print happens
                    // on the next evaluation, when the gap is 105 ticks, even if the top is
                    // blocked.
                    print(level);
                }
            } else if (androids.isEmpty()) {
                waveActive = false;
                if (lost) {
                    // A round with a loss skips cleared(), so no memory can drop.
                    nextWave = now + LOST_COOLDOWN;
                    level.playSound(null, worldPosition, SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 1f, 1.2f);
                } else {
                    nextWave = now + COOLDOWN;
                    cleared(level);
                }
                lost = false;
                setChanged();
            }
            return;
        }
        // Outside a round, nothing happens until the cooldown from the previous round has passed.
        if (now < nextWave) {
            return;
        }
        // 近くに観戦者・クリエイティブ以外のプレイヤーがいるときだけラウンドを始める
        if (level.getNearestPlayer(worldPosition.getX() + 0.5, worldPosition.getY() + 1, worldPosition.getZ() + 0.5,
                DETECT_RANGE, p -> !p.isSpectator() && !((Player) p).isCreative()) != null) {
            waveActive = true;
            // 2〜3台
            waveSize = 2 + level.getRandom().nextInt(2);
            printed = 0;
            lost = false;
            missing = 0;
            // 初回の印刷がすぐ起こるよう、lastPrintを過去へずらしておく
            lastPrint = now - 60 - NEXT_PRINT_DELAY;
            level.playSound(null, worldPosition, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1f, 1.5f);
            setChanged();
        }
    }

    /** 記録からアンドロイドを外す。recovered でなければ失われたものとして扱う。 */
    public void forget(UUID uuid, boolean recovered) {
        // Unknown UUIDs are ignored without marking the block changed.
        if (androids.remove(uuid)) {
            if (!recovered) {
                lost = true;
            }
            setChanged();
        }
    }

    /** 印刷の真上が空いていれば true。 */
    private boolean topClear(ServerLevel level) {
        Vec3 top = Vec3.atBottomCenterOf(worldPosition.above());
        // A zero-size box at the top center inflated to 1.2 by 2 by 1.2, so it also reaches one
        // block down into the fabricator.
        return level.getEntitiesOfClass(RuinAndroid.class, new AABB(top, top).inflate(0.6, 1.0, 0.6)).isEmpty();
    }

    private void print(ServerLevel level) {
        if (kind == null) {
            return;
        }
        RuinAndroid ruin = kind.type().create(level, EntitySpawnReason.TRIGGERED);
        // A failed create changes no counters, so the print is tried again on a later evaluation.
        if (ruin == null) {
            return;
        }
        Vec3 top = Vec3.atBottomCenterOf(worldPosition.above());
        ruin.snapTo(top.x, top.y, top.z, level.getRandom().nextFloat() * 360, 0);
        ruin.setHome(worldPosition);
        ruin.markFacilitySpawned();
        ruin.startPrinting();
        level.addFreshEntity(ruin);
        // Recorded immediately so the next evaluation tracks the new android and counts it toward
        // waveSize.
        androids.add(ruin.getUUID());
        printed++;
        lastPrint = level.getGameTime();
        setChanged();
    }

    /** テスト用：メモリーが落ちる確率を上書きする。 */
    public void setMemoryChanceForTest(float chance) {
        this.memoryChance = chance;
    }

    private void cleared(ServerLevel level) {
        level.playSound(null, worldPosition, SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 1f, 1.2f);
        // nextFloat is in [0, 1), so a chance of 0 never drops, 1 always drops, and 0.5 drops when
        // the roll is below 0.5.
        if (kind == null || level.getRandom().nextFloat() >= memoryChance) {
            return;
        }
        Item item = BuiltInRegistries.ITEM.getValue(Singulo.id(kind.memoryId()));
        Vec3 top = Vec3.atBottomCenterOf(worldPosition.above());
        // Spawns just above the top with a small upward velocity of 0.2.
        ItemEntity drop = new ItemEntity(level, top.x, top.y + 0.2, top.z, new ItemStack(item), 0, 0.2, 0);
        drop.setDefaultPickUpDelay();
        level.addFreshEntity(drop);
        level.playSound(null, worldPosition, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1f, 1.4f);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (kind != null) {
            // Omitted when no kind is set, and loading then restores null, so a kind is picked
            // again on the next tick.
            tag.putString("kind", kind.id);
        }
        ListTag list = new ListTag();
        for (UUID uuid : androids) {
            list.add(NbtCompat.createUUID(uuid));
        }
        tag.put("androids", list);
        tag.putBoolean("wave", waveActive);
        tag.putInt("wave_size", waveSize);
        tag.putInt("printed", printed);
        tag.putLong("last_print", lastPrint);
        tag.putLong("next_wave", nextWave);
        tag.putBoolean("lost", lost);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        kind = tag.contains("kind") ? AndroidKind.byId(tag.getStringOr("kind", "")) : null;
        androids.clear();
        for (Tag element : tag.getListOrEmpty("androids")) {
            androids.add(NbtCompat.loadUUID(element));
        }
        waveActive = tag.getBooleanOr("wave", false);
        waveSize = tag.getIntOr("wave_size", 0);
        printed = tag.getIntOr("printed", 0);
        lastPrint = tag.getLongOr("last_print", 0);
        // A missing value reads as 0, so a loaded fabricator with no saved cooldown can start a
        // round right away.
        nextWave = tag.getLongOr("next_wave", 0);
        lost = tag.getBooleanOr("lost", false);
    }
}
