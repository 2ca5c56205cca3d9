/*
 * Exposes a Mekanism QIO dashboard as an IItemHandler, but only when it is asked from the side the
 * block faces and its effective security mode is public. Handlers are shared per frequency through
 * a weak map, and each carries a number from FrequencyIds, saved data in the overworld's storage
 * that numbers frequency keys built from security mode, owner and name. A handler shows one slot
 * per stored item type plus a trailing empty slot, rebuilds that list at most once per game tick,
 * and patches the cached counts after real inserts and extracts. id lets callers tell which
 * frequency a handler serves.
 */
package io.github.zensavan.singulo.compat.mekanism;

import io.github.zensavan.singulo.android.work.QioStores;
import io.github.zensavan.singulo.compat.LegacySavedDataTypes;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import mekanism.api.Action;
import mekanism.api.inventory.qio.IQIOComponent;
import mekanism.api.inventory.qio.IQIOFrequency;
import mekanism.api.security.IBlockSecurityUtils;
import mekanism.api.security.ISecurityObject;
import mekanism.api.security.ISecurityUtils;
import mekanism.api.security.SecurityMode;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.neoforge.items.IItemHandler;

public final class MekanismQio implements QioStores.Access {

    private static final Identifier DASHBOARD =
            Identifier.fromNamespaceAndPath("mekanism", "qio_dashboard");
    /**
     * Weak keys let an entry go once its frequency is no longer referenced elsewhere, and weak
     * values let an unused Handler be collected; handler() replaces any cleared reference.
     */
    private static final Map<IQIOFrequency, WeakReference<Handler>> HANDLERS = new WeakHashMap<>();

    /**
     * Ids are 1-based positions in insertion order. save writes only the keys, and load rebuilds
     * the numbers from list position, so the saved order must match assignment order: a list [A,
     * B] reloads as A=1, B=2. The LinkedHashMap keeps that order.
     */
    static final class FrequencyIds extends SavedData {
        private static final SavedDataType<FrequencyIds> TYPE = LegacySavedDataTypes.create(
                "singulo_android_qio_frequencies", FrequencyIds::new, FrequencyIds::load, FrequencyIds::save);
        private final Map<String, Integer> ids = new LinkedHashMap<>();

        /**
         * Inside computeIfAbsent the map size is read before the new key is added, so the first
         * key gets 1 and the second gets 2; setDirty makes sure the new mapping is saved.
         */
        int id(IQIOFrequency frequency) {
            String key = frequency.getSecurity().name()
                    + ":" + frequency.getOwner()
                    + ":" + frequency.getName();
            return ids.computeIfAbsent(key, ignored -> {
                setDirty();
                return ids.size() + 1;
            });
        }

        CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
            ListTag values = new ListTag();
            ids.keySet().forEach(key -> values.add(StringTag.valueOf(key)));
            tag.put("frequencies", values);
            return tag;
        }

        static FrequencyIds load(CompoundTag tag, HolderLookup.Provider lookup) {
            FrequencyIds result = new FrequencyIds();
            ListTag values = tag.getListOrEmpty("frequencies");
            for (int i = 0; i < values.size(); i++) {
                result.ids.put(values.getStringOr(i, ""), i + 1);
            }
            return result;
        }
    }

    @Override
    public int id(IItemHandler handler) {
        // Handlers not created by this class report 0.
        return handler instanceof Handler qio ? qio.id : 0;
    }

    @Override
    public @Nullable IItemHandler dashboard(Level level, BlockPos pos, Direction side) {
        BlockState state = level.getBlockState(pos);
        if (!DASHBOARD.equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()))) return null;

        Direction facing = facing(state);
        if (facing != side) return null;

        if (!(level.getBlockEntity(pos) instanceof IQIOComponent component)) return null;

        if (!publicAccess(level, pos)) return null;

        IQIOFrequency frequency = component.getQIOFrequency();

        return frequency == null ? null : handler(level, frequency);
    }

    /**
     * A block without a security capability is treated as not public.
     */
    static boolean publicAccess(Level level, BlockPos pos) {
        ISecurityObject security =
                IBlockSecurityUtils.INSTANCE.securityCapability(level, pos);
        return security != null
                && ISecurityUtils.INSTANCE.getEffectiveSecurityMode(
                security, level.isClientSide()) == SecurityMode.PUBLIC;
    }

    /**
     * Synchronized because the shared map is read and written here. WeakHashMap matches keys with
     * equals, so a cached handler may belong to a different but equal frequency instance; the
     * identity check then builds a new one. level is updated on every call, so types() reads the
     * game time of the latest caller's level.
     */
    static synchronized IItemHandler handler(Level level, IQIOFrequency frequency) {
        WeakReference<Handler> cached = HANDLERS.get(frequency);
        Handler value = cached == null ? null : cached.get();

        if (value == null || value.frequency != frequency) {
            value = new Handler(level, frequency);
            HANDLERS.put(frequency, new WeakReference<>(value));
        }

        value.level = level;

        return value;
    }

    /**
     * Returns the first enum property named "facing" whose values are Direction, or null if the
     * block has none.
     */
    private static @Nullable Direction facing(BlockState state) {
        for (Property<?> property : state.getProperties()) {
            if (property instanceof EnumProperty<?> direction && direction.getValueClass() == Direction.class
                    && "facing".equals(direction.getName())) {
                return (Direction) state.getValue(direction);
            }
        }
        return null;
    }

    private static final class Handler implements IItemHandler {

        private final int id;
        private Level level;
        private final IQIOFrequency frequency;
        /**
         * Snapshot of the stored item types, one stack per type, reused within a game tick.
         */
        private List<ItemStack> types;
        private long builtAt = Long.MIN_VALUE;

        Handler(Level level, IQIOFrequency frequency) {
            this.level = level;
            this.frequency = frequency;
            // On a server the number comes from overworld saved data, so every dimension shares
            // one numbering that survives restarts; otherwise the identity hash is used, which is
            // not persisted.
            this.id = level instanceof ServerLevel server
                    ? server.getServer().overworld().getDataStorage()
                    .computeIfAbsent(FrequencyIds.TYPE)
                    .id(frequency)
                    : System.identityHashCode(frequency);
        }

        /**
         * Rebuilds only when the game time changes. Stored counts above Integer.MAX_VALUE are
         * clamped, so 3,000,000,000 stored shows as 2147483647.
         */
        private List<ItemStack> types() {
            long time = level.getGameTime();
            if (types != null && builtAt == time) return types;

            List<ItemStack> built = new ArrayList<>();
            frequency.forAllStored((stack, count) -> {
                if (!stack.isEmpty() && count > 0) {
                    built.add(stack.copyWithCount((int) Math.min(Integer.MAX_VALUE, count)));
                }
            });
            types = built;
            builtAt = time;

            return built;
        }

        @Override
        public int getSlots() {
            // The extra slot is past the end of the list, so getStackInSlot returns EMPTY for it
            // and it always appears free for insertion.
            return types().size() + 1;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            List<ItemStack> current = types();
            return slot >= 0 && slot < current.size()
                    ? current.get(slot)
                    : ItemStack.EMPTY;
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // The slot index is ignored and everything goes through massInsert. If nothing is
            // accepted, the original stack is returned. After a real insert, the matching snapshot
            // entry is raised so reads later in the same tick see it, but a new item type only
            // appears after the next rebuild. If 40 of 64 are inserted, a stack of 24 is returned.
            if (stack.isEmpty()) return ItemStack.EMPTY;

            List<ItemStack> current = types();
            long inserted = frequency.massInsert(
                    stack, stack.getCount(), simulate ? Action.SIMULATE : Action.EXECUTE);
            if (inserted <= 0) return stack;

            if (!simulate) {
                for (int i = 0; i < current.size(); i++) {
                    if (ItemStack.isSameItemSameComponents(current.get(i), stack)) {
                        current.set(i, current.get(i).copyWithCount(
                                (int) Math.min(Integer.MAX_VALUE,
                                        current.get(i).getCount() + inserted)));
                        break;
                    }
                }
            }

            return inserted >= stack.getCount()
                    ? ItemStack.EMPTY
                    : stack.copyWithCount((int) (stack.getCount() - inserted));
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            List<ItemStack> current = types();
            if (amount <= 0 || slot < 0 || slot >= current.size()
                    || current.get(slot).isEmpty()) {
                return ItemStack.EMPTY;
            }

            ItemStack selected = current.get(slot);
            long extracted = frequency.massExtract(selected,
                    Math.min(amount, selected.getMaxStackSize()),
                    simulate ? Action.SIMULATE : Action.EXECUTE);
            if (extracted <= 0) return ItemStack.EMPTY;

            if (!simulate) {
                int remaining = (int) Math.max(0, selected.getCount() - extracted);
                current.set(slot, remaining > 0
                        ? selected.copyWithCount(remaining)
                        : ItemStack.EMPTY);
            }

            return selected.copyWithCount((int) extracted);
        }

        @Override
        public int getSlotLimit(int slot) {
            // No per-slot cap is reported; massInsert decides how much is accepted.
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Every item is accepted here; massInsert decides the real outcome.
            return true;
        }
    }
}
