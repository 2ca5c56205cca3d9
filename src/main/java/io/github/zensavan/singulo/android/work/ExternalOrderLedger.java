/*
 * Records one external order: the request and actor ids, the order number, a count-1 target, the
 * requested count, a normalised worker list, an optional destination and material source, and the
 * mutable state, delivered amount and reason. The matches overloads check whether a new request
 * equals the stored one, and receipt() reports its progress. save and load round-trip the record
 * through NBT. load returns null for an entry it cannot rebuild and repairs bad state and
 * delivered values.
 */
package io.github.zensavan.singulo.android.work;

import io.github.zensavan.singulo.api.android.AndroidOrders;
import io.github.zensavan.singulo.compat.NbtCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

final class ExternalOrderLedger {
	final UUID request;
	final UUID actor;
	final int order;
	final ItemStack target;
	final long count;
	final List<UUID> workers;
	final @Nullable BlockPos destination;
	@Nullable BlockPos materialSource;
	AndroidOrders.State state = AndroidOrders.State.RUNNING;
	long delivered;
	@Nullable String reason;

	ExternalOrderLedger(UUID request, UUID actor, int order, ItemStack target, long count,
	                    List<UUID> workers, @Nullable BlockPos destination) {
		this.request = request;
		this.actor = actor;
		this.order = order;
		// The target is kept at count 1 so it only identifies the item; the amount lives in count.
		this.target = target.copyWithCount(1);
		this.count = count;
		// Workers are deduplicated and sorted, so [b, a, a] is stored as [a, b], and matches does
		// the same to its argument.
		this.workers = workers.stream().distinct().sorted().toList();
		// The destination is copied with immutable() so that a mutable position passed in cannot
		// change the ledger later.
		this.destination = destination == null ? null : destination.immutable();
	}

	boolean matches(ItemStack target, long count, List<UUID> workers,
	                @Nullable BlockPos destination) {
		// Two null destinations count as equal through Objects.equals.
		return this.count == count && ItemStack.isSameItemSameComponents(this.target, target)
			&& this.workers.equals(workers.stream().distinct().sorted().toList())
			&& Objects.equals(this.destination, destination);
	}

	boolean matches(ItemStack target, long count, List<UUID> workers,
	                @Nullable BlockPos destination, @Nullable BlockPos materialSource) {
		// This overload also requires the same material source, with null matching only null.
		return matches(target, count, workers, destination)
			&& Objects.equals(this.materialSource, materialSource);
	}

	AndroidOrders.Receipt receipt() {
		return new AndroidOrders.Receipt(request, state, order, count, delivered, reason);
	}

	CompoundTag save(HolderLookup.Provider provider) {
		CompoundTag tag = new CompoundTag();
		tag.store("request", UUIDUtil.CODEC, request);
		tag.store("actor", UUIDUtil.CODEC, actor);
		tag.putInt("order", order);
		tag.put("target", NbtCompat.save(target, provider));
		tag.putLong("count", count);
		tag.putString("state", state.name());
		tag.putLong("delivered", delivered);
		// Null fields are left out of the tag, and load reads an absent key as null.
		if (reason != null) tag.putString("reason", reason);
		if (destination != null) tag.put("destination", NbtCompat.writeBlockPos(destination));
		if (materialSource != null) tag.put("material_source", NbtCompat.writeBlockPos(materialSource));
		ListTag saved = new ListTag();
		for (UUID worker : workers) saved.add(NbtCompat.createUUID(worker));
		tag.put("workers", saved);
		return tag;
	}

	static @Nullable ExternalOrderLedger load(CompoundTag tag, HolderLookup.Provider provider) {
		// A material_source key that is present but unreadable rejects the whole entry rather than
		// just dropping that field.
		if (tag.contains("material_source")
			&& NbtCompat.readBlockPos(tag, "material_source").isEmpty()) return null;
		if (tag.read("request", UUIDUtil.CODEC).isEmpty()
			|| tag.read("actor", UUIDUtil.CODEC).isEmpty()
			|| tag.getIntOr("order", 0) < 1) return null;
		ItemStack target = NbtCompat.parseOptional(
			provider, tag.getCompoundOrEmpty("target"));
		long count = tag.getLongOr("count", 0);
		// A count outside 1..MAX_COUNT, or an empty or unparsable target, gives null.
		if (target.isEmpty() || count < 1 || count > WorkConsoleBlockEntity.MAX_COUNT) return null;
		List<UUID> workers = new ArrayList<>();
		for (Tag saved : tag.getListOrEmpty("workers")) {
			try {
				workers.add(NbtCompat.loadUUID(saved));
			} catch (IllegalArgumentException ignored) {
				// A single worker id that cannot be read rejects the whole entry.
				return null;
			}
		}
		ExternalOrderLedger order = new ExternalOrderLedger(
			tag.read("request", UUIDUtil.CODEC).orElseThrow(),
			tag.read("actor", UUIDUtil.CODEC).orElseThrow(),
			tag.getIntOr("order", 0), target, count, workers,
			NbtCompat.readBlockPos(tag, "destination").orElse(null));
		order.materialSource = NbtCompat.readBlockPos(tag, "material_source").orElse(null);
		try {
			// A missing or unknown state name becomes FAILED with reason invalid_saved_state.
			order.state = AndroidOrders.State.valueOf(tag.getStringOr("state", ""));
		} catch (IllegalArgumentException ignored) {
			order.state = AndroidOrders.State.FAILED;
			order.reason = "invalid_saved_state";
		}
		// A saved state other than RUNNING must be a terminal one.
		if (order.state != AndroidOrders.State.RUNNING && !order.receipt().terminal()) {
			// receipt() is used here only to ask terminal() about the loaded state.
			order.state = AndroidOrders.State.FAILED;
			order.reason = "invalid_saved_state";
		}
		// Delivered is clamped to 0..count: with a count of 10, a saved 15 becomes 10 and a saved
		// -3 becomes 0.
		order.delivered = Math.max(0, Math.min(count, tag.getLongOr("delivered", 0)));
		// The saved reason is used only when state repair has not already set one, so
		// invalid_saved_state takes precedence.
		if (order.reason == null && tag.contains("reason")) {
			order.reason = tag.getStringOr("reason", "");
		}
		return order;
	}
}
