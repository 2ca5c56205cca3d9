package io.github.zensavan.singulo.registry;

import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Singulo's items, including the block items. */
public final class SinguloItems {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("singulo");

    // --- networks: block items ---
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> COPPER_WIRE = ITEMS.registerItem("copper_wire",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.COPPER_WIRE.get(), p, 1));
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> SUPERCONDUCTING_CABLE = ITEMS.registerItem("superconducting_cable",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.SUPERCONDUCTING_CABLE.get(), p, 3));
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> TOPOLOGICAL_WIRE = ITEMS.registerItem("topological_wire",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.TOPOLOGICAL_WIRE.get(), p, 5));
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> HORIZON_BUS = ITEMS.registerItem("horizon_bus",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.HORIZON_BUS.get(), p, 6));
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> FLUID_PIPE = ITEMS.registerItem("fluid_pipe",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.FLUID_PIPE.get(), p, 1));
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> VACUUM_JACKETED_PIPE = ITEMS.registerItem("vacuum_jacketed_pipe",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.VACUUM_JACKETED_PIPE.get(), p, 3));
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> SUPERFLUID_CONDUIT = ITEMS.registerItem("superfluid_conduit",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.SUPERFLUID_CONDUIT.get(), p, 5));
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> HORIZON_DUCT = ITEMS.registerItem("horizon_duct",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.HORIZON_DUCT.get(), p, 6));
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> FLUID_PUMP = ITEMS.registerItem("fluid_pump",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.FLUID_PUMP.get(), p, 1));
    public static final DeferredItem<io.github.zensavan.singulo.item.CreativeFluidTrashItem> CREATIVE_FLUID_TRASH = ITEMS.registerItem("creative_fluid_trash",
            p -> new io.github.zensavan.singulo.item.CreativeFluidTrashItem(SinguloBlocks.CREATIVE_FLUID_TRASH.get(), p));
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> PORT = ITEMS.registerItem("port",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.PORT.get(), p, 2));
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> MULTIBLOCK_PORT = ITEMS.registerItem("multiblock_port",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.MULTIBLOCK_PORT.get(), p, 2));
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> HEAT_EXCHANGE_CORE = ITEMS.registerItem("cooling_tower_heat_exchange_core",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.HEAT_EXCHANGE_CORE.get(), p, 2));
    public static final DeferredItem<io.github.zensavan.singulo.cable.CoverFrameItem> COVER_FRAME = ITEMS.registerItem("cover_frame",
            p -> new io.github.zensavan.singulo.cable.CoverFrameItem(SinguloBlocks.COVER_FRAME.get(), p, 1));
    /** Packs machines into items, strips conduit covers and, in cable mode, takes conduit runs. */
    public static final DeferredItem<io.github.zensavan.singulo.item.RelocationWrenchItem> RELOCATION_WRENCH = ITEMS.registerItem("relocation_wrench",
            p -> new io.github.zensavan.singulo.item.RelocationWrenchItem(p, 1));

    // --- logistics: drones, food printer, dye station ---
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> DRONE_STATION = ITEMS.registerItem("drone_station",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.DRONE_STATION.get(), p, 3));
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> DRONE_PORT = ITEMS.registerItem("drone_port",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.DRONE_PORT.get(), p, 3));
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> FLUID_DRONE_PORT = ITEMS.registerItem("fluid_drone_port",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.FLUID_DRONE_PORT.get(), p, 3));
    /** The drone station's materials, looked up by id (DroneKind, DroneStationBlockEntity). */
    public static final DeferredItem<net.minecraft.world.item.Item> DRONE_KIT = ITEMS.registerSimpleItem("drone_kit");
    public static final DeferredItem<net.minecraft.world.item.Item> DRONE_PHASE_UPGRADE = ITEMS.registerSimpleItem("drone_phase_upgrade");
    public static final java.util.List<DeferredItem<net.minecraft.world.item.Item>> DRONE_MEMORIES = java.util.Arrays.stream(io.github.zensavan.singulo.drone.DroneKind.values())
            .map(kind -> ITEMS.registerSimpleItem(kind.memoryId)).toList();
    /** Item crates and fluid capsules of tiers 1 to 3 ("drone_crate_N", "fluid_capsule_N"). */
    public static final java.util.List<DeferredItem<io.github.zensavan.singulo.drone.DroneCrateItem>> DRONE_CRATES = java.util.stream.IntStream.rangeClosed(1, 3)
            .mapToObj(tier -> ITEMS.registerItem("drone_crate_" + tier, p -> new io.github.zensavan.singulo.drone.DroneCrateItem(tier, p))).toList();
    public static final java.util.List<DeferredItem<io.github.zensavan.singulo.drone.FluidCapsuleItem>> FLUID_CAPSULES = java.util.stream.IntStream.rangeClosed(1, 3)
            .mapToObj(tier -> ITEMS.registerItem("fluid_capsule_" + tier, p -> new io.github.zensavan.singulo.drone.FluidCapsuleItem(tier, p))).toList();
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> FOOD_PRINTER = ITEMS.registerItem("food_printer",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.FOOD_PRINTER.get(), p, 2));
    public static final DeferredItem<io.github.zensavan.singulo.food.FoodCartridgeItem> FOOD_CARTRIDGE = ITEMS.registerItem("food_cartridge",
            p -> new io.github.zensavan.singulo.food.FoodCartridgeItem(p, 2));
    /** One item per printed food, under the food's id (PrintedFood.item()). */
    public static final java.util.List<DeferredItem<io.github.zensavan.singulo.food.PrintedFoodItem>> PRINTED_FOODS = java.util.Arrays.stream(io.github.zensavan.singulo.food.PrintedFood.values())
            .map(food -> ITEMS.registerItem(food.id(), p -> new io.github.zensavan.singulo.food.PrintedFoodItem(p, 2, food))).toList();
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> RGB_DYE_STATION = ITEMS.registerItem("rgb_dye_station",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.RGB_DYE_STATION.get(), p, 1));

    // --- glass and panel families (the mixed slabs have no item: they drop their halves) ---
    public static final java.util.List<DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem>> GLASS_AND_PANELS = java.util.stream.Stream.concat(
            java.util.stream.Stream.of(SinguloBlocks.WHITE_GLASS_PANEL, SinguloBlocks.BLACK_REINFORCED_GLASS, SinguloBlocks.COLLAPSAR_REINFORCED_GLASS,
                    SinguloBlocks.WHITE_STAR_GLASS_PANEL, SinguloBlocks.BLACK_STAR_GLASS, SinguloBlocks.COLLAPSAR_STAR_GLASS,
                    SinguloBlocks.WHITE_PANEL, SinguloBlocks.BLACK_REINFORCED_PANEL, SinguloBlocks.COLLAPSAR_REINFORCED_PANEL),
            SinguloBlocks.VARIANTS.values().stream())
            .map(block -> ITEMS.registerItem(block.getId().getPath(), p -> new io.github.zensavan.singulo.item.SinguloBlockItem(block.get(), p, 1))).toList();

    // --- ruins: block items ---
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> RUIN_CACHE = ITEMS.registerItem("ruin_cache",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.RUIN_CACHE.get(), p, 3));
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> GUARDIAN_CORE = ITEMS.registerItem("guardian_core",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.GUARDIAN_CORE.get(), p, 3));
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> SEAL_CONSOLE = ITEMS.registerItem("seal_console",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.SEAL_CONSOLE.get(), p, 4));
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> FACTORY_LINE = ITEMS.registerItem("factory_line",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.FACTORY_LINE.get(), p, 3));
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> FACTORY_CONVEYOR = ITEMS.registerItem("factory_conveyor",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.FACTORY_CONVEYOR.get(), p, 3));
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> ANOMALY_EMITTER = ITEMS.registerItem("anomaly_emitter",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.ANOMALY_EMITTER.get(), p, 3));

    // --- machine devices: block items ---
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> THERMOELECTRIC_GENERATOR = ITEMS.registerItem("thermoelectric_generator",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.THERMOELECTRIC_GENERATOR.get(), p, 2));
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> SMES_CELL = ITEMS.registerItem("smes_cell",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.SMES_CELL.get(), p, 3));
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> SMES_MODULE = ITEMS.registerItem("smes_module",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.SMES_MODULE.get(), p, 4));
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> CRYOGENIC_TURBINE = ITEMS.registerItem("cryogenic_turbine",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.CRYOGENIC_TURBINE.get(), p, 3));
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> COSMIC_MUON_COLLECTOR = ITEMS.registerItem("cosmic_muon_collector",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.COSMIC_MUON_COLLECTOR.get(), p, 3));
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> NEUTRINO_OBSERVATORY = ITEMS.registerItem("neutrino_observatory",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.NEUTRINO_OBSERVATORY.get(), p, 4));
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> WORLDLINE_ANCHOR_SMALL = ITEMS.registerItem("worldline_anchor",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.WORLDLINE_ANCHOR_SMALL.get(), p, 3));
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> WORLDLINE_ANCHOR_ADVANCED = ITEMS.registerItem("advanced_worldline_anchor",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.WORLDLINE_ANCHOR_ADVANCED.get(), p, 4));
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> INERTIAL_STABILIZER = ITEMS.registerItem("inertial_stabilizer",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.INERTIAL_STABILIZER.get(), p, 3));
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> QUANTUM_HEAT_ENGINE = ITEMS.registerItem("quantum_heat_engine",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.QUANTUM_HEAT_ENGINE.get(), p, 4));
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> DEGENERATE_FURNACE_CONTROLLER = ITEMS.registerItem("degenerate_furnace_controller",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.DEGENERATE_FURNACE_CONTROLLER.get(), p, 5));
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> PROBE_STATION = ITEMS.registerItem("probe_station",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.PROBE_STATION.get(), p, 4));
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> SHIELD_TOWER_CORE = ITEMS.registerItem("shield_tower_core",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.SHIELD_TOWER_CORE.get(), p, 5));
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> TIPLER_CORE = ITEMS.registerItem("tipler_core",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.TIPLER_CORE.get(), p, 5));

    // --- androids: block items, tools, upgrades, accessories and parts ---
    public static final DeferredItem<net.minecraft.world.item.BlockItem> ANDROID_STATION = ITEMS.registerSimpleBlockItem(SinguloBlocks.ANDROID_STATION);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> RUIN_ANDROID_FABRICATOR = ITEMS.registerSimpleBlockItem(SinguloBlocks.RUIN_ANDROID_FABRICATOR);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> ANDROID_BARRIER_GLASS = ITEMS.registerSimpleBlockItem(SinguloBlocks.ANDROID_BARRIER_GLASS);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> ANDROID_BARRIER_GLASS_PATTERNED = ITEMS.registerSimpleBlockItem(SinguloBlocks.ANDROID_BARRIER_GLASS_PATTERNED);
    public static final DeferredItem<net.minecraft.world.item.BlockItem> ANDROID_GATE_GLASS_PATTERNED = ITEMS.registerSimpleBlockItem(SinguloBlocks.ANDROID_GATE_GLASS_PATTERNED);
    /** Chargers MK1 to MK3. */
    public static final DeferredItem<io.github.zensavan.singulo.android.AndroidChargerItem> ANDROID_CHARGER = ITEMS.registerItem("android_charger",
            p -> new io.github.zensavan.singulo.android.AndroidChargerItem(p, io.github.zensavan.singulo.android.AndroidChargerItem.Tier.MK1));
    public static final DeferredItem<io.github.zensavan.singulo.android.AndroidChargerItem> ANDROID_CHARGER_2 = ITEMS.registerItem("android_charger_2",
            p -> new io.github.zensavan.singulo.android.AndroidChargerItem(p, io.github.zensavan.singulo.android.AndroidChargerItem.Tier.MK2));
    public static final DeferredItem<io.github.zensavan.singulo.android.AndroidChargerItem> ANDROID_CHARGER_3 = ITEMS.registerItem("android_charger_3",
            p -> new io.github.zensavan.singulo.android.AndroidChargerItem(p, io.github.zensavan.singulo.android.AndroidChargerItem.Tier.MK3));
    /** Portable printers for one and for two units. */
    public static final DeferredItem<io.github.zensavan.singulo.android.PortableAndroidPrinterItem> PORTABLE_ANDROID_PRINTER = ITEMS.registerItem("portable_android_printer",
            p -> new io.github.zensavan.singulo.android.PortableAndroidPrinterItem(p, 1));
    public static final DeferredItem<io.github.zensavan.singulo.android.PortableAndroidPrinterItem> PORTABLE_ANDROID_PRINTER_2 = ITEMS.registerItem("portable_android_printer_2",
            p -> new io.github.zensavan.singulo.android.PortableAndroidPrinterItem(p, 2));
    public static final DeferredItem<io.github.zensavan.singulo.android.AndroidArmorPlateItem> ANDROID_ARMOR_PLATE = ITEMS.registerItem("android_armor_plate", io.github.zensavan.singulo.android.AndroidArmorPlateItem::new);
    public static final DeferredItem<io.github.zensavan.singulo.android.AndroidMiningUpgradeItem> ANDROID_MINING_UPGRADE = ITEMS.registerItem("android_mining_upgrade", io.github.zensavan.singulo.android.AndroidMiningUpgradeItem::new);
    public static final DeferredItem<io.github.zensavan.singulo.android.AndroidFellingUpgradeItem> ANDROID_FELLING_UPGRADE = ITEMS.registerItem("android_felling_upgrade", io.github.zensavan.singulo.android.AndroidFellingUpgradeItem::new);
    public static final DeferredItem<io.github.zensavan.singulo.android.AndroidFishingUpgradeItem> ANDROID_FISHING_UPGRADE = ITEMS.registerItem("android_fishing_upgrade", io.github.zensavan.singulo.android.AndroidFishingUpgradeItem::new);
    public static final DeferredItem<io.github.zensavan.singulo.android.AndroidFarmingUpgradeItem> ANDROID_FARMING_UPGRADE = ITEMS.registerItem("android_farming_upgrade", io.github.zensavan.singulo.android.AndroidFarmingUpgradeItem::new);
    /** One weapon module item for each kind, under the kind's id. */
    public static final java.util.Map<io.github.zensavan.singulo.android.AndroidWeaponModuleItem.Kind, DeferredItem<io.github.zensavan.singulo.android.AndroidWeaponModuleItem>> ANDROID_WEAPON_MODULES =
            java.util.Arrays.stream(io.github.zensavan.singulo.android.AndroidWeaponModuleItem.Kind.values()).collect(java.util.stream.Collectors.toUnmodifiableMap(
                    kind -> kind, kind -> ITEMS.registerItem(kind.id, p -> new io.github.zensavan.singulo.android.AndroidWeaponModuleItem(p, kind))));
    /** Decor: the teacup can also be set down as {@link SinguloBlocks#TEACUP}. Undyed, each is white. */
    public static final DeferredItem<io.github.zensavan.singulo.android.AndroidAccessoryItem> ANDROID_TEACUP = ITEMS.registerItem("android_teacup",
            p -> new io.github.zensavan.singulo.android.AndroidAccessoryItem(p, io.github.zensavan.singulo.android.AndroidAccessoryItem.HAND, "teacup", 0xFFFFFF));
    public static final DeferredItem<io.github.zensavan.singulo.android.AndroidAccessoryItem> ANDROID_RIBBON = ITEMS.registerItem("android_ribbon",
            p -> new io.github.zensavan.singulo.android.AndroidAccessoryItem(p, io.github.zensavan.singulo.android.AndroidAccessoryItem.HEAD, "ribbon", 0xFFFFFF));
    public static final DeferredItem<io.github.zensavan.singulo.android.AndroidAccessoryItem> ANDROID_GLASSES = ITEMS.registerItem("android_glasses",
            p -> new io.github.zensavan.singulo.android.AndroidAccessoryItem(p, io.github.zensavan.singulo.android.AndroidAccessoryItem.HEAD, "glasses", 0xFFFFFF));
    public static final DeferredItem<io.github.zensavan.singulo.android.AndroidAccessoryItem> ANDROID_CAPE = ITEMS.registerItem("android_cape",
            p -> new io.github.zensavan.singulo.android.AndroidAccessoryItem(p, io.github.zensavan.singulo.android.AndroidAccessoryItem.BACK, "cape", 0xFFFFFF));
    public static final DeferredItem<io.github.zensavan.singulo.android.AndroidAccessoryItem> ANDROID_BOUQUET = ITEMS.registerItem("android_bouquet",
            p -> new io.github.zensavan.singulo.android.AndroidAccessoryItem(p, io.github.zensavan.singulo.android.AndroidAccessoryItem.HAND, "bouquet", 0xFFFFFF));
    public static final DeferredItem<io.github.zensavan.singulo.android.AndroidAccessoryItem> ANDROID_APRON = ITEMS.registerItem("android_apron",
            p -> new io.github.zensavan.singulo.android.AndroidAccessoryItem(p, io.github.zensavan.singulo.android.AndroidAccessoryItem.WAIST, "apron", 0xFFFFFF));
    /** Parts the android code finds by id: the kit, one memory per kind, upgrades and repair kits. */
    public static final java.util.List<DeferredItem<net.minecraft.world.item.Item>> ANDROID_PARTS = java.util.stream.Stream.concat(
            java.util.stream.Stream.of("android_kit", "android_transfer_upgrade", "android_production_upgrade",
                    "android_factory_print_unit", "android_battery_upgrade", "android_repair_kit", "android_tank_upgrade",
                    "android_gas_tank_upgrade", "android_dual_tank_upgrade", "android_backpack_upgrade",
                    "android_reinforced_backpack_upgrade", "android_large_backpack_upgrade"),
            java.util.Arrays.stream(io.github.zensavan.singulo.android.AndroidKind.values()).map(kind -> "android_memory_" + kind.id))
            .map(ITEMS::registerSimpleItem).toList();

    // --- android work: blocks, cards, samples, glasses ---
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> ANDROID_WORK_CONSOLE = ITEMS.registerItem("android_work_console",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.ANDROID_WORK_CONSOLE.get(), p, 2));
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> ANDROID_SUPPLY_PORT = ITEMS.registerItem("android_supply_port",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.ANDROID_SUPPLY_PORT.get(), p, 2));
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> ANDROID_DELIVERY_PORT = ITEMS.registerItem("android_delivery_port",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.ANDROID_DELIVERY_PORT.get(), p, 2));
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> ANDROID_RECIPE_RACK = ITEMS.registerItem("android_recipe_rack",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.ANDROID_RECIPE_RACK.get(), p, 2));
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> ANDROID_WORKBENCH = ITEMS.registerItem("android_workbench",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.ANDROID_WORKBENCH.get(), p, 2));
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> ADVANCED_ANDROID_WORKBENCH = ITEMS.registerItem("advanced_android_workbench",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.ADVANCED_ANDROID_WORKBENCH.get(), p, 3));
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> QUANTUM_ANDROID_WORKBENCH = ITEMS.registerItem("quantum_android_workbench",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.QUANTUM_ANDROID_WORKBENCH.get(), p, 4));
    public static final DeferredItem<io.github.zensavan.singulo.android.work.RecipeCardItem> RECIPE_CARD = ITEMS.registerItem("recipe_card", io.github.zensavan.singulo.android.work.RecipeCardItem::new);
    public static final DeferredItem<io.github.zensavan.singulo.android.work.ProcedureCardItem> PROCEDURE_CARD = ITEMS.registerItem("procedure_card", io.github.zensavan.singulo.android.work.ProcedureCardItem::new);
    public static final DeferredItem<io.github.zensavan.singulo.android.work.WorkLocationCardItem> WORK_LOCATION_CARD = ITEMS.registerItem("work_location_card", io.github.zensavan.singulo.android.work.WorkLocationCardItem::new);
    public static final DeferredItem<io.github.zensavan.singulo.android.work.AreaCardItem> AREA_CARD = ITEMS.registerItem("area_card", io.github.zensavan.singulo.android.work.AreaCardItem::new);
    public static final DeferredItem<io.github.zensavan.singulo.android.work.FluidSampleItem> FLUID_SAMPLE = ITEMS.registerItem("fluid_sample", io.github.zensavan.singulo.android.work.FluidSampleItem::new);
    public static final DeferredItem<io.github.zensavan.singulo.android.work.ChemicalSampleItem> CHEMICAL_SAMPLE = ITEMS.registerItem("chemical_sample", io.github.zensavan.singulo.android.work.ChemicalSampleItem::new);
    public static final DeferredItem<io.github.zensavan.singulo.android.work.SurveyGlassesItem> SURVEY_GLASSES = ITEMS.registerItem("survey_glasses", io.github.zensavan.singulo.android.work.SurveyGlassesItem::new);

    /** The class only holds static registration constants, so it is never instantiated. */
    private SinguloItems() {
    }
}
