/*
 * Turns the item handlers found at work points into a list of Sources, so that a container reached
 * from several faces is not counted twice. sources gathers faces under their storage key, in the
 * order keys are first met while walking the points. A key with one face passes straight through;
 * keys with several faces go to collectFaces. collectFaces gives each slot identity to the face
 * that sees the most items in it, then hands each face a SlotView limited to the slots it won, so
 * the resulting handlers never share a slot.
 */
package io.github.zensavan.singulo.android.work;

import io.github.zensavan.singulo.machine.MachineBlockEntity;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.wrapper.SidedInvWrapper;

/** Item sources at work points. Faces sharing one container are split into disjoint slot views. */
final class ItemSupplyStores {
    /**
     * key names the underlying storage that several faces can share; point is the work point the
     * handler was reached from.
     */
    record Source(BlockPos key, BlockPos point, IItemHandler handler) {}

    /**
     * For one slot identity: the face that saw it, that face's slot indices mapping to it, their
     * summed item count, and the console priority of the last stack added.
     */
    private record Slots(Source face, IntArrayList slots, long count, int priority) {}

    static List<Source> sources(WorkConsoleBlockEntity console, List<BlockPos> points) {
        Map<BlockPos, List<Source>> groups = new LinkedHashMap<>();
        for (BlockPos point : points) {
            console.visitItemStoresAt(point, (key, handler) -> groups
                    .computeIfAbsent(key, ignored -> new ArrayList<>())
                    .add(new Source(key, point, handler)));
        }
        List<Source> result = new ArrayList<>();
        for (List<Source> group : groups.values()) {
            // All faces in a group share one key, so the first face stands for the group.
            Source first = group.getFirst();
            // A single face, or a key at the lowest x, passes through unchanged; several faces of one container
            // are partitioned into disjoint slot views.
            if (group.size() == 1 || first.key().getX() <= -0x7fff_ffff) result.add(first);
            else collectFaces(console, group, result);
        }
        return result;
    }

    /** Assigns each occupied slot to one face, then emits one slot view per face that kept any slots. */
    private static void collectFaces(WorkConsoleBlockEntity console, List<Source> sources, List<Source> out) {
        BlockPos physical = sources.getFirst().key();
        Level level = console.getLevel();
        // An unloaded or absent block entity leaves owner null, so every slot of that group falls
        // back to being keyed by item.
        BlockEntity owner = level.isLoaded(physical) ? level.getBlockEntity(physical) : null;
        Map<Object, Slots> unique = new LinkedHashMap<>();
        for (Source source : sources) {
            // side is the direction from the container to the work point; it is null when the
            // point is not adjacent, which turns off the sided-slot mapping.
            Direction side = Arrays.stream(Direction.values()).filter(d -> physical.relative(d).equals(source.point())).findFirst().orElse(null);
            Map<Object, Slots> candidates = new LinkedHashMap<>();
            IItemHandler handler = source.handler();
            for (int index = 0; index < handler.getSlots(); index++) {
                ItemStack stack = handler.getStackInSlot(index);
                // Empty slots are never assigned, so a face whose slots are all empty gets no
                // view.
                if (stack.isEmpty()) continue;
                Object slotKey;
                // Sided containers key by the container's own slot and machines by the raw index.
                // Other stores group slots by item key, so two cobblestone stacks of 10 and 5
                // become one entry of count 15 owned by a single face.
                if (owner instanceof WorldlyContainer container && side != null && ExtractableItems.source(handler) instanceof SidedInvWrapper) {
                    // Sided wrappers map the face-relative slot back to the container's own slot.
                    slotKey = SidedInvWrapper.getSlot(container, index, side);
                } else if (owner instanceof MachineBlockEntity) {
                    slotKey = index;
                } else slotKey = WorkPlanner.Key.of(stack);
                Slots current = candidates.computeIfAbsent(slotKey, ignored -> new Slots(source, new IntArrayList(), 0, 0));
                current.slots().add(index);
                // Records are immutable, so the entry is rebuilt with the running count; the
                // priority comes from the latest stack only.
                current = new Slots(source, current.slots(), current.count() + stack.getCount(), console.priority(source.point(), stack, true));
                candidates.put(slotKey, current);
            }
            // Keep the larger count, then the higher priority; a full tie keeps the earlier face.
            candidates.forEach((slotKey, incoming) -> unique.merge(slotKey, incoming, (old, candidate) ->
                    old.count() > candidate.count() || old.count() == candidate.count() && old.priority() >= candidate.priority() ? old : candidate));
        }

        Map<Source, IntArrayList> bySource = new LinkedHashMap<>();
        // Each face collects every slot list it won; a face that won nothing gets no view.
        for (Slots slots : unique.values()) bySource.computeIfAbsent(slots.face(), ignored -> new IntArrayList()).addAll(slots.slots());
        bySource.forEach((face, list) -> {
            int[] slots = list.toIntArray();
            // Sorting keeps the view's slot order the same as the wrapped handler's own order.
            Arrays.sort(slots);
            out.add(new Source(physical, face.point(), new SlotView(face.handler(), slots)));
        });
    }

    /** Positional view over a subset of one IItemHandler's slots. */
    private record SlotView(IItemHandler storage, int[] slots) implements IItemHandler {
        /**
         * View slot i forwards to slots[i] of the wrapped handler; an index outside the view
         * throws ArrayIndexOutOfBoundsException.
         */
        @Override public int getSlots() { return slots.length; }
        @Override public ItemStack getStackInSlot(int slot) { return storage.getStackInSlot(slots[slot]); }
        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) { return storage.extractItem(slots[slot], amount, simulate); }
        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) { return storage.insertItem(slots[slot], stack, simulate); }
        @Override public int getSlotLimit(int slot) { return storage.getSlotLimit(slots[slot]); }
        @Override public boolean isItemValid(int slot, ItemStack stack) { return storage.isItemValid(slots[slot], stack); }
    }
}
