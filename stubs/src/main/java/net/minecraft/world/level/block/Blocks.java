// Stand-in for Minecraft's Blocks; the real class ships with the game.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;

/** The vanilla blocks the project names, registered under {@code minecraft:}. */
public final class Blocks {
    /**
     * AIR is a plain Block in this stub, while the game registers it as an AirBlock.
     */
    public static final Block AIR = register("air", new Block(Properties.of().air().noCollision().replaceable().noLootTable()));
    public static final Block STRUCTURE_BLOCK = register("structure_block", new Block(Properties.of().strength(-1.0f, 3600000.0f).noLootTable()));
    public static final Block STONE = register("stone", new Block(Properties.of().strength(1.5f, 6.0f)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Properties.of().strength(1.5f, 6.0f)));
    public static final Block AMETHYST_CLUSTER = register("amethyst_cluster", new AmethystClusterBlock(Properties.of().noOcclusion().strength(1.5f)));
    public static final Block BAMBOO = register("bamboo", new BambooStalkBlock(Properties.of().strength(1.0f).noOcclusion()));
    public static final Block BARREL = register("barrel", new BarrelBlock(Properties.of().strength(2.5f)));
    public static final Block BASALT = register("basalt", new Block(Properties.of().strength(1.5f, 6.0f)));
    public static final Block BEE_NEST = register("bee_nest", new Block(Properties.of().strength(1.5f, 6.0f)));
    public static final Block BLACKSTONE = register("blackstone", new Block(Properties.of().strength(1.5f, 6.0f)));
    public static final Block BROWN_MUSHROOM_BLOCK = register("brown_mushroom_block", new Block(Properties.of().strength(1.5f, 6.0f)));
    public static final Block BUDDING_AMETHYST = register("budding_amethyst", new Block(Properties.of().strength(1.5f, 6.0f)));
    public static final Block CACTUS = register("cactus", new CactusBlock(Properties.of().strength(0.4f)));
    public static final Block CALCITE = register("calcite", new Block(Properties.of().strength(1.5f, 6.0f)));
    /**
     * CAMPFIRE and SOUL_CAMPFIRE are plain Blocks here, with no lit, signal-fire, waterlogged or
     * facing states and no cooking or contact damage, unlike the game's CampfireBlock.
     */
    public static final Block CAMPFIRE = register("campfire", new Block(Properties.of().strength(2.0f).noOcclusion().lightLevel(s -> 15)));
    public static final Block CHEST = register("chest", new ChestBlock(Properties.of().strength(2.5f)));
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(Properties.of().strength(1.5f, 6.0f)));
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", new Block(Properties.of().strength(1.5f, 6.0f)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(Properties.of().strength(1.5f, 6.0f)));
    public static final Block CRAFTING_TABLE = register("crafting_table", new CraftingTableBlock(Properties.of().strength(2.5f)));
    public static final Block DAYLIGHT_DETECTOR = register("daylight_detector", new DaylightDetectorBlock(Properties.of().strength(0.2f)));
    public static final Block DEEPSLATE_TILES = register("deepslate_tiles", new Block(Properties.of().strength(1.5f, 6.0f)));
    /**
     * Dirt, sand, gravel and most other plain Blocks share stone's strength of 1.5 and resistance
     * of 6 in this stub, whereas the game gives dirt and sand a strength of 0.5, so breaking times
     * here differ.
     */
    public static final Block DIRT = register("dirt", new Block(Properties.of().strength(1.5f, 6.0f)));
    public static final Block DIRT_PATH = register("dirt_path", new Block(Properties.of().strength(1.5f, 6.0f)));
    public static final Block FARMLAND = register("farmland", new Block(Properties.of().strength(1.5f, 6.0f)));
    /**
     * FIRE and SOUL_FIRE are plain Blocks in this stub, so they neither spread, burn out nor hurt
     * entities as the game's FireBlock and SoulFireBlock do.
     */
    public static final Block FIRE = register("fire", new Block(Properties.of().noCollision().replaceable().instabreak().noLootTable().lightLevel(s -> 15)));
    public static final Block FURNACE = register("furnace", new FurnaceBlock(Properties.of().strength(3.5f).requiresCorrectToolForDrops()));
    public static final Block GLASS = register("glass", new TransparentBlock(Properties.of().strength(0.3f).sound(SoundType.GLASS).noOcclusion()));
    public static final Block GRANITE = register("granite", new Block(Properties.of().strength(1.5f, 6.0f)));
    /**
     * GRASS_BLOCK has no snowy state and never spreads here, unlike the game's GrassBlock, and
     * SAND and GRAVEL below never fall, unlike the game's falling blocks.
     */
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().strength(1.5f, 6.0f)));
    public static final Block GRAVEL = register("gravel", new Block(Properties.of().strength(1.5f, 6.0f)));
    public static final Block HOPPER = register("hopper", new HopperBlock(Properties.of().strength(3.0f, 4.8f).noOcclusion()));
    public static final Block ICE = register("ice", new Block(Properties.of().strength(0.5f).noOcclusion()));
    public static final Block IRON_BLOCK = register("iron_block", new Block(Properties.of().requiresCorrectToolForDrops().strength(5.0f, 6.0f)));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, Properties.of().noCollision().replaceable().liquid().noLootTable().strength(100.0f).lightLevel(s -> 15)));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(Properties.of().requiresCorrectToolForDrops().strength(0.5f).lightLevel(s -> 3)));
    public static final Block MELON = register("melon", new Block(Properties.of().strength(1.5f, 6.0f)));
    public static final Block MOSS_CARPET = register("moss_carpet", new Block(Properties.of().strength(0.1f)));
    public static final Block MUSHROOM_STEM = register("mushroom_stem", new Block(Properties.of().strength(1.5f, 6.0f)));
    public static final Block OAK_LEAVES = register("oak_leaves", new LeavesBlock(Properties.of().strength(0.2f).randomTicks().noOcclusion()));
    public static final Block OAK_LOG = register("oak_log", new Block(Properties.of().strength(1.5f, 6.0f)));
    public static final Block OAK_STAIRS = register("oak_stairs", new StairBlock(Blocks.OAK_PLANKS.defaultBlockState(), Properties.of().strength(2.0f, 3.0f)));
    public static final Block OBSIDIAN = register("obsidian", new Block(Properties.of().requiresCorrectToolForDrops().strength(50.0f, 1200.0f)));
    public static final Block PACKED_ICE = register("packed_ice", new Block(Properties.of().strength(1.5f, 6.0f)));
    public static final Block POWDER_SNOW = register("powder_snow", new Block(Properties.of().strength(1.5f, 6.0f)));
    public static final Block PUMPKIN = register("pumpkin", new Block(Properties.of().strength(1.5f, 6.0f)));
    public static final Block REDSTONE_BLOCK = register("redstone_block", new PoweredBlock(Properties.of().strength(1.5f, 6.0f)));
    public static final Block RED_MUSHROOM_BLOCK = register("red_mushroom_block", new Block(Properties.of().strength(1.5f, 6.0f)));
    public static final Block RED_SAND = register("red_sand", new Block(Properties.of().strength(1.5f, 6.0f)));
    public static final Block ROOTED_DIRT = register("rooted_dirt", new Block(Properties.of().strength(1.5f, 6.0f)));
    public static final Block SAND = register("sand", new Block(Properties.of().strength(1.5f, 6.0f)));
    public static final Block SANDSTONE = register("sandstone", new Block(Properties.of().strength(1.5f, 6.0f)));
    public static final Block SMOOTH_BASALT = register("smooth_basalt", new Block(Properties.of().strength(1.5f, 6.0f)));
    public static final Block SNOW = register("snow", new Block(Properties.of().replaceable().strength(0.1f)));
    public static final Block SNOW_BLOCK = register("snow_block", new Block(Properties.of().strength(1.5f, 6.0f)));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", new Block(Properties.of().strength(2.0f).noOcclusion().lightLevel(s -> 10)));
    public static final Block SOUL_FIRE = register("soul_fire", new Block(Properties.of().noCollision().replaceable().instabreak().noLootTable().lightLevel(s -> 10)));
    public static final Block STONE_SLAB = register("stone_slab", new SlabBlock(Properties.of().strength(2.0f, 6.0f).requiresCorrectToolForDrops()));
    public static final Block SUGAR_CANE = register("sugar_cane", new SugarCaneBlock(Properties.of().noCollision().randomTicks().instabreak()));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new SweetBerryBushBlock(Properties.of().randomTicks().noCollision()));
    public static final Block TINTED_GLASS = register("tinted_glass", new TintedGlassBlock(Properties.of().strength(0.3f).sound(SoundType.GLASS).noOcclusion()));
    public static final Block TUFF = register("tuff", new Block(Properties.of().strength(1.5f, 6.0f)));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, Properties.of().noCollision().replaceable().liquid().noLootTable().strength(100.0f)));
    public static final Block WHEAT = register("wheat", new CropBlock(Properties.of().noCollision().randomTicks().instabreak()));
    public static final Block WITHER_ROSE = register("wither_rose", new Block(Properties.of().noCollision().instabreak()));
    public static final Block LEVER = register("lever", new LeverBlock(Properties.of().noCollision().strength(0.5f)));
    public static final Block COMPARATOR = register("comparator", new ComparatorBlock(Properties.of().instabreak()));
    public static final Block STONE_BUTTON = register("stone_button", new ButtonBlock(Properties.of().noCollision().strength(0.5f)));

    private Blocks() {
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, name, block);
    }
}
