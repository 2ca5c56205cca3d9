/*
 * A job record the console hands to a worker: its kind, order and job ids, an amount, items to
 * fetch, craft batches and a carried flag. `save` writes it to NBT, with the type stored by enum
 * name and each batch location packed into a long. `load` reverses this, returning null when the
 * type is missing or unknown or when any batch entry is invalid. `Lease` pairs a handed-out job
 * with its worker, a last heartbeat and the amount still to deliver.
 */
package io.github.zensavan.singulo.android.work;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.jspecify.annotations.Nullable;

/** A job the work console hands to a worker. */
public record WorkJob(Type type, int orderId, int jobId, long amount, List<ItemCount> fetch, List<Batch> batch, boolean carried) {
    /**
     * Saved by `name()` and read back with `valueOf`, so renaming a constant makes stored jobs of
     * that type load as null.
     */
    public enum Type { CRAFT, DELIVER, DEPOSIT, WAIT, EXIT, COLLECT }

    /** A number of crafts of one order step at a location. */
    public record Batch(int step, long crafts, BlockPos location, RecipeData recipe) {}

    /**
     * A job with no job id (-1), no amount, nothing to fetch, no batches and nothing carried.
     */
    public static WorkJob simple(Type type, int orderId) {
        return new WorkJob(type, orderId, -1, 0, List.of(), List.of(), false);
    }

    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putString("type", type.name());
        tag.putInt("order", orderId);
        tag.putInt("job", jobId);
        tag.putLong("amount", amount);
        tag.putBoolean("carried", carried);
        tag.put("fetch", WorkOrder.saveCounts(fetch, registries));
        ListTag batch = new ListTag();
        for (Batch entry : this.batch) {
            CompoundTag sub = new CompoundTag();
            sub.putInt("step", entry.step());
            sub.putLong("crafts", entry.crafts());
            // The position is packed with `asLong` and restored in `load` with `BlockPos.of`.
            sub.putLong("location", entry.location().asLong());
            sub.put("recipe", entry.recipe().save(registries));
            batch.add(sub);
        }
        tag.put("batch", batch);
        return tag;
    }

    /** Returns null if the tag is broken. */
    public static @Nullable WorkJob load(CompoundTag tag, HolderLookup.Provider registries) {
        if (!tag.contains("type")) return null;
        Type type;
        try {
            // The "" fallback cannot match any constant, so it also ends in the null return below.
            type = Type.valueOf(tag.getStringOr("type", ""));
        } catch (IllegalArgumentException broken) {
            return null;
        }
        List<ItemCount> fetch = new ArrayList<>();
        WorkOrder.loadCounts(tag.getListOrEmpty("fetch"), fetch, registries);
        List<Batch> batch = new ArrayList<>();
        for (Tag entry : tag.getListOrEmpty("batch")) {
            CompoundTag sub = (CompoundTag) entry;
            RecipeData recipe = RecipeData.load(sub.getCompoundOrEmpty("recipe"), registries);
            // Any invalid batch entry rejects the whole job.
            if (recipe == null || sub.getIntOr("step", 0) < 0 || sub.getLongOr("crafts", 0) <= 0) return null;
            batch.add(new Batch(sub.getIntOr("step", 0), sub.getLongOr("crafts", 0),
                    BlockPos.of(sub.getLongOr("location", 0)), recipe));
        }
        // A missing order or job id defaults to 0 (not the -1 used by `simple`), and a negative
        // amount is clamped to 0.
        return new WorkJob(type, tag.getIntOr("order", 0), tag.getIntOr("job", 0),
                Math.max(0, tag.getLongOr("amount", 0)), fetch, batch, tag.getBooleanOr("carried", false));
    }

    /** A job handed to a worker, with its last heartbeat and what it still has to deliver. */
    public static final class Lease {
        public final WorkJob job;
        public UUID worker;
        public long lastBeat;
        /** The amount still to be delivered; starts at the job's amount. */
        public long remainingDelivery;

        /**
         * `worker` and `lastBeat` are public and mutable, so a lease can be reassigned or
         * refreshed in place, while `job` stays fixed.
         */
        Lease(WorkJob job, UUID worker, long lastBeat) {
            this.job = job;
            this.worker = worker;
            this.lastBeat = lastBeat;
            this.remainingDelivery = job.amount();
        }
    }
}
