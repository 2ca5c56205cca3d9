// Stand-in for Minecraft's SlotDisplay; the real interface ships with the game.
package net.minecraft.world.item.crafting.display;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** What a recipe slot shows: an item, a stack, or several in turn. */
public interface SlotDisplay {
    /** The stacks the slot shows. */
    List<ItemStack> resolveForStacks(SlotDisplayContext context);

    /** Shows nothing. */
    record Empty() implements SlotDisplay {
        @Override
        public List<ItemStack> resolveForStacks(SlotDisplayContext context) {
            return List.of();
        }
    }

    /** Shows one item. */
    record ItemSlotDisplay(Holder<Item> item) implements SlotDisplay {
        @Override
        public List<ItemStack> resolveForStacks(SlotDisplayContext context) {
            return List.of(new ItemStack(item));
        }
    }

    /** Shows one stack. */
    record ItemStackSlotDisplay(ItemStack stack) implements SlotDisplay {
        @Override
        public List<ItemStack> resolveForStacks(SlotDisplayContext context) {
            return List.of(stack.copy());
        }
    }

    /** Shows each of several displays in turn. */
    record Composite(List<SlotDisplay> contents) implements SlotDisplay {
        @Override
        public List<ItemStack> resolveForStacks(SlotDisplayContext context) {
            List<ItemStack> out = new ArrayList<>();
            for (SlotDisplay display : contents) out.addAll(display.resolveForStacks(context));
            return out;
        }
    }
}
