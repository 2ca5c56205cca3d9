/*
 * Describes one step of a procedure as an immutable record: a kind code, a position, an optional
 * opposite corner, an item, a numeric option and the dimension it was recorded in. The static
 * helpers say which of these fields each kind actually uses, so callers can ignore the rest.
 * recordedIn stamps the current level's dimension and isIn compares against it. save and load
 * round-trip the step through NBT, with load folding the kind back into range and filling defaults
 * for keys that are absent.
 */
package io.github.zensavan.singulo.android.work;

import io.github.zensavan.singulo.compat.NbtCompat;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jspecify.annotations.Nullable;

/**
 * 手順 1 行。種類ごとに使う項目が違うが、レコードを共通にして扱いを単純にしている。
 * {@code corner} は {@link #usesArea} が真の種類でだけ使う範囲指定。
 */
public record ProcedureStep(int kind, BlockPos pos, @Nullable BlockPos corner,
                            ItemStack item, int option, @Nullable Identifier dimension) {

    /** 手順の種類。{@link #KEYS} の並びと対応する。 */
    public static final int INSERT = 0;
    public static final int EXTRACT = 1;
    public static final int MINE = 2;
    public static final int HARVEST = 3;
    public static final int FELL = 4;
    public static final int BREED = 5;
    public static final int SHEAR = 6;
    public static final int MILK = 7;
    public static final int CULL = 8;
    public static final int USE = 9;
    public static final int PLANT = 10;
    public static final int FISH = 11;
    /** 種類の数。 */
    public static final int KINDS = 12;

    /** 種類ごとのキー。 */
    public static final String[] KEYS = {"insert", "extract", "mine", "harvest", "fell", "breed", "shear", "milk",
            "cull", "use", "plant", "fish"};

    /** {@link #BREED} と {@link #CULL} の {@code option} の初期値。 */
    public static final int DEFAULT_LIMIT = 8;

    /** {@link #USE} の {@code option}。 */
    public static final int USE_TOGGLE = 0, USE_ON = 1, USE_OFF = 2, USE_MODES = 3;

    /**
     * Fills option from defaultOption(kind), so a BREED step gets 8 and an INSERT step gets 0; the
     * dimension stays null until recordedIn is called.
     */
    public ProcedureStep(int kind, BlockPos pos, @Nullable BlockPos corner, ItemStack item) {
        this(kind, pos, corner, item, defaultOption(kind));
    }

    /**
     * Leaves the dimension null, so isIn is false for the result until it is recorded.
     */
    public ProcedureStep(int kind, BlockPos pos, @Nullable BlockPos corner, ItemStack item, int option) {
        this(kind, pos, corner, item, option, null);
    }

    /**
     * Returns a copy with every other field carried over and only the dimension replaced by the
     * level's id.
     */
    public ProcedureStep recordedIn(Level level) {
        return new ProcedureStep(kind, pos, corner, item, option, level.dimension().identifier());
    }

    /**
     * A step with a null dimension never matches, because a non-null id is never equal to null.
     */
    public boolean isIn(Level level) {
        return level.dimension().identifier().equals(dimension);
    }

    /** {@code option} の初期値。繁殖と殺生は {@link #DEFAULT_LIMIT}。 */
    public static int defaultOption(int kind) {
        // Every kind except BREED and CULL starts at 0; for USE that value is USE_TOGGLE.
        return kind == BREED || kind == CULL ? DEFAULT_LIMIT : 0;
    }

    /** 範囲（{@code corner}）を持つ種類か。 */
    public static boolean usesArea(int kind) {
        // INSERT, EXTRACT and USE are the only kinds outside this set, so they work on pos alone.
        return kind == MINE || kind == HARVEST || kind == FELL || kind == BREED
                || kind == SHEAR || kind == MILK || kind == CULL || kind == PLANT || kind == FISH;
    }

    /** {@code item} を持つ種類か。 */
    public static boolean needsItem(int kind) {
        return kind == INSERT || kind == EXTRACT || kind == BREED || kind == PLANT;
    }

    /** 追加の数値を選べる種類か。 */
    public static boolean hasOption(int kind) {
        return kind == BREED || kind == CULL || kind == USE;
    }

    /**
     * kind, pos and option are always written, while dimension, corner and item are written only
     * when present; load relies on the missing key to restore null or EMPTY.
     */
    public CompoundTag save(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("kind", kind);
        if (dimension != null) {
            tag.putString("dimension", dimension.toString());
        }
        tag.putLong("pos", pos.asLong());
        if (corner != null) {
            tag.putLong("corner", corner.asLong());
        }
        if (!item.isEmpty()) {
            tag.put("item", NbtCompat.save(item, provider));
        }
        tag.putInt("option", option);
        return tag;
    }

    public static ProcedureStep load(CompoundTag tag, HolderLookup.Provider provider) {
        // floorMod folds any stored kind into 0 to KINDS-1, so -1 becomes 11 (FISH) and 13 becomes
        // 1 (EXTRACT), and a missing kind reads as INSERT.
        int kind = Math.floorMod(tag.getIntOr("kind", 0), KINDS);
        // A missing option falls back to the default of the already folded kind, and a dimension
        // string that cannot be parsed becomes null through tryParse.
        return new ProcedureStep(kind,
                BlockPos.of(tag.getLongOr("pos", 0L)),
                tag.contains("corner") ? BlockPos.of(tag.getLongOr("corner", 0L)) : null,
                tag.contains("item")
                        ? NbtCompat.parseOptional(provider, tag.getCompoundOrEmpty("item"))
                        : ItemStack.EMPTY,
                tag.contains("option") ? tag.getIntOr("option", 0) : defaultOption(kind),
                tag.contains("dimension")
                        ? Identifier.tryParse(tag.getStringOr("dimension", ""))
                        : null);
    }

    /** 対角をどちらに置いても正しく取り出せるよう正規化した範囲。 */
    public BoundingBox area() {
        // Without a corner the box collapses to the single block at pos.
        BlockPos other = corner == null ? pos : corner;
        return BoundingBox.fromCorners(pos, other);
    }
}
