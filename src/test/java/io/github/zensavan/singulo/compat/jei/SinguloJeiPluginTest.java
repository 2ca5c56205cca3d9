/*
 * Checks how the JEI plug-in fits with JEI through a test host. The plug-in is checked for its
 * categories, transfer handlers and the recipes it gets from SyncedRecipes, and the search text
 * set through JeiSearch. The slot names written by the kiln category are the names the transfer
 * handlers read. A transfer is checked against the wrong menu, then the right menu with and
 * without materials. The last test compares the extra areas a plain machine screen reports with
 * the text it draws outside its image. SyncedRecipes is static and shared, so it is cleared after
 * each test.
 */
package io.github.zensavan.singulo.compat.jei;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.client.PlainMenuScreen;
import io.github.zensavan.singulo.machine.MachineBlockEntity;
import io.github.zensavan.singulo.machine.MachineMenu;
import io.github.zensavan.singulo.machine.MachineType;
import io.github.zensavan.singulo.recipe.MachineRecipe;
import io.github.zensavan.singulo.recipe.SyncedRecipes;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.host.JeiHost;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeMap;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SinguloJeiPluginTest {
    /**
     * A kiln recipe taking two cobblestone and giving coal; its Ingredient.of(Items.BUCKET) is the
     * item shown in the "restore" slot.
     */
    private static final MachineRecipe KILN = new MachineRecipe("kiln", 1, 100, 10,
            List.of(new MachineRecipe.ItemInput(Ingredient.of(Items.COBBLESTONE), 2, 0)), List.of(), Optional.empty(),
            Optional.of(Ingredient.of(Items.BUCKET)), new ItemStack(Items.COAL), List.of(), 0, 0, ItemStack.EMPTY);

    /**
     * The same kiln recipe as KILN but with Optional.empty() where KILN has the bucket, so it has
     * no restore input.
     */
    private static final MachineRecipe COAL = new MachineRecipe("kiln", 1, 100, 10,
            List.of(new MachineRecipe.ItemInput(Ingredient.of(Items.COBBLESTONE), 2, 0)), List.of(), Optional.empty(),
            Optional.empty(), new ItemStack(Items.COAL), List.of(), 0, 0, ItemStack.EMPTY);

    /**
     * Wraps a recipe in a RecipeHolder whose key is the mod's id for path in the recipe registry.
     */
    private static RecipeHolder<MachineRecipe> holder(String path, MachineRecipe recipe) {
        return new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, Singulo.id(path)), recipe);
    }

    @AfterEach
    void clear() {
        // Clears the recipes received through SyncedRecipes, so one test's received recipes are
        // not in the next.
        SyncedRecipes.clear();
    }

    /** JEI finds the plug-in: a category and a transfer handler per machine type, the received recipes, the search box. */
    @Test
    void jeiRegistersEachMachineTypeWithItsReceivedRecipes() {
        Launcher.startForTests();
        // Sends two recipes: one for the kiln and one naming a "nowhere" machine that no
        // MachineType stands for.
        SyncedRecipes.receive(RecipeMap.create(List.of(holder("kiln/coal", KILN),
                holder("nowhere/coal", new MachineRecipe("nowhere", 1, 100, 10, List.of(), List.of(), Optional.empty(),
                        Optional.empty(), new ItemStack(Items.COAL), List.of(), 0, 0, ItemStack.EMPTY)))));

        JeiHost.Started jei = JeiHost.start();

        assertTrue(jei.plugins().stream().anyMatch(SinguloJeiPlugin.class::isInstance));
        // Each MachineType must have a category and a transfer handler under its entry in TYPES.
        for (MachineType type : MachineType.values()) {
            assertInstanceOf(MachineRecipeCategory.class, jei.categories().get(SinguloJeiPlugin.TYPES.get(type)));
            assertInstanceOf(MachineTransferHandler.class, jei.transferHandlers().get(SinguloJeiPlugin.TYPES.get(type)));
        }
        // The work console's handler is checked among the universal handlers, not in the per-type
        // map.
        assertTrue(jei.universalTransferHandlers().stream().anyMatch(WorkConsoleTransferHandler.class::isInstance));
        // The kiln recipe is shown under the kiln, with its id for the transfer; the one of an unknown station nowhere.
        List<Object> kiln = jei.recipes().get(SinguloJeiPlugin.TYPES.get(MachineType.KILN));
        assertEquals(1, kiln.size());
        // RECIPE_IDS maps the shown recipe object back to the id it was received with, here
        // singulo's kiln/coal.
        assertEquals(Singulo.id("kiln/coal"), SinguloJeiPlugin.RECIPE_IDS.get((MachineRecipe) kiln.getFirst()));
        // One recipe is shown across all types, so the "nowhere" recipe is not shown under any of
        // them.
        assertEquals(1, jei.recipes().values().stream().mapToInt(List::size).sum());

        // The text set through JeiSearch shows up as the filter text of JEI's ingredient filter.
        JeiSearch.set("coal");
        assertEquals("coal", jei.runtime().getIngredientFilter().getFilterText());
        jei.stop();
        // After JEI stops, JeiSearch.get returns null.
        assertNull(JeiSearch.get());
    }

    /** The transfer handlers read inputs by slot name: each item input under its index, the spent original under "restore". */
    @Test
    void categoryNamesTheInputSlotsTheHandlersRead() {
        Launcher.startForTests();
        JeiHost.Started jei = JeiHost.start();
        // The layout is built from the KILN constant directly, without any recipes received first.
        IRecipeSlotsView slots = jei.layout(SinguloJeiPlugin.TYPES.get(MachineType.KILN), KILN);
        jei.stop();

        // The first item input's slot is looked up under the name ingredientName(0) builds, and
        // shows two cobblestone.
        IRecipeSlotView input = slots.findSlotByName(MachineRecipeCategory.ingredientName(0)).orElseThrow();
        assertEquals(Items.COBBLESTONE, input.getDisplayedItemStack().orElseThrow().getItem());
        assertEquals(2, input.getDisplayedItemStack().orElseThrow().getCount());
        // The bucket from KILN's restore ingredient is in the slot named "restore".
        assertEquals(Items.BUCKET, slots.findSlotByName("restore").orElseThrow().getDisplayedItemStack().orElseThrow().getItem());
        // Coal is the only item shown among the output slots.
        assertEquals(List.of(Items.COAL), slots.getSlotViews(RecipeIngredientRole.OUTPUT).stream()
                .map(slot -> slot.getDisplayedItemStack().orElseThrow().getItem()).toList());
    }

    /** The {@code +} on a machine refuses a recipe of another machine, and names missing materials as the player's error. */
    @Test
    void machineTransferChecksTheMenuThenTheMaterials() {
        ServerLevel level = Launcher.startForTests();
        // Only COAL is received, so the first recipe under the kiln type is the one shown.
        SyncedRecipes.receive(RecipeMap.create(List.of(holder("kiln/coal_plain", COAL))));
        JeiHost.Started jei = JeiHost.start();
        RecipeType<MachineRecipe> type = SinguloJeiPlugin.TYPES.get(MachineType.KILN);
        MachineRecipe shown = (MachineRecipe) jei.recipes().get(type).getFirst();
        IRecipeSlotsView slots = jei.layout(type, shown);
        MachineTransferHandler handler = (MachineTransferHandler) jei.transferHandlers().get(type);
        // A new server player with a random id and an empty inventory.
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "jei"));
        MachineMenu kiln = menu(level, player, MachineType.KILN, new BlockPos(4500, 1, 4500));
        // Two menus two blocks apart: one of the right machine, one of another.
        MachineMenu compressor = menu(level, player, MachineType.COMPRESSOR, new BlockPos(4502, 1, 4500));
        // The handler is used after JEI stops; the slot view and menus were built before.
        jei.stop();

        // The last two flags are maxTransfer and doTransfer, both false, so the handler only
        // checks and moves nothing; the compressor menu gets an INTERNAL error.
        assertEquals(IRecipeTransferError.Type.INTERNAL,
                handler.transferRecipe(compressor, shown, slots, player, false, false).getType());
        // On the kiln menu the player holds no cobblestone, so the error is USER_FACING.
        assertEquals(IRecipeTransferError.Type.USER_FACING,
                handler.transferRecipe(kiln, shown, slots, player, false, false).getType());
        player.getInventory().add(new ItemStack(Items.COBBLESTONE, 2));
        // With the two cobblestone the recipe needs in the inventory, the check returns null,
        // meaning no error.
        assertNull(handler.transferRecipe(kiln, shown, slots, player, false, false));
    }

    /**
     * JEI keeps off what a machine screen draws outside its 176-wide image: the boxes of its rail's two upgrade
     * slots, its buttons left of the image, and its value lines and a long title right of it.
     */
    @Test
    void plainScreenGivesJeiWhatItDrawsOutsideItsImage() {
        // The client start comes first, then the server level that the menu is built in.
        Launcher.clientForTests();
        ServerLevel level = Launcher.startForTests();
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "jei"));
        MachineMenu kiln = menu(level, player, MachineType.KILN, new BlockPos(4504, 1, 4500));
        // A title as wide as an untranslated key of a long block name runs on past the image.
        PlainMenuScreen<?> screen = (PlainMenuScreen<?>) Launcher.clientForTests().create(kiln, player.getInventory(),
                Component.literal("block.singulo.singularity_encapsulator"));
        // Lays the screen out at 427 x 240, which puts the 176-wide image at x = (427 - 176) / 2 =
        // 125.
        screen.init(Minecraft.getInstance(), 427, 240);
        JeiHost.Started jei = JeiHost.start();
        // The extra areas the screen reports, which are compared below with what it draws.
        List<Rect2i> areas = jei.extraAreas(screen);
        jei.stop();

        // The image sits at (125, 37); each slot's box starts a pixel above and left of the slot.
        assertEquals(kiln.slots.subList(40, 42).stream().map(slot -> (124 + slot.x) + "," + (36 + slot.y) + " 20x20").toList(),
                areas.subList(0, 2).stream().map(a -> a.getX() + "," + a.getY() + " " + a.getWidth() + "x" + a.getHeight()).toList());
        // Renders the screen into a frame that records the box of each piece of text drawn.
        GuiGraphicsExtractor frame = new GuiGraphicsExtractor(427, 240);
        screen.extractRenderState(frame, 0, 0, 0.0F);
        // The parts of the drawn text (button labels, value lines, the title) left and right of the image.
        List<ScreenRectangle> outside = new ArrayList<>();
        for (ScreenRectangle box : frame.drawnTextBoxes()) {
            // The strip left of the image spans x 0 to 125 and the one right of it spans x 301
            // (125 + 176) to 427; a text box's part in each strip is kept, and a null intersection
            // means none.
            Stream.of(new ScreenRectangle(0, 0, 125, 240), new ScreenRectangle(301, 0, 126, 240))
                    .map(side -> side.intersection(box)).filter(Objects::nonNull).forEach(outside::add);
        }
        // More than eight parts outside the image means buttons and value lines were drawn there,
        // not only the title.
        assertTrue(outside.size() > 8, "buttons and lines: " + outside);
        for (ScreenRectangle box : outside) {
            // A part lies wholly inside an area when its intersection with that area equals the
            // part itself.
            assertTrue(areas.stream().anyMatch(a -> box.equals(box.intersection(new ScreenRectangle(a.getX(), a.getY(),
                    a.getWidth(), a.getHeight())))), box + " outside JEI's extra areas");
        }
    }

    /**
     * Places the block of the given machine type and builds its menu for the player with container
     * id 1.
     */
    private static MachineMenu menu(ServerLevel level, ServerPlayer player, MachineType type, BlockPos pos) {
        level.setBlockAndUpdate(pos, SinguloBlocks.MACHINES.get(type).get().defaultBlockState());
        return (MachineMenu) ((MachineBlockEntity) level.getBlockEntity(pos)).createMenu(1, player.getInventory(), player);
    }
}
