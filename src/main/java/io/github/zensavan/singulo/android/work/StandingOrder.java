/*
 * Describes one standing delivery order: the target item type, the amount, the trigger mode, an
 * optional fixed destination, the participating androids and who registered it. These are final,
 * while the active order, pending flag, state and display reason change at run time. The
 * constructor normalises its input: the target is stored with count 1, the trigger is wrapped into
 * 0..2, and the android list is copied. save and load round-trip through NBT. load rejects an
 * empty target and clamps the count to at least 1. state and reason are never saved, so a loaded
 * order starts IDLE with no reason.
 */
package io.github.zensavan.singulo.android.work;

import io.github.zensavan.singulo.compat.NbtCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * 定常命令。目標のアイテムと個数について、保つ・パルス・力が来る間の
 * いずれかのトリガーで、参加させたアンドロイドを使って配送を続ける。
 */
public final class StandingOrder {
    /** 保つ */
    public static final int KEEP = 0;
    /** パルス */
    public static final int PULSE = 1;
    /** 力が来る間 */
    public static final int KEEP_POWERED = 2;

    /**
     * Number of trigger modes; used to wrap any stored trigger value into range.
     */
    public static final int TRIGGERS = 3;

    /**
     * Indexed by trigger value: KEEP → "keep", PULSE → "pulse", KEEP_POWERED → "keep_powered".
     */
    public static final String[] TRIGGER_KEYS = {"keep", "pulse", "keep_powered"};

    /** 待機。 */
    public static final int IDLE = 0;

    /** 作業中。 */
    public static final int RUNNING = 1;

    /** 待ち。 */
    public static final int WAITING = 2;

    /** 信号なし。 */
    public static final int NO_SIGNAL = 3;

    public final int id;
    /** 目標の種別（count = 1）。 */
    public final ItemStack target;
    /**
     * Desired amount of the target; load never yields less than 1.
     */
    public final long count;
    /**
     * Always one of KEEP, PULSE or KEEP_POWERED after construction.
     */
    public final int trigger;
    /** 決まった位置を指定する場合の行き先。 */
    public final @Nullable BlockPos destination;
    /** 参加させたアンドロイド。 */
    public final List<UUID> androids;
    /** 登録した者。 */
    public final @Nullable UUID registrant;

    /** 実行中の注文（-1 はなし）。 */
    public int activeOrder = -1;
    /**
     * Runtime flag for a delivery in progress; it is saved with the order.
     */
    public boolean pending; // 配送中

    /** 状態（{@link #IDLE} など）。 */
    public int state = IDLE;
    /** 停止・待機の理由（表示用）。 */
    public @Nullable Component reason;

    public StandingOrder(int id, ItemStack target, long count, int trigger, @Nullable BlockPos destination, List<UUID> androids, @Nullable UUID registrant) {
        this.id = id;
        // Only the item type and components matter, so the amount lives in count and never in the
        // stack.
        this.target = target.copyWithCount(1);
        this.count = count;
        // floorMod keeps out-of-range values valid, for example -1 → 2 (KEEP_POWERED) and 4 → 1
        // (PULSE).
        this.trigger = Math.floorMod(trigger, TRIGGERS);
        this.destination = destination;
        // List.copyOf gives an unmodifiable list and throws on null elements, so every android
        // entry must be non-null.
        this.androids = List.copyOf(androids);
        this.registrant = registrant;
    }

    /** 在庫を満たす命令か（パルス以外）。 */
    public boolean toStock() {
        // True for KEEP and KEEP_POWERED.
        return trigger != PULSE;
    }

    public CompoundTag save(HolderLookup.Provider registries) {
        final CompoundTag tag = new CompoundTag();
        tag.putInt("id", id);
        tag.put("target", NbtCompat.save(target, registries));
        tag.putLong("count", count);
        tag.putInt("trigger", trigger);
        // The key is written only when a destination exists, and load tests for the key rather
        // than for a value.
        if (destination != null) tag.putLong("destination", destination.asLong());
        final ListTag list = new ListTag();
        for (final UUID uuid : androids) list.add(NbtCompat.createUUID(uuid));
        tag.put("androids", list);
        if (registrant != null) tag.store("registrant", UUIDUtil.CODEC, registrant);
        // state and reason are not written.
        tag.putInt("active", activeOrder);
        tag.putBoolean("pending", pending);
        return tag;
    }

    @Nullable
    public static StandingOrder load(CompoundTag tag, HolderLookup.Provider registries) {
        final ItemStack target = NbtCompat.parseOptional(registries, tag.getCompoundOrEmpty("target"));
        // Returning null drops an order whose target is missing or unreadable, so callers must
        // handle null.
        if (target.isEmpty()) return null;
        final List<UUID> androids = new ArrayList<>();
        for (final Tag entry : tag.getListOrEmpty("androids")) androids.add(NbtCompat.loadUUID(entry));
        // A missing or non-positive count becomes 1, and a missing trigger becomes KEEP.
        final StandingOrder order = new StandingOrder(
                tag.getIntOr("id", 0),
                target,
                Math.max(1L, tag.getLongOr("count", 0)),
                tag.getIntOr("trigger", 0),
                tag.contains("destination") ? BlockPos.of(tag.getLongOr("destination", 0)) : null,
                androids,
                tag.read("registrant", UUIDUtil.CODEC).isPresent() ? tag.read("registrant", UUIDUtil.CODEC).orElseThrow() : null);
        // save always writes "active", so a saved -1 comes back as -1.
        order.activeOrder = tag.getIntOr("active", 0);
        order.pending = tag.getBooleanOr("pending", false);
        return order;
    }
}
