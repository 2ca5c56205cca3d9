/*
 * Decides whether a recorded 3x3 crafting pattern may draw its fluid buckets from a tank instead
 * of real buckets. eligible marks the grid slots that hold a plain filled bucket and that the
 * matched recipe returns as one empty bucket, using fluid and emptyBucketIndex. fluidVariant then
 * checks the output, fuel and tools before returning the pattern with those slots switched.
 */
package io.github.zensavan.singulo.android.work;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.fluid.FluidUtil;

import org.jspecify.annotations.Nullable;

/**
 * クラフトのパターンで、流体バケツを使うスロットをタンク由来の流体へ置き換えるための判定。
 *
 * <p>1 バケツ = その流体 1000 mB。
 *
 * <p>置き換えるのはクラフトが「空バケツを 1 つ返す」と確かめられたスロットだけにする。
 * スロットの中身が素の流体バケツでない場合は触れない。
 */
public final class BucketCrafting {

    private BucketCrafting() {}

    /**
     * 流体バケツをタンク由来に置き換えたパターンを返す。対象なし / クラフトとして不成立なら {@code null}。
     */
    public static @org.jspecify.annotations.Nullable RecipeData fluidVariant(ServerLevel level, RecipeData recipe) {
        // buckets is a bit mask over grid slots, not a count, so zero means no slot qualifies.
        int buckets = eligible(level, recipe);
        if (buckets == 0) return null;
        // Outputs that are themselves fluid or chemical samples keep their plain pattern.
        if (recipe.output().isEmpty()
                || FluidSamples.liquid(recipe.output())
                || ChemicalSamples.is(recipe.output())) return null;
        // 燃料や道具を使うパターンは対象にしない
        if (!recipe.fuel().isEmpty() || !recipe.tools().isEmpty()) return null;

        // レシピの出力が記録された出力と一致するときだけ置き換える
        CraftingInput.Positioned verify = CraftingInput.ofPositioned(3, 3, recipe.gridList());
        Optional<RecipeHolder<CraftingRecipe>> matched =
                level.recipeAccess().getRecipeFor(RecipeType.CRAFTING, verify.input(), level);
        if (matched.isEmpty()) return null;
        // The recipe is looked up again from the recorded grid. Its assembled result must equal
        // the stored output in item, count and components, or the pattern is left unchanged.
        if (!ItemStack.matches(matched.get().value().assemble(verify.input()), recipe.output())) return null;
        return recipe.withTankBuckets(buckets);
    }

    /** 素の流体バケツなら、その 1000 mB の流体サンプルを返す（それ以外は EMPTY）。 */
    public static ItemStack fluid(ItemStack stack) {
        // Only bucket items and the milk bucket count, and any component change on the stack rules
        // it out.
        if (!(stack.getItem() instanceof BucketItem) && !stack.is(Items.MILK_BUCKET)) return ItemStack.EMPTY;
        if (!stack.getComponentsPatch().isEmpty()) return ItemStack.EMPTY; // 名前付き・プロパティ付きは触らない
        FluidStack fluid = FluidUtil.getFirstStackContained(stack);
        // Exactly 1000 mB is required, so each marked slot stands for one bucket of tank fluid.
        if (fluid.isEmpty() || fluid.getAmount() != 1000) return ItemStack.EMPTY;
        if (fluid.getFluid().getBucket() != stack.getItem()) return ItemStack.EMPTY; // 流体のバケツが別のアイテムなら除外
        return FluidSamples.of(fluid);
    }

    // ---- 内部 ----

    /** どのスロットを置き換えられるかのビットマスク。0 なら対象なし。 */
    static int eligible(ServerLevel level, RecipeData recipe) {
        // Only patterns in "crafting" mode qualify. For example, a water bucket in the centre slot
        // 4 sets bit 1 << 4 = 16.
        if (!"crafting".equals(recipe.mode())) return 0;
        int fluidSlots = 0;
        for (int i = 0; i < recipe.grid().size(); i++) {
            if (!fluid(recipe.grid().get(i)).isEmpty()) fluidSlots |= 1 << i;
        }
        if (fluidSlots == 0) return 0;
        CraftingInput.Positioned positioned = CraftingInput.ofPositioned(3, 3, recipe.gridList());
        Optional<RecipeHolder<CraftingRecipe>> matched =
                level.recipeAccess().getRecipeFor(RecipeType.CRAFTING, positioned.input(), level);
        if (matched.isEmpty()) return 0;
        // 対象は「クラフトが空バケツを 1 つ返す」ことが確かめられたスロットだけ
        NonNullList<ItemStack> remainder = matched.get().value().getRemainingItems(positioned.input());
        for (int i = 0; i < 9; i++) {
            if ((fluidSlots & (1 << i)) != 0 && emptyBucketIndex(positioned, remainder, i) < 0) {
                fluidSlots &= ~(1 << i);
            }
        }
        return fluidSlots;
    }

    /** グリッドスロットに対応する残りアイテム（空バケツ 1 個）のインデックスを返す。該当しなければ -1。 */
    public static int emptyBucketIndex(CraftingInput.Positioned positioned, List<ItemStack> remainders, int gridSlot) {
        // The 3x3 slot index becomes a column and row, shifted by the trimmed input's left and
        // top, then flattened with the trimmed width. For a 2x2 input at left 1 and top 1, slot 8
        // gives local (1, 1) and index 1 + 1 × 2 = 3, while slot 0 lies outside and gives -1.
        int localX = gridSlot % 3 - positioned.left();
        int localY = gridSlot / 3 - positioned.top();
        int remainderIndex = localX + localY * positioned.input().width();
        if (localX < 0 || localX >= positioned.input().width()
                || localY < 0 || localY >= positioned.input().height()
                || remainderIndex >= remainders.size()) return -1;
        ItemStack remainder = remainders.get(remainderIndex);
        return remainder.is(Items.BUCKET) && remainder.getCount() == 1 && remainder.getComponentsPatch().isEmpty()
                ? remainderIndex : -1;
    }
}
