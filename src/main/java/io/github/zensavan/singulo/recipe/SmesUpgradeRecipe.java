/*
 * A shaped crafting recipe that turns exactly one SMES cell in the grid into a single SMES module,
 * carrying over the cell's stored energy and charge. Matching, placement and display go to the
 * wrapped ShapedRecipe, while assemble post-processes that recipe's output. The codecs build
 * instances from a ShapedRecipe and unwrap them with shapedRecipe(), so the data and network
 * format is that of a plain shaped recipe.
 */
package io.github.zensavan.singulo.recipe;

import com.mojang.serialization.MapCodec;

import io.github.zensavan.singulo.machine.SmesCellBlockEntity;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;
import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.registry.SinguloRecipes;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.NormalCraftingRecipe;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.level.Level;

/** SMES セルから {@code singulo:smes_module} を作る形状レシピ。
 *
 * <p>判定と形状は包んだ {@link ShapedRecipe} に任せ、セルの {@code energy}
 * （上限でクリップ）と {@code charge} をモジュールへ引き継ぐ。 */
public final class SmesUpgradeRecipe extends NormalCraftingRecipe {

    /**
     * The wrapped shaped recipe, which is this recipe's only state and what the codecs read and
     * write.
     */
    private final ShapedRecipe delegate;

    /**
     * The notification flag, book category and group are copied from the wrapped recipe.
     */
    private SmesUpgradeRecipe(final ShapedRecipe delegate) {
        super(new Recipe.CommonInfo(delegate.showNotification()),
                new CraftingRecipe.CraftingBookInfo(delegate.category(), delegate.group()));
        this.delegate = delegate;
    }

    /**
     * Because matches delegates without counting cells, a grid that fits the shape can still
     * produce EMPTY here.
     */
    @Override
    public ItemStack assemble(final CraftingInput input) {
        final ItemStack result = this.delegate.assemble(input);
        // Anything other than exactly one SMES module from the wrapped recipe yields EMPTY, so the
        // data copy below only ever targets a single module item.
        if (!result.is(SinguloBlocks.SMES_MODULE.get().asItem()) || result.getCount() != 1) {
            return ItemStack.EMPTY;
        }
        // グリッド上のセルがちょうど 1 つでなければ作らない
        ItemStack cell = ItemStack.EMPTY;
        // A second cell makes the result EMPTY, and so does finding no cell at all.
        for (final ItemStack stack : input.items()) {
            if (stack.is(SinguloBlocks.SMES_CELL.get().asItem())) {
                if (!cell.isEmpty()) {
                    return ItemStack.EMPTY;
                }
                cell = stack;
            }
        }
        if (cell.isEmpty()) {
            return ItemStack.EMPTY;
        }
        // A cell without block entity data yields the module exactly as the wrapped recipe built
        // it.
        final TypedEntityData<?> cellData = cell.get(DataComponents.BLOCK_ENTITY_DATA);
        if (cellData != null) {
            final CompoundTag tag = cellData.copyTagWithoutId();
            final CompoundTag moduleData = new CompoundTag();
            // Missing energy reads as 0. The value is clamped to 0..MODULE_CAPACITY, so a negative
            // value becomes 0 and anything above module capacity is cut to it.
            moduleData.putInt("energy", Math.clamp(tag.getIntOr("energy", 0), 0, SmesCellBlockEntity.Module.MODULE_CAPACITY));
            // 電荷があれば引き継ぎ、スタック不可にする
            if (tag.contains("charge")) {
                // A charge entry that is not a compound is copied as an empty compound.
                moduleData.put("charge", tag.getCompoundOrEmpty("charge"));
                result.set(DataComponents.MAX_STACK_SIZE, 1);
            }
            // モジュールのブロックエンティティデータとして付け直す（他のキーは捨てる）
            result.set(DataComponents.BLOCK_ENTITY_DATA,
                    TypedEntityData.of(SinguloBlockEntities.SMES_MODULE.get(),
                            moduleData));
        }
        return result;
    }

    @Override
    public RecipeSerializer<SmesUpgradeRecipe> getSerializer() {
        return SinguloRecipes.SMES_UPGRADE.get();
    }

    /** 包んでいる形状レシピ。 */
    public ShapedRecipe shapedRecipe() {
        return this.delegate;
    }

    @Override
    public boolean matches(final CraftingInput input, final Level level) {
        return this.delegate.matches(input, level);
    }

    @Override
    protected PlacementInfo createPlacementInfo() {
        return this.delegate.placementInfo();
    }

    @Override
    public List<RecipeDisplay> display() {
        return this.delegate.display();
    }

    /** 形状レシピと同じ JSON／ネットワーク形式を流用する。 */
    public static final MapCodec<SmesUpgradeRecipe> CODEC =
            ShapedRecipe.MAP_CODEC.xmap(SmesUpgradeRecipe::new, SmesUpgradeRecipe::shapedRecipe);
    /**
     * The network form reuses the shaped recipe's stream codec, mapped both ways in the same
     * manner as CODEC.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SmesUpgradeRecipe> STREAM_CODEC =
            ShapedRecipe.STREAM_CODEC.map(SmesUpgradeRecipe::new, SmesUpgradeRecipe::shapedRecipe);
    /**
     * This serializer is built from both codecs, but getSerializer returns the registered
     * SMES_UPGRADE entry rather than this constant.
     */
    public static final RecipeSerializer<SmesUpgradeRecipe> SERIALIZER =
            new RecipeSerializer<>(CODEC, STREAM_CODEC);
}
