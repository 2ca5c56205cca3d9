/*
 * Checks that recipe, procedure, location and area cards store what they are given and show it in
 * their tooltips. The console test fills the console's encoder slots and calls `encode` in both
 * modes. It then reads the cards back through `RecipeData`. The other tests use sneaking
 * right-clicks on blocks to record a location, or two area corners, on a card. Tooltips are read
 * as plain joined text and matched against the translation key followed by its bracketed
 * arguments, as these assertions expect.
 */
package io.github.zensavan.singulo.android.work;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.compat.LegacyItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Recipe, procedure, area and location cards keep what they record and show it in their tooltip. */
class WorkCardsTest {
    /**
     * Collects the tooltip lines the item adds, turns each into its plain string and joins them
     * with newlines, so the assertions can use `startsWith` and `contains`.
     */
    private static String tooltip(ServerLevel level, ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        ((LegacyItem) stack.getItem()).appendHoverText(stack, Item.TooltipContext.of(level), lines, TooltipFlag.NORMAL);
        return String.join("\n", lines.stream().map(Component::getString).toList());
    }

    /** A sneaking right-click of the player's main-hand item on the block. */
    private static InteractionResult sneakUseOn(ServerPlayer player, ItemStack held, BlockPos pos) {
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        // Shift stays pressed after this call returns, so any later `use` in the same test is also
        // a sneaking use.
        player.setShiftKeyDown(true);
        // The hit is on the top face at the block's centre, as if the player clicked down onto the
        // block.
        return held.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
    }

    @Test
    void consoleEncodesRecipeAndProcedureCards() {
        ServerLevel level = Workshops.level();
        BlockPos origin = Workshops.origin();
        ServerPlayer owner = Workshops.player(level, "cards-owner", origin.offset(2, 1, 6));
        WorkConsoleBlockEntity console = Workshops.build(level, origin, 0, owner);

        console.setGrid(List.of(new ItemStack(Items.OAK_LOG)));
        console.encoder().setItem(WorkConsoleBlockEntity.RESULT, new ItemStack(Items.OAK_PLANKS, 4));
        console.encoder().setItem(WorkConsoleBlockEntity.CARD, new ItemStack(Workshops.item("recipe_card")));
        // `encode` returns true when the card in the CARD slot was written; the stack in that slot
        // is then read back as the encoded card.
        assertTrue(console.encode());
        ItemStack recipe = console.encoder().getItem(WorkConsoleBlockEntity.CARD);
        RecipeData data = RecipeData.read(recipe, level.registryAccess());
        assertTrue(data.output().is(Items.OAK_PLANKS));
        assertTrue(data.grid().get(0).is(Items.OAK_LOG));
        assertTrue(tooltip(level, recipe).startsWith("tooltip.singulo.recipe_card.output["));

        // A procedure: insert one log into the chest, with the chest's location card as the place.
        console.setMode(2);
        // Encoder slot 14 takes the location card for the step's place, and slot 16 takes the item
        // to insert.
        console.encoder().setItem(14, Workshops.locationCard(level, origin.offset(Workshops.CHEST)));
        console.encoder().setItem(16, new ItemStack(Items.OAK_LOG));
        // `addStep` returns null when the step was added, as `start` does for an accepted order.
        assertNull(console.addStep());
        console.encoder().setItem(WorkConsoleBlockEntity.RESULT, new ItemStack(Items.CHARCOAL));
        console.encoder().setItem(WorkConsoleBlockEntity.CARD, new ItemStack(Workshops.item("procedure_card")));
        assertTrue(console.encode());
        ItemStack procedure = console.encoder().getItem(WorkConsoleBlockEntity.CARD);
        RecipeData steps = RecipeData.read(procedure, level.registryAccess());
        assertEquals(1, steps.steps().size());
        assertEquals(origin.offset(Workshops.CHEST), steps.steps().get(0).pos());
        // Procedure tooltips number their steps, so the first step shows as " 1." followed by its
        // kind key.
        assertTrue(tooltip(level, procedure).contains(" 1. tooltip.singulo.procedure_card.insert"));
    }

    @Test
    void locationCardRecordsABlockAndClearsOnSneakUse() {
        ServerLevel level = Workshops.level();
        BlockPos pos = Workshops.origin().above();
        Workshops.set(level, pos, Blocks.CRAFTING_TABLE.defaultBlockState());
        ServerPlayer player = Workshops.player(level, "location-user", pos.north());
        ItemStack card = new ItemStack(Workshops.item("work_location_card"));

        // The sneaking click records both the position and the block found there.
        sneakUseOn(player, card, pos);
        assertEquals(pos, WorkLocationCardItem.pos(card));
        assertEquals(Blocks.CRAFTING_TABLE, WorkLocationCardItem.block(card));
        assertTrue(tooltip(level, card).startsWith("tooltip.singulo.work_location.block["));

        // Shift is still pressed from `sneakUseOn`, so this is a sneaking use in the air, and it
        // clears the recorded block.
        card.getItem().use(level, player, InteractionHand.MAIN_HAND);
        assertNull(WorkLocationCardItem.pos(card));
        assertTrue(tooltip(level, card).startsWith("tooltip.singulo.work_location.empty"));
    }

    @Test
    void areaCardRecordsTwoCornersAndShowsTheSize() {
        ServerLevel level = Workshops.level();
        BlockPos a = Workshops.origin().above();
        ServerPlayer player = Workshops.player(level, "area-user", a);
        ItemStack card = new ItemStack(Workshops.item("area_card"));

        sneakUseOn(player, card, a);
        // The second corner lies at (+3, +1, +4). Spans count both corner blocks, so the box is
        // 3+1=4 wide, 1+1=2 tall and 4+1=5 deep, which is the size the tooltip shows.
        sneakUseOn(player, card, a.offset(3, 1, 4));
        assertEquals(4, AreaCardItem.box(card).getXSpan());
        assertTrue(tooltip(level, card).contains("tooltip.singulo.area_card.size[4, 2, 5]"));
    }

    @Test
    void areaCardRefusesASecondCornerTooFarAway() {
        ServerLevel level = Workshops.level();
        BlockPos a = Workshops.origin().above();
        ServerPlayer player = Workshops.player(level, "area-user-2", a);
        ItemStack card = new ItemStack(Workshops.item("area_card"));

        sneakUseOn(player, card, a);
        // A corner one block past MAX_SIZE is refused with FAIL.
        assertEquals(InteractionResult.FAIL, sneakUseOn(player, card, a.east(AreaCardItem.MAX_SIZE + 1)));
        // After the refusal there is still no box, but the first corner stays recorded.
        assertNull(AreaCardItem.box(card));
        assertEquals(a, AreaCardItem.first(card));
        // A corner exactly MAX_SIZE away is still within the limit.
        sneakUseOn(player, card, a.east(AreaCardItem.MAX_SIZE));
        // The corners are MAX_SIZE apart, and since the span counts both ends, the X span is
        // MAX_SIZE + 1.
        assertEquals(AreaCardItem.MAX_SIZE + 1, AreaCardItem.box(card).getXSpan());
    }
}
