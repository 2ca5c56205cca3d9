// Stand-in for Minecraft's Items; the real class ships with the game.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** The vanilla items the project names, registered under {@code minecraft:}; a block's item is a {@link BlockItem}. */
public final class Items {
    public static final Item AIR = register("air");
    public static final Item AMETHYST_SHARD = register("amethyst_shard");
    public static final Item APPLE = register("apple", food("apple", 4, 0.3F));
    /**
     * Beacon, bedrock, cake, emerald ore, oak fence, sculk, wet sponge and white wool are plain
     * items in this stub, unlike the game, where each is a block item that places its block;
     * registerBlockItems then skips them, since their names are already in the item registry.
     */
    public static final Item BEACON = register("beacon");
    public static final Item BEDROCK = register("bedrock");
    public static final Item BEEF = register("beef", food("beef", 3, 0.3F));
    public static final Item BIRCH_PLANKS = register("birch_planks");
    public static final Item BLACK_DYE = register("black_dye");
    public static final Item BLAZE_ROD = register("blaze_rod");
    public static final Item BLUE_DYE = register("blue_dye");
    public static final Item BONE_MEAL = register("bone_meal", new BoneMealItem(props("bone_meal", 64)));
    public static final Item BUCKET = register("bucket", new BucketItem(net.minecraft.world.level.material.Fluids.EMPTY, props("bucket", 16)));
    public static final Item CAKE = register("cake", 1);
    public static final Item CARROT = register("carrot", food("carrot", 3, 0.6F));
    public static final Item CHARCOAL = register("charcoal");
    public static final Item COAL = register("coal");
    public static final Item COBBLESTONE = register("cobblestone", Blocks.COBBLESTONE);
    public static final Item COCOA_BEANS = register("cocoa_beans");
    public static final Item COD = register("cod", food("cod", 2, 0.1F));
    public static final Item COPPER_INGOT = register("copper_ingot");
    public static final Item DIAMOND = register("diamond");
    /**
     * Diamond axe, shears, fishing rod, trident and leather chestplate are bare items in this
     * stub, without the tool, durability, dye or attribute data that the game gives them.
     */
    public static final Item DIAMOND_AXE = register("diamond_axe", 1);
    /**
     * Only durability is set here; the game's chestplate also carries armor attribute modifiers
     * and an equippable chest slot.
     */
    public static final Item DIAMOND_CHESTPLATE = register("diamond_chestplate",
            new Item(props("diamond_chestplate", 1).durability(528)));
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", new Item(props("diamond_pickaxe", 1)
            .pickaxe(net.minecraft.tags.BlockTags.INCORRECT_FOR_DIAMOND_TOOL, 8.0F)));
    public static final Item DIRT = register("dirt", Blocks.DIRT);
    public static final Item ECHO_SHARD = register("echo_shard");
    public static final Item EGG = register("egg", 16);
    public static final Item EMERALD = register("emerald");
    public static final Item EMERALD_ORE = register("emerald_ore");
    public static final Item ENDER_EYE = register("ender_eye");
    public static final Item FISHING_ROD = register("fishing_rod", 1);
    public static final Item GLASS = register("glass", Blocks.GLASS);
    public static final Item GLASS_BOTTLE = register("glass_bottle");
    public static final Item GLOWSTONE_DUST = register("glowstone_dust");
    public static final Item GREEN_DYE = register("green_dye");
    public static final Item HONEYCOMB = register("honeycomb");
    public static final Item IRON_BLOCK = register("iron_block", Blocks.IRON_BLOCK);
    public static final Item IRON_INGOT = register("iron_ingot");
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new Item(props("iron_pickaxe", 1)
            .pickaxe(net.minecraft.tags.BlockTags.INCORRECT_FOR_IRON_TOOL, 6.0F)));
    public static final Item LAPIS_LAZULI = register("lapis_lazuli");
    public static final Item LAVA_BUCKET = register("lava_bucket", new BucketItem(net.minecraft.world.level.material.Fluids.LAVA, props("lava_bucket", 1).craftRemainder(BUCKET)));
    public static final Item LEATHER_CHESTPLATE = register("leather_chestplate", 1);
    public static final Item MAGMA_CREAM = register("magma_cream");
    /**
     * Milk cannot be drunk in this stub, unlike the game, where drinking it clears all effects and
     * leaves a bucket; only the crafting remainder is kept.
     */
    public static final Item MILK_BUCKET = register("milk_bucket", new Item(props("milk_bucket", 1).craftRemainder(BUCKET)));
    public static final Item NETHERITE_PICKAXE = register("netherite_pickaxe", new Item(props("netherite_pickaxe", 1)
            .pickaxe(net.minecraft.tags.BlockTags.INCORRECT_FOR_NETHERITE_TOOL, 9.0F)));
    public static final Item NETHER_STAR = register("nether_star");
    public static final Item OAK_FENCE = register("oak_fence");
    public static final Item OAK_LOG = register("oak_log", Blocks.OAK_LOG);
    public static final Item OAK_PLANKS = register("oak_planks", Blocks.OAK_PLANKS);
    public static final Item PAPER = register("paper");
    public static final Item POTATO = register("potato", food("potato", 1, 0.3F));
    public static final Item RAW_IRON = register("raw_iron");
    public static final Item REDSTONE = register("redstone");
    public static final Item REDSTONE_BLOCK = register("redstone_block", Blocks.REDSTONE_BLOCK);
    public static final Item RED_DYE = register("red_dye");
    public static final Item SCULK = register("sculk");
    public static final Item SHEARS = register("shears", 1);
    public static final Item SLIME_BALL = register("slime_ball");
    public static final Item STICK = register("stick");
    public static final Item STONE = register("stone", Blocks.STONE);
    public static final Item SUGAR = register("sugar");
    public static final Item SWEET_BERRIES = register("sweet_berries", new BlockItem(Blocks.SWEET_BERRY_BUSH, props("sweet_berries", 64)
            .food(new net.minecraft.world.food.FoodProperties.Builder().nutrition(2).saturationModifier(0.1F).build(),
                    net.minecraft.world.item.component.Consumables.defaultFood().build())));
    public static final Item TRIDENT = register("trident", 1);
    public static final Item WATER_BUCKET = register("water_bucket", new BucketItem(net.minecraft.world.level.material.Fluids.WATER, props("water_bucket", 1).craftRemainder(BUCKET)));
    public static final Item WET_SPONGE = register("wet_sponge");
    public static final Item WHEAT = register("wheat");
    public static final Item WHEAT_SEEDS = register("wheat_seeds", Blocks.WHEAT);
    public static final Item WHITE_DYE = register("white_dye");
    public static final Item WHITE_WOOL = register("white_wool");

    static {
        registerBlockItems();
    }

    private Items() {
    }

    private static Item register(String name) {
        return register(name, 64);
    }

    private static Item register(String name, int stackSize) {
        return register(name, new Item(props(name, stackSize)));
    }

    private static Item.Properties props(String name, int stackSize) {
        return new Item.Properties().stacksTo(stackSize)
                .setId(ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name)));
    }

    /** A food as the game feeds it: its nutrition and saturation modifier, eaten in the default time. */
    private static Item food(String name, int nutrition, float saturationModifier) {
        return new Item(props(name, 64).food(new net.minecraft.world.food.FoodProperties.Builder().nutrition(nutrition)
                .saturationModifier(saturationModifier).build(), net.minecraft.world.item.component.Consumables.defaultFood().build()));
    }

    /** A block's item under the block's own name, placing that block. */
    private static Item register(String name, Block block) {
        return register(name, new BlockItem(block, props(name, 64)));
    }

    /**
     * As the game gives every placeable block its item: a block item under the block's name for
     * each of the game's blocks that has no item yet (not air, fluids, fire or blocks whose item
     * has another name).
     */
    private static void registerBlockItems() {
        java.util.Set<String> without = java.util.Set.of("air", "fire", "soul_fire", "water", "lava", "powder_snow",
                "sweet_berry_bush");
        for (Block block : BuiltInRegistries.BLOCK) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            if (id == null || !id.getNamespace().equals("minecraft") || without.contains(id.getPath())
                    || BuiltInRegistries.ITEM.containsKey(id)) {
                continue;
            }
            register(id.getPath(), block);
        }
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(name), item);
    }
}
