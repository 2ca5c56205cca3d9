// Stand-in for Minecraft's CraftingMenu; the real class ships with the game.
package net.minecraft.world.inventory;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Blocks;
import org.jspecify.annotations.Nullable;

/**
 * A crafting table's menu: the result slot 0, the 3x3 grid in slots 1-9, then the player's
 * inventory. The server's recipe manager finds the crafting recipe that the grid matches;
 * taking the result uses up one of each ingredient and leaves the recipe's remainders.
 */
public class CraftingMenu extends AbstractContainerMenu {
    /** The crafting menu's type, registered as the game's {@code crafting}. */
    private static final MenuType<CraftingMenu> CRAFTING = Registry.register(BuiltInRegistries.MENU, "crafting",
            new MenuType<>((id, inventory) -> new CraftingMenu(id, inventory, null)));

    private final Player player;
    private final @Nullable BlockPos table;
    private final SimpleContainer grid = new SimpleContainer(9) {
        @Override
        public void setChanged() {
            super.setChanged();
            slotsChanged();
        }
    };
    private final SimpleContainer result = new SimpleContainer(1);

    public CraftingMenu(int containerId, Inventory inventory, @Nullable BlockPos table) {
        super(CRAFTING, containerId);
        this.player = inventory.player;
        this.table = table;
        addSlot(new Slot(result, 0, 124, 35) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            @Override
            public void onTake(Player taker, ItemStack stack) {
                craft();
            }
        });
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) addSlot(new Slot(grid, col + row * 3, 30 + col * 18, 17 + row * 18));
        }
        addStandardInventorySlots(inventory, 8, 84);
    }

    /** The grid as a crafting input. */
    private CraftingInput input() {
        return CraftingInput.of(3, 3, grid.getItems());
    }

    private Optional<RecipeHolder<CraftingRecipe>> recipe() {
        if (!(player.level() instanceof ServerLevel level)) return Optional.empty();
        return level.recipeAccess().getRecipeFor(RecipeType.CRAFTING, input(), level);
    }

    /** The grid changed: the result slot shows what the matching recipe makes, or nothing. */
    private void slotsChanged() {
        if (!(player.level() instanceof ServerLevel)) return;
        CraftingInput input = input();
        result.setItem(0, recipe().map(holder -> holder.value().assemble(input)).orElse(ItemStack.EMPTY));
    }

    /** The result was taken: one of each ingredient is used up and the recipe's remainders stay. */
    private void craft() {
        Optional<RecipeHolder<CraftingRecipe>> recipe = recipe();
        CraftingInput.Positioned positioned = CraftingInput.ofPositioned(3, 3, grid.getItems());
        CraftingInput input = positioned.input();
        NonNullList<ItemStack> remaining = recipe.isPresent() ? recipe.get().value().getRemainingItems(input) : NonNullList.create();
        for (int y = 0; y < input.height(); y++) {
            for (int x = 0; x < input.width(); x++) {
                int slot = x + positioned.left() + (y + positioned.top()) * 3;
                ItemStack left = x + y * input.width() < remaining.size() ? remaining.get(x + y * input.width()) : ItemStack.EMPTY;
                if (!grid.getItem(slot).isEmpty()) grid.removeItem(slot, 1);
                if (left.isEmpty()) continue;
                ItemStack here = grid.getItem(slot);
                if (here.isEmpty()) grid.setItem(slot, left);
                else if (ItemStack.isSameItemSameComponents(here, left)) here.grow(left.getCount());
                else if (!player.getInventory().add(left)) player.drop(left, false);
            }
        }
        slotsChanged();
    }

    /** The result goes to the inventory (as often as the grid allows), the grid's stacks too; the inventory's move between its two parts. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        boolean moved = index == 0 ? moveItemStackTo(stack, 10, 46, true)
                : index < 10 ? moveItemStackTo(stack, 10, 46, false)
                : index < 37 ? moveItemStackTo(stack, 37, 46, false) : moveItemStackTo(stack, 10, 37, false);
        if (!moved) return ItemStack.EMPTY;
        if (index == 0) {
            slot.onTake(player, original);
            return original;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return original;
    }

    /** Open while the crafting table stands and the player is within reach of it. */
    @Override
    public boolean stillValid(Player player) {
        return table != null && player.level().getBlockState(table).is(Blocks.CRAFTING_TABLE)
                && player.distanceToSqr(table.getX() + 0.5, table.getY() + 0.5, table.getZ() + 0.5) <= 64.0;
    }

    /** On closing, what lies in the grid goes back to the player. */
    @Override
    public void removed(Player player) {
        super.removed(player);
        for (int i = 0; i < grid.getContainerSize(); i++) {
            ItemStack stack = grid.removeItemNoUpdate(i);
            if (!stack.isEmpty()) player.getInventory().placeItemBackInInventory(stack);
        }
    }
}
