// Stand-in for NeoForge's ItemResource; the real class ships with NeoForge.
package net.neoforged.neoforge.transfer.item;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.resource.Resource;

import org.jspecify.annotations.Nullable;

/** An item with its data components, without a count. */
public final class ItemResource implements Resource {
    public static final ItemResource EMPTY = new ItemResource(ItemStack.EMPTY);

    private final ItemStack template;

    private ItemResource(ItemStack template) {
        this.template = template;
    }

    public static ItemResource of(ItemStack stack) {
        return stack.isEmpty() ? EMPTY : new ItemResource(stack.copyWithCount(1));
    }

    /** The resource of a plain item, without components. */
    public static ItemResource of(net.minecraft.world.level.ItemLike item) {
        return of(new ItemStack(item));
    }

    @Override
    public boolean isEmpty() {
        return template.isEmpty();
    }

    public Item getItem() {
        return template.getItem();
    }

    public int getMaxStackSize() {
        return template.getMaxStackSize();
    }

    public ItemStack toStack() {
        return toStack(1);
    }

    public ItemStack toStack(int count) {
        return isEmpty() || count <= 0 ? ItemStack.EMPTY : template.copyWithCount(count);
    }

    public boolean matches(ItemStack stack) {
        return isEmpty() ? stack.isEmpty() : ItemStack.isSameItemSameComponents(template, stack);
    }

    public <T> @Nullable T get(DataComponentType<? extends T> type) {
        return template.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        return template.getOrDefault(type, fallback);
    }

    /** A copy of this resource with the component set. */
    public <T> ItemResource with(DataComponentType<T> type, @Nullable T value) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = template.copy();
        copy.set(type, value);
        return new ItemResource(copy);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemResource that
                && (isEmpty() ? that.isEmpty() : !that.isEmpty() && ItemStack.isSameItemSameComponents(template, that.template));
    }

    @Override
    public int hashCode() {
        return isEmpty() ? 0 : getItem().hashCode();
    }

    @Override
    public String toString() {
        return isEmpty() ? "ItemResource[empty]" : "ItemResource[" + template + "]";
    }
}
