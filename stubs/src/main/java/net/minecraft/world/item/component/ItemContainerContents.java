// Stand-in for Minecraft's ItemContainerContents component; the real class ships with the game.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;

import com.mojang.serialization.Codec;

import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/** Slot contents stored on an item; immutable, holding copies. */
public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());
    public static final Codec<ItemContainerContents> CODEC = SlotCodec.CODEC;
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemContainerContents> STREAM_CODEC =
            ItemStack.OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list())
                    .map(ItemContainerContents::fromItems, contents -> contents.items);

    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) {
        this.items = items;
    }

    /** Copies the given slots, dropping trailing empty ones. */
    public static ItemContainerContents fromItems(List<ItemStack> stacks) {
        int last = stacks.size() - 1;
        while (last >= 0 && stacks.get(last).isEmpty()) last--;
        if (last < 0) return EMPTY;
        List<ItemStack> copies = new ArrayList<>(last + 1);
        for (int i = 0; i <= last; i++) copies.add(stacks.get(i).copy());
        return new ItemContainerContents(List.copyOf(copies));
    }

    /** Copies the stored stacks into the list, slot by slot; the rest are set empty. */
    public void copyInto(NonNullList<ItemStack> out) {
        for (int i = 0; i < out.size(); i++) out.set(i, i < items.size() ? items.get(i).copy() : ItemStack.EMPTY);
    }

    /** A copy of the first non-empty stack, or the empty stack. */
    public ItemStack copyOne() {
        for (ItemStack stack : items) if (!stack.isEmpty()) return stack.copy();
        return ItemStack.EMPTY;
    }

    public Iterable<ItemStack> nonEmptyItems() {
        return items.stream().filter(stack -> !stack.isEmpty()).toList();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ItemContainerContents contents) || contents.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) if (!ItemStack.matches(items.get(i), contents.items.get(i))) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int hash = items.size();
        for (ItemStack stack : items) hash = hash * 31 + stack.getItem().hashCode() * 7 + stack.getCount();
        return hash;
    }

    /** The stored stacks, as printed where a player reads an item's components. */
    @Override
    public String toString() {
        return items.toString();
    }

    /** Slots stored as {slot, item} pairs, skipping empty slots. */
    private static final class SlotCodec {
        private record Slot(int slot, ItemStack item) {
        }

        /**
         * This stub checks no slot range and no list size, unlike the game's codec, which accepts
         * only slots 0 to 255 and at most 256 entries; fromSlots silently drops a negative slot
         * instead of failing, and STREAM_CODEC has no length limit either.
         */
        static final Codec<ItemContainerContents> CODEC = com.mojang.serialization.codecs.RecordCodecBuilder.<Slot>create(
                instance -> instance.group(
                        Codec.INT.fieldOf("slot").forGetter(Slot::slot),
                        ItemStack.CODEC.fieldOf("item").forGetter(Slot::item))
                        .apply(instance, Slot::new))
                .listOf()
                .xmap(SlotCodec::fromSlots, SlotCodec::toSlots);

        private static ItemContainerContents fromSlots(List<Slot> slots) {
            int size = 0;
            for (Slot slot : slots) size = Math.max(size, slot.slot() + 1);
            List<ItemStack> stacks = new ArrayList<>();
            for (int i = 0; i < size; i++) stacks.add(ItemStack.EMPTY);
            for (Slot slot : slots) if (slot.slot() >= 0) stacks.set(slot.slot(), slot.item());
            return fromItems(stacks);
        }

        private static List<Slot> toSlots(ItemContainerContents contents) {
            List<Slot> out = new ArrayList<>();
            for (int i = 0; i < contents.items.size(); i++) {
                if (!contents.items.get(i).isEmpty()) out.add(new Slot(i, contents.items.get(i)));
            }
            return out;
        }
    }
}
