/*
 * Shared fixture for the work tests. It starts the game with the mod loaded and makes sure the oak
 * plank and stick recipes exist. It also hands each test its own origin and builds a workshop
 * there. `build` lays a stone floor and places the console, the supply port over a chest, the
 * delivery port, the rack and a crafting table at the fixed offsets below. It links the ports and
 * the rack to the console with a location card and fills the rack with the table card and two
 * recipe cards. `tick` runs whole server ticks, so androids and block entities move the way they
 * do in play.
 */
package io.github.zensavan.singulo.android.work;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Test fixture: the mod loaded by the launcher, and a linked workshop (console, supply port over a
 * chest of oak logs, delivery port, recipe rack with plank and stick cards, crafting table) on a
 * stone floor. Each test builds at its own spot of the shared overworld.
 */
public final class Workshops {
    /**
     * These offsets are relative to a test's origin; y 1 is the layer just above the stone floor.
     */
    public static final BlockPos CONSOLE = new BlockPos(0, 1, 0);
    public static final BlockPos SUPPLY = new BlockPos(1, 1, 0);
    /**
     * The chest sits right behind the supply port, one block further along z.
     */
    public static final BlockPos CHEST = new BlockPos(1, 1, 1);
    public static final BlockPos DELIVERY = new BlockPos(3, 1, 0);
    public static final BlockPos RACK = new BlockPos(4, 1, 0);
    public static final BlockPos TABLE = new BlockPos(4, 1, 3);

    /**
     * Counts the origins handed out so far; `origin` reads and bumps it under the class lock.
     */
    private static int next;

    private Workshops() {
    }

    /** The overworld of the mod loaded as the game loads it, with the two vanilla recipes the workshop crafts. */
    public static synchronized ServerLevel level() {
        // Every caller gets the one shared overworld, so anything built or spawned stays there for
        // later tests.
        ServerLevel level = Launcher.startForTests();
        MinecraftServer server = level.getServer();
        ResourceKey<net.minecraft.world.item.crafting.Recipe<?>> planks =
                ResourceKey.create(Registries.RECIPE, Identifier.withDefaultNamespace("oak_planks"));
        // The recipes are added only when oak_planks is missing, so repeated calls do not add them
        // twice.
        if (server.getRecipeManager().byKey(planks).isEmpty()) {
            // The current recipes are copied and the two new ones appended, and then the whole
            // list replaces the old one.
            List<RecipeHolder<?>> recipes = new ArrayList<>(server.getRecipeManager().getRecipes());
            // This shapeless recipe turns 1 oak log into 4 planks.
            recipes.add(new RecipeHolder<>(planks, new ShapelessRecipe("planks", CraftingBookCategory.BUILDING,
                    new ItemStack(Items.OAK_PLANKS, 4), List.of(Ingredient.of(Items.OAK_LOG)))));
            // This shaped recipe takes two planks stacked in one column and makes 4 sticks.
            recipes.add(new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, Identifier.withDefaultNamespace("stick")),
                    new ShapedRecipe("sticks", CraftingBookCategory.MISC, Map.of("#", Ingredient.of(Items.OAK_PLANKS)),
                            List.of("#", "#"), new ItemStack(Items.STICK, 4), true)));
            server.getRecipeManager().replaceRecipes(recipes);
        }
        return level;
    }

    /** A fresh corner of the overworld, far from every other test's. */
    public static synchronized BlockPos origin() {
        // Each origin is 200 blocks further along x, while a workshop covers only offsets -2 to 8,
        // so no two tests' builds overlap; the first call gives x = 200.
        return new BlockPos(200 * ++next, 0, 300);
    }

    public static Item item(String path) {
        return BuiltInRegistries.ITEM.getValue(Singulo.id(path));
    }

    public static ServerPlayer player(ServerLevel level, String name, BlockPos at) {
        // The UUID comes from the name's bytes, so each test's distinct name gives a fixed,
        // distinct player, and the same name always gives the same UUID.
        ServerPlayer player = new ServerPlayer(level.getServer(), level,
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        // The player is placed at the centre of the block, standing on its bottom.
        player.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        level.addFreshEntity(player);
        return player;
    }

    public static void set(ServerLevel level, BlockPos pos, BlockState state) {
        level.setBlockAndUpdate(pos, state);
    }

    /** A location card recorded at the position. */
    public static ItemStack locationCard(ServerLevel level, BlockPos pos) {
        ItemStack card = new ItemStack(item("work_location_card"));
        WorkLocationCardItem.record(card, level, pos, level.getBlockState(pos).getBlock());
        return card;
    }

    public static ItemStack recipeCard(ServerLevel level, List<ItemStack> grid, ItemStack output) {
        ItemStack card = new ItemStack(item("recipe_card"));
        new RecipeData(grid, output).write(card, level.registryAccess());
        return card;
    }

    public static List<ItemStack> grid(ItemStack... cells) {
        // The grid is a row-major 3×3 of 9 slots filled from slot 0; for example (plank, empty,
        // empty, plank) puts planks in slots 0 and 3, which is one column.
        List<ItemStack> grid = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
        for (int i = 0; i < cells.length; i++) grid.set(i, cells[i]);
        return grid;
    }

    /**
     * Builds the workshop at {@code origin} with the given oak logs in the chest, links the ports
     * and the rack to the console with the console's location card, and returns the console.
     */
    public static WorkConsoleBlockEntity build(ServerLevel level, BlockPos origin, int logs, ServerPlayer owner) {
        // The floor covers offsets -2 to 8 on both axes, an 11×11 pad that holds every fixture
        // position.
        for (int x = -2; x <= 8; x++) {
            for (int z = -2; z <= 8; z++) set(level, origin.offset(x, 0, z), Blocks.STONE.defaultBlockState());
        }
        set(level, origin.offset(CONSOLE), SinguloBlocks.ANDROID_WORK_CONSOLE.get().defaultBlockState());
        set(level, origin.offset(SUPPLY), SinguloBlocks.ANDROID_SUPPLY_PORT.get().defaultBlockState());
        set(level, origin.offset(CHEST), Blocks.CHEST.defaultBlockState());
        set(level, origin.offset(DELIVERY), SinguloBlocks.ANDROID_DELIVERY_PORT.get().defaultBlockState());
        set(level, origin.offset(RACK), SinguloBlocks.ANDROID_RECIPE_RACK.get().defaultBlockState());
        set(level, origin.offset(TABLE), Blocks.CRAFTING_TABLE.defaultBlockState());
        ((ChestBlockEntity) level.getBlockEntity(origin.offset(CHEST))).setItem(0, new ItemStack(Items.OAK_LOG, logs));

        // One card, recorded at the console, is used on each linked block in turn to tie it to
        // this console.
        ItemStack link = locationCard(level, origin.offset(CONSOLE));
        for (BlockPos p : List.of(SUPPLY, DELIVERY, RACK)) {
            ((WorkLinkedBlockEntity) level.getBlockEntity(origin.offset(p))).useItem(owner, link, InteractionHand.MAIN_HAND);
        }
        RecipeRackBlockEntity rack = (RecipeRackBlockEntity) level.getBlockEntity(origin.offset(RACK));
        // Rack slot 0 holds the crafting table's location card, and slots 1 and 2 hold the plank
        // and stick recipes.
        rack.items().setStackInSlot(0, locationCard(level, origin.offset(TABLE)));
        rack.items().setStackInSlot(1, recipeCard(level, grid(new ItemStack(Items.OAK_LOG)), new ItemStack(Items.OAK_PLANKS, 4)));
        rack.items().setStackInSlot(2, recipeCard(level, grid(new ItemStack(Items.OAK_PLANKS), ItemStack.EMPTY, ItemStack.EMPTY,
                new ItemStack(Items.OAK_PLANKS)), new ItemStack(Items.STICK, 4)));
        WorkConsoleBlockEntity console = (WorkConsoleBlockEntity) level.getBlockEntity(origin.offset(CONSOLE));
        // The console owner is set here, after the links are made, and the order tests act as this
        // player.
        console.setOwner(owner.getUUID());
        return console;
    }

    /** Server ticks as the running game makes them, between the pre and post tick events. */
    public static void tick(ServerLevel level, int ticks) {
        MinecraftServer server = level.getServer();
        for (int i = 0; i < ticks; i++) {
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
            server.tickServer();
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        }
    }

    /** How many of the item lie in the delivery port. */
    public static int delivered(ServerLevel level, BlockPos origin, Item item) {
        // Counts the item across every slot of the port's handler, since the output may be split
        // over several stacks.
        DeliveryPortBlockEntity port = (DeliveryPortBlockEntity) level.getBlockEntity(origin.offset(DELIVERY));
        int n = 0;
        for (int i = 0; i < port.handler().getSlots(); i++) {
            if (port.handler().getStackInSlot(i).is(item)) n += port.handler().getStackInSlot(i).getCount();
        }
        return n;
    }
}
