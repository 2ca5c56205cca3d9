/*
 * Game tests run in the empty template to check blueprint crafting and lab block placement. The
 * crafting test builds 3x3 inputs with grid and asks the level's recipe lookup which recipe
 * matches. It checks the output item, that the blueprint comes back among the remaining items, and
 * that a shifted layout or a grid without the blueprint gives no paper stack. The placement test
 * puts each lab block down through a mock player's BlockItem.place, as a real click would, then
 * reads the powered property. A failed assertion throws, so succeed is reached only when every
 * check passes.
 */
package io.github.zensavan.singulo.test;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.registry.SinguloItems;
import io.github.zensavan.singulo.ruin.lab.LabPoweredBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * GameTest: 設計図レシピと、配置したライトの初期状態。
 */
@PrefixGameTestTemplate(false)
@GameTestHolder("singulo")
public final class BlueprintRecipeGameTests {

    /**
     * Template name used by every test here; because the class turns template prefixing off, it is
     * used as written instead of being joined to the class name.
     */
    private static final String EMPTY = "empty";

    private BlueprintRecipeGameTests() {
    }

    private static ItemStack item(final String path) {
        // Resolves an item of this mod by its registry path, such as "steel_plate", through
        // Singulo.id.
        return new ItemStack(BuiltInRegistries.ITEM.getValue(Singulo.id(path)));
    }

    /** 3x3のクラフトグリッドを作る(足りない位置は空)。 */
    private static CraftingInput grid(final ItemStack... stacks) {
        // Copied into a mutable list because List.of cannot grow. Stacks fill row by row from the
        // top left, so passing three stacks fills only the top row and the other six slots are
        // padded with EMPTY.
        List<ItemStack> slots = new ArrayList<>(List.of(stacks));
        while (slots.size() < 9) {
            slots.add(ItemStack.EMPTY);
        }
        return CraftingInput.of(3, 3, slots);
    }

    /** 研究室家具の設計図で書類の山が作れ、クラフトしても設計図は消えない(クラフト後に残すcatalyst)。 */
    @GameTest(template = EMPTY)
    public static void blueprintStaysAfterCrafting(final GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ItemStack bp = new ItemStack(SinguloItems.BLUEPRINT_LAB_FURNITURE.get());
        ItemStack paper = new ItemStack(Items.PAPER);
        ItemStack none = ItemStack.EMPTY;

        // 設計図 + 紙で書類の山。
        CraftingInput input = grid(paper, paper, none,
                bp, paper, none,
                paper, none, none);
        Optional<RecipeHolder<CraftingRecipe>> recipe =
                level.recipeAccess().getRecipeFor(RecipeType.CRAFTING, input, level);
        helper.assertTrue(recipe.isPresent(), "設計図と紙で書類の山が作れない");
        helper.assertTrue(recipe.get().value().assemble(input)
                        .is(SinguloBlocks.PAPER_STACK.get().asItem()),
                "書類の山ができない");

        // 設計図は残る: 残り素材リストに設計図が入っている。
        NonNullList<ItemStack> rest = recipe.get().value().getRemainingItems(input);
        // The remaining-items list has one entry per slot, so this passes if any slot still holds
        // the blueprint after crafting.
        helper.assertTrue(rest.stream().anyMatch(s -> s.is(SinguloItems.BLUEPRINT_LAB_FURNITURE.get())),
                "設計図が残らない");

        // 並べ方が違うとレシピは成立しない。
        CraftingInput wrong = grid(bp, paper, paper,
                paper, paper, none,
                none, none, none);
        // Another recipe may still match this layout. The check fails only if the matched recipe
        // yields a paper stack, and orElse(true) counts no match as a pass.
        helper.assertTrue(level.recipeAccess().getRecipeFor(RecipeType.CRAFTING, wrong, level)
                        .map(r -> !r.value().assemble(wrong)
                                .is(SinguloBlocks.PAPER_STACK.get().asItem()))
                        .orElse(true),
                "並べ方が違うのに作れてしまう");

        // 設計図なし(紙だけ)では成立しない=設計図でレシピが解禁される。
        CraftingInput without = grid(paper, paper, none,
                none, paper, none,
                paper, none, none);
        // Same rule as the layout check: only a paper stack made from paper alone fails the test.
        helper.assertTrue(level.recipeAccess().getRecipeFor(RecipeType.CRAFTING, without, level)
                        .map(r -> !r.value().assemble(without)
                                .is(SinguloBlocks.PAPER_STACK.get().asItem()))
                        .orElse(true),
                "設計図なしで作れてしまう");

        // 設計図込みでクラフトするとレイリー散乱パネルになる。
        ItemStack glass = new ItemStack(Items.GLASS);
        ItemStack glow = new ItemStack(Items.GLOWSTONE_DUST);
        ItemStack plate = item("steel_plate");
        // Rows are glass, lapis, glass; glowstone, blueprint, glowstone; plate, circuit, plate.
        CraftingInput sky = grid(glass, new ItemStack(Items.LAPIS_LAZULI), glass,
                glow, new ItemStack(SinguloItems.BLUEPRINT_RAYLEIGH.get()), glow,
                plate, item("basic_circuit"), plate);
        Optional<RecipeHolder<CraftingRecipe>> skyRecipe =
                level.recipeAccess().getRecipeFor(RecipeType.CRAFTING, sky, level);
        // The && short-circuits, so get is called only when a recipe was found.
        helper.assertTrue(skyRecipe.isPresent()
                        && skyRecipe.get().value().assemble(sky)
                                .is(SinguloBlocks.RAYLEIGH_PANEL.get().asItem()),
                "設計図からレイリー散乱パネルが作れない");

        helper.succeed();
    }

    /** 研究所のライト類は、設置直後からオンの状態で置かれる。 */
    @GameTest(template = EMPTY)
    public static void placedLabLightsAreOn(final GameTestHelper helper) {
        // BlockPlaceContext needs a player. It is discarded in finally so it is removed even when
        // an assertion throws.
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        try {
            BlockPos floor = new BlockPos(2, 1, 2);
            // 毎回エアに戻してから置く。
            for (Block block : List.of(SinguloBlocks.FACILITY_LIGHT.get(), SinguloBlocks.SERVER_RACK.get())) {
                // Air is replaceable, so the placement context targets the clicked position itself
                // rather than the block above it. The reset also clears the block left by the
                // previous pass.
                helper.setBlock(floor, Blocks.AIR);
                var stack = new ItemStack(block.asItem());
                // UseOnContext takes the item from the player's hand, so the stack must be held
                // there before placing.
                player.setItemInHand(InteractionHand.MAIN_HAND, stack);
                // The helper works in template-relative coordinates, but the hit result needs
                // world coordinates.
                BlockPos abs = helper.absolutePos(floor);
                ((BlockItem) stack.getItem()).place(new BlockPlaceContext(new UseOnContext(player,
                        InteractionHand.MAIN_HAND,
                        new BlockHitResult(Vec3.atCenterOf(abs), Direction.UP, abs, false))));
                // Read back through the relative position, right after placement and before any
                // tick.
                helper.assertTrue(helper.getBlockState(floor).getValue(LabPoweredBlock.POWERED),
                        block + " が消えた状態で置かれた");
            }
        } finally {
            player.discard();
        }
        helper.succeed();
    }
}
