// Stand-in for Minecraft's AbstractFurnaceBlockEntity; the real class ships with the game.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import org.jspecify.annotations.Nullable;

/**
 * A furnace's input, fuel and result slots (0, 1 and 2). Each server tick it burns a fuel item
 * when something can cook, cooks the input by the level's smelting recipe and shows LIT while
 * burning.
 */
public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity implements net.minecraft.world.WorldlyContainer {
    public static final int SLOT_INPUT = 0;
    public static final int SLOT_FUEL = 1;
    public static final int SLOT_RESULT = 2;
    /** Fuel ticks left, the current item's cooking progress and its total; read by the mod through an access transformer. */
    public int litTimeRemaining;
    public int cookingTimer;
    public int cookingTotalTime;

    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state, 3);
    }

    /** How long one item of the stack burns, in ticks; 0 for what is no fuel. */
    public static int burnDuration(ItemStack fuel) {
        if (fuel.is(Items.COAL) || fuel.is(Items.CHARCOAL)) return 1600;
        if (fuel.is(Items.LAVA_BUCKET)) return 20000;
        if (fuel.is(Items.STICK)) return 100;
        if (fuel.is(net.minecraft.tags.ItemTags.PLANKS) || fuel.is(Items.OAK_LOG)) return 300;
        return 0;
    }

    private @Nullable SmeltingRecipe recipeFor(Level level, ItemStack input) {
        if (input.isEmpty() || level.getServer() == null) return null;
        SingleRecipeInput single = new SingleRecipeInput(input);
        for (var holder : level.getServer().getRecipeManager().getRecipes()) {
            if (holder.value() instanceof SmeltingRecipe smelting && smelting.matches(single, level)) return smelting;
        }
        return null;
    }

    /** One tick of a furnace on the server. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, AbstractFurnaceBlockEntity furnace) {
        boolean wasLit = furnace.litTimeRemaining > 0;
        if (wasLit) furnace.litTimeRemaining--;
        ItemStack input = furnace.getItem(SLOT_INPUT);
        SmeltingRecipe recipe = furnace.recipeFor(level, input);
        ItemStack product = recipe == null ? ItemStack.EMPTY : recipe.assemble(new SingleRecipeInput(input));
        ItemStack result = furnace.getItem(SLOT_RESULT);
        boolean canCook = !product.isEmpty() && (result.isEmpty()
                || ItemStack.isSameItemSameComponents(result, product)
                && result.getCount() + product.getCount() <= result.getMaxStackSize());
        if (furnace.litTimeRemaining <= 0 && canCook) {
            ItemStack fuel = furnace.getItem(SLOT_FUEL);
            int burn = burnDuration(fuel);
            if (burn > 0) {
                furnace.litTimeRemaining = burn;
                var remainder = fuel.getItem().getCraftingRemainder(fuel);
                fuel.shrink(1);
                if (fuel.isEmpty() && remainder != null) furnace.setItem(SLOT_FUEL, remainder.create());
            }
        }
        if (furnace.litTimeRemaining > 0 && canCook) {
            furnace.cookingTotalTime = recipe.cookingTime();
            if (++furnace.cookingTimer >= furnace.cookingTotalTime) {
                furnace.cookingTimer = 0;
                if (result.isEmpty()) furnace.setItem(SLOT_RESULT, product);
                else result.grow(product.getCount());
                input.shrink(1);
            }
        } else {
            furnace.cookingTimer = 0;
        }
        boolean lit = furnace.litTimeRemaining > 0;
        if (wasLit != lit) {
            level.setBlock(pos, state.setValue(AbstractFurnaceBlock.LIT, lit), Block.UPDATE_ALL);
        }
        if (wasLit || lit) furnace.setChanged();
    }

    /** The result slot takes nothing in; the fuel slot takes only fuel (or an empty bucket). */
    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        if (slot == SLOT_RESULT) return false;
        if (slot == SLOT_FUEL) return burnDuration(stack) > 0 || stack.is(Items.BUCKET) && getItem(SLOT_FUEL).isEmpty();
        return true;
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction side) {
        return canPlaceItem(slot, stack);
    }

    /** From below only the result and a spent bucket come out. */
    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        return side != Direction.DOWN || slot != SLOT_FUEL || stack.is(Items.BUCKET);
    }

    /** The slots a hopper on this face reaches: the input from above, result and fuel from below, fuel from the sides. */
    @Override
    public int[] getSlotsForFace(net.minecraft.core.Direction side) {
        return switch (side) {
            case UP -> new int[] {SLOT_INPUT};
            case DOWN -> new int[] {SLOT_RESULT, SLOT_FUEL};
            default -> new int[] {SLOT_FUEL};
        };
    }
}
