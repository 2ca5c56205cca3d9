/*
 * Declares the mod's items on one deferred item register. Most entries wrap a SinguloBlocks block
 * in a SinguloBlockItem with a progression stage. Several groups are built in bulk from enum
 * values or id lists into unmodifiable lists and maps. Each registration passes a factory, so
 * block holders and item constructors are only resolved when the registry builds the item, not
 * when this class loads. Static fields initialize from top to bottom, so ITEMS must be declared
 * before every field that uses it. The field order also fixes the register's entry order, which
 * TAB_ORDER replays with the HIDDEN paths filtered out.
 */
package io.github.zensavan.singulo.registry;

import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Singulo's items, including the block items. */
public final class SinguloItems {
    /**
     * Bound to the singulo namespace, so each id string below becomes singulo:<id>. Registering
     * the same id twice throws when the second field initializes. Registering after the item
     * registry event has fired also throws, so this class must finish loading before that event.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("singulo");

    // --- networks: block items ---
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> COPPER_WIRE = ITEMS.registerItem("copper_wire",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.COPPER_WIRE.get(), p, 1));
    /**
     * The int after the properties is the stage the item shows, the same slot machineStage and the
     * LAB_AND_DEVICES table fill. The cable sits at stage 3, between the copper wire's 1 and the
     * topological wire's 5.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> SUPERCONDUCTING_CABLE = ITEMS.registerItem("superconducting_cable",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.SUPERCONDUCTING_CABLE.get(), p, 3));
    /**
     * Stage 5. The four power conduits climb 1, 3, 5, 6 in declaration order.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> TOPOLOGICAL_WIRE = ITEMS.registerItem("topological_wire",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.TOPOLOGICAL_WIRE.get(), p, 5));
    /**
     * The horizon bus tops the power conduits at stage 6, as the horizon duct tops the fluid
     * conduits.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> HORIZON_BUS = ITEMS.registerItem("horizon_bus",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.HORIZON_BUS.get(), p, 6));
    /**
     * The fluid conduits mirror the power conduits stage for stage: pipe 1, vacuum jacketed pipe
     * 3, superfluid conduit 5, horizon duct 6.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> FLUID_PIPE = ITEMS.registerItem("fluid_pipe",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.FLUID_PIPE.get(), p, 1));
    /**
     * Stage 3, matching the superconducting cable.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> VACUUM_JACKETED_PIPE = ITEMS.registerItem("vacuum_jacketed_pipe",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.VACUUM_JACKETED_PIPE.get(), p, 3));
    /**
     * Stage 5, matching the topological wire.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> SUPERFLUID_CONDUIT = ITEMS.registerItem("superfluid_conduit",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.SUPERFLUID_CONDUIT.get(), p, 5));
    /**
     * Stage 6, the top of the fluid conduit run.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> HORIZON_DUCT = ITEMS.registerItem("horizon_duct",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.HORIZON_DUCT.get(), p, 6));
    /**
     * The pump shows stage 1, alongside the first pipe.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> FLUID_PUMP = ITEMS.registerItem("fluid_pump",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.FLUID_PUMP.get(), p, 1));
    /**
     * Uses its own item class, built from the block and the properties only, with no stage
     * argument, unlike the SinguloBlockItem entries around it.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.CreativeFluidTrashItem> CREATIVE_FLUID_TRASH = ITEMS.registerItem("creative_fluid_trash",
            p -> new io.github.zensavan.singulo.item.CreativeFluidTrashItem(SinguloBlocks.CREATIVE_FLUID_TRASH.get(), p));
    /**
     * The plain port and the multiblock port both show stage 2.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> PORT = ITEMS.registerItem("port",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.PORT.get(), p, 2));
    /**
     * The block comes from SinguloBlocks.MULTIBLOCK_PORT only when the factory runs; an unbound
     * holder fails at that point, not at class load.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> MULTIBLOCK_PORT = ITEMS.registerItem("multiblock_port",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.MULTIBLOCK_PORT.get(), p, 2));
    /**
     * The cooling tower block item shows stage 3, the same stage that machineStage gives
     * MachineType.COOLING_TOWER.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> COOLING_TOWER = ITEMS.registerItem("cooling_tower",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.COOLING_TOWER.get(), p, 3));
    /**
     * The registry id is cooling_tower_heat_exchange_core, not the field name, so lookups by id
     * must use that longer path. It shows stage 2, one below the tower itself.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> HEAT_EXCHANGE_CORE = ITEMS.registerItem("cooling_tower_heat_exchange_core",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.HEAT_EXCHANGE_CORE.get(), p, 2));
    /**
     * CoverFrameItem comes from the cable package and takes the block and a stage of 1, in the
     * same order as a SinguloBlockItem.
     */
    public static final DeferredItem<io.github.zensavan.singulo.cable.CoverFrameItem> COVER_FRAME = ITEMS.registerItem("cover_frame",
            p -> new io.github.zensavan.singulo.cable.CoverFrameItem(SinguloBlocks.COVER_FRAME.get(), p, 1));
    /** Packs machines into items, strips conduit covers and, in cable mode, takes conduit runs. */
    public static final DeferredItem<io.github.zensavan.singulo.item.RelocationWrenchItem> RELOCATION_WRENCH = ITEMS.registerItem("relocation_wrench",
            p -> new io.github.zensavan.singulo.item.RelocationWrenchItem(p, 1));

    // --- logistics: drones, food printer, dye station ---
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> DRONE_STATION = ITEMS.registerItem("drone_station",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.DRONE_STATION.get(), p, 3));
    /**
     * Both drone ports share the station's stage 3.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> DRONE_PORT = ITEMS.registerItem("drone_port",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.DRONE_PORT.get(), p, 3));
    /**
     * The fluid port also shows stage 3.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> FLUID_DRONE_PORT = ITEMS.registerItem("fluid_drone_port",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.FLUID_DRONE_PORT.get(), p, 3));
    /** The drone station's materials, looked up by id (DroneKind, DroneStationBlockEntity). */
    public static final DeferredItem<net.minecraft.world.item.Item> DRONE_KIT = ITEMS.registerSimpleItem("drone_kit");
    /**
     * A plain Item with default properties; registerSimpleItem supplies both the factory and the
     * properties.
     */
    public static final DeferredItem<net.minecraft.world.item.Item> DRONE_PHASE_UPGRADE = ITEMS.registerSimpleItem("drone_phase_upgrade");
    /**
     * Built in DroneKind declaration order, so index i holds the memory item of
     * DroneKind.values()[i]. Each id is the kind's memoryId, so two kinds sharing one id would
     * make registration throw.
     */
    public static final java.util.List<DeferredItem<net.minecraft.world.item.Item>> DRONE_MEMORIES = java.util.Arrays.stream(io.github.zensavan.singulo.drone.DroneKind.values())
            .map(kind -> ITEMS.registerSimpleItem(kind.memoryId)).toList();
    /** Tier prefixes of the crate ids, which the drone renderer and the port screen look up by name. */
    private static final String[] CRATE_TIERS = {"", "battery_", "large_battery_"};
    /** Item crates and fluid capsules of tiers 1 to 3 ("packing_crate", "battery_packing_crate", "large_battery_packing_crate"; "fluid_capsule" likewise). */
    public static final java.util.List<DeferredItem<io.github.zensavan.singulo.drone.DroneCrateItem>> DRONE_CRATES = java.util.stream.IntStream.rangeClosed(1, 3)
            .mapToObj(tier -> ITEMS.registerItem(CRATE_TIERS[tier - 1] + "packing_crate", p -> new io.github.zensavan.singulo.drone.DroneCrateItem(tier, p))).toList();
    /**
     * The tier-to-prefix mapping is the same as for the crates. For example, tier 2 reads
     * CRATE_TIERS[1], which is battery_, and gives battery_fluid_capsule. The list index is the
     * tier minus 1, and IntStream keeps tiers 1 to 3 in order.
     */
    public static final java.util.List<DeferredItem<io.github.zensavan.singulo.drone.FluidCapsuleItem>> FLUID_CAPSULES = java.util.stream.IntStream.rangeClosed(1, 3)
            .mapToObj(tier -> ITEMS.registerItem(CRATE_TIERS[tier - 1] + "fluid_capsule", p -> new io.github.zensavan.singulo.drone.FluidCapsuleItem(tier, p))).toList();
    /**
     * Stage 2 block item; the cartridge below it also shows stage 2.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> FOOD_PRINTER = ITEMS.registerItem("food_printer",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.FOOD_PRINTER.get(), p, 2));
    /**
     * Not a block item: FoodCartridgeItem takes only the properties and stage 2.
     */
    public static final DeferredItem<io.github.zensavan.singulo.food.FoodCartridgeItem> FOOD_CARTRIDGE = ITEMS.registerItem("food_cartridge",
            p -> new io.github.zensavan.singulo.food.FoodCartridgeItem(p, 2));
    /** One item per printed food, under the food's id (PrintedFood.item()). */
    public static final java.util.List<DeferredItem<io.github.zensavan.singulo.food.PrintedFoodItem>> PRINTED_FOODS = java.util.Arrays.stream(io.github.zensavan.singulo.food.PrintedFood.values())
            .map(food -> ITEMS.registerItem(food.id(), p -> new io.github.zensavan.singulo.food.PrintedFoodItem(p, 2, food))).toList();
    /**
     * Registered as jet_forge_core while the field is JET_FORGE. Stage 6 puts it level with the
     * horizon conduits.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> JET_FORGE = ITEMS.registerItem("jet_forge_core",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.JET_FORGE.get(), p, 6));
    /**
     * Shows stage 1 and takes no other arguments beyond the block.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> RGB_DYE_STATION = ITEMS.registerItem("rgb_dye_station",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.RGB_DYE_STATION.get(), p, 1));

    // --- glass and panel families (the mixed slabs have no item: they drop their halves) ---
    public static final java.util.List<DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem>> GLASS_AND_PANELS = java.util.stream.Stream.concat(
            java.util.stream.Stream.of(SinguloBlocks.WHITE_GLASS_PANEL, SinguloBlocks.BLACK_REINFORCED_GLASS, SinguloBlocks.COLLAPSAR_REINFORCED_GLASS,
                    SinguloBlocks.WHITE_STAR_GLASS_PANEL, SinguloBlocks.BLACK_STAR_GLASS, SinguloBlocks.COLLAPSAR_STAR_GLASS,
                    SinguloBlocks.WHITE_PANEL, SinguloBlocks.BLACK_REINFORCED_PANEL, SinguloBlocks.COLLAPSAR_REINFORCED_PANEL, SinguloBlocks.BROKEN_RUIN_GLASS),
            SinguloBlocks.VARIANTS.values().stream())
            .map(block -> ITEMS.registerItem(block.getId().getPath(), p -> new io.github.zensavan.singulo.item.SinguloBlockItem(block.get(), p, 1))).toList();

    // --- ruins: block items ---
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> RUIN_CACHE = ITEMS.registerItem("ruin_cache",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.RUIN_CACHE.get(), p, 3));
    /**
     * Stage 3, matching the ruin cache above it.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> GUARDIAN_CORE = ITEMS.registerItem("guardian_core",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.GUARDIAN_CORE.get(), p, 3));
    /**
     * The seal console is the only ruin block item at stage 4; the rest of this group shows 3.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> SEAL_CONSOLE = ITEMS.registerItem("seal_console",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.SEAL_CONSOLE.get(), p, 4));
    /**
     * The factory line and the factory conveyor below it each get their own id and their own block
     * holder, both at stage 3.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> FACTORY_LINE = ITEMS.registerItem("factory_line",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.FACTORY_LINE.get(), p, 3));
    /**
     * Registered under factory_conveyor at stage 3.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> FACTORY_CONVEYOR = ITEMS.registerItem("factory_conveyor",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.FACTORY_CONVEYOR.get(), p, 3));
    /**
     * Stage 3 anomaly emitter block item.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> ANOMALY_EMITTER = ITEMS.registerItem("anomaly_emitter",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.ANOMALY_EMITTER.get(), p, 3));
    /**
     * The lamp and its crimson variant are two separate ids, each backed by its own block holder.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> RUIN_LAMP = ITEMS.registerItem("ruin_lamp",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.RUIN_LAMP.get(), p, 3));
    /**
     * The crimson lamp resolves SinguloBlocks.RUIN_LAMP_CRIMSON only inside the factory.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> RUIN_LAMP_CRIMSON = ITEMS.registerItem("ruin_lamp_crimson",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.RUIN_LAMP_CRIMSON.get(), p, 3));
    /**
     * Stage 3 echo projector.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> ECHO_PROJECTOR = ITEMS.registerItem("echo_projector",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.ECHO_PROJECTOR.get(), p, 3));
    /**
     * The relay closes the ruin group at stage 3.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> RUIN_RELAY = ITEMS.registerItem("ruin_relay",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.RUIN_RELAY.get(), p, 3));

    // --- machine devices: block items ---
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> THERMOELECTRIC_GENERATOR = ITEMS.registerItem("thermoelectric_generator",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.THERMOELECTRIC_GENERATOR.get(), p, 2));
    /**
     * The SMES cell shows stage 3, and the SMES module below it shows stage 4.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> SMES_CELL = ITEMS.registerItem("smes_cell",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.SMES_CELL.get(), p, 3));
    /**
     * One stage above the cell.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> SMES_MODULE = ITEMS.registerItem("smes_module",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.SMES_MODULE.get(), p, 4));
    /**
     * Stage 3 turbine.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> CRYOGENIC_TURBINE = ITEMS.registerItem("cryogenic_turbine",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.CRYOGENIC_TURBINE.get(), p, 3));
    /**
     * The muon collector shows stage 3, one below the neutrino observatory.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> COSMIC_MUON_COLLECTOR = ITEMS.registerItem("cosmic_muon_collector",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.COSMIC_MUON_COLLECTOR.get(), p, 3));
    /**
     * Stage 4 observatory block item.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> NEUTRINO_OBSERVATORY = ITEMS.registerItem("neutrino_observatory",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.NEUTRINO_OBSERVATORY.get(), p, 4));
    /**
     * Registered as worldline_anchor although the field name ends in SMALL. The advanced anchor
     * below adds the prefix advanced_ instead.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> WORLDLINE_ANCHOR_SMALL = ITEMS.registerItem("worldline_anchor",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.WORLDLINE_ANCHOR_SMALL.get(), p, 3));
    /**
     * The id advanced_worldline_anchor puts the prefix first, and the item shows stage 4, one
     * above the small anchor.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> WORLDLINE_ANCHOR_ADVANCED = ITEMS.registerItem("advanced_worldline_anchor",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.WORLDLINE_ANCHOR_ADVANCED.get(), p, 4));
    /**
     * Stage 3 stabilizer.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> INERTIAL_STABILIZER = ITEMS.registerItem("inertial_stabilizer",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.INERTIAL_STABILIZER.get(), p, 3));
    /**
     * Stage 4 heat engine.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> QUANTUM_HEAT_ENGINE = ITEMS.registerItem("quantum_heat_engine",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.QUANTUM_HEAT_ENGINE.get(), p, 4));
    /**
     * Stage 5, one of the higher stages among the machine devices.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> DEGENERATE_FURNACE_CONTROLLER = ITEMS.registerItem("degenerate_furnace_controller",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.DEGENERATE_FURNACE_CONTROLLER.get(), p, 5));
    /**
     * Stage 4 probe station.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> PROBE_STATION = ITEMS.registerItem("probe_station",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.PROBE_STATION.get(), p, 4));
    /**
     * The shield tower core shows stage 5. The shield permit further down passes 4 to its own item
     * class.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> SHIELD_TOWER_CORE = ITEMS.registerItem("shield_tower_core",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.SHIELD_TOWER_CORE.get(), p, 5));
    /**
     * Stage 5 Tipler core.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> TIPLER_CORE = ITEMS.registerItem("tipler_core",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.TIPLER_CORE.get(), p, 5));
    /**
     * The creative energy source shows stage 1, like the copper wire.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> CREATIVE_ENERGY_SOURCE = ITEMS.registerItem("creative_energy_source",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.CREATIVE_ENERGY_SOURCE.get(), p, 1));
    /**
     * Stage 2 fuel cell.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> HYDROGEN_FUEL_CELL = ITEMS.registerItem("hydrogen_fuel_cell",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.HYDROGEN_FUEL_CELL.get(), p, 2));
    /**
     * Stage 3 reactor block item.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> MUON_FUSION_REACTOR = ITEMS.registerItem("muon_fusion_reactor",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.MUON_FUSION_REACTOR.get(), p, 3));
    /**
     * The detector closes the machine devices at stage 4.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> GRAVITATIONAL_WAVE_DETECTOR = ITEMS.registerItem("gravitational_wave_detector",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.GRAVITATIONAL_WAVE_DETECTOR.get(), p, 4));

    // --- recipe machines and the other structure controllers, with their hull parts ---
    /** One block item per single-block recipe machine, under its station id. */
    public static final java.util.List<DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem>> MACHINES = SinguloBlocks.MACHINES.entrySet().stream()
            .map(entry -> ITEMS.registerItem(entry.getKey().id(),
                    p -> new io.github.zensavan.singulo.item.SinguloBlockItem(entry.getValue().get(), p, machineStage(entry.getKey())))).toList();
    /**
     * Each pair holds a block holder and its stage. The item id is read from the block holder's
     * own path, so each item id always equals its block id. Stream.of keeps the listed order, so
     * the list's order and the register's order follow this table.
     */
    public static final java.util.List<DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem>> STRUCTURES = java.util.stream.Stream.of(
            java.util.Map.entry(SinguloBlocks.PARTICLE_ACCELERATOR, 4), java.util.Map.entry(SinguloBlocks.DEGENERATE_COMPACTOR, 4),
            java.util.Map.entry(SinguloBlocks.CASIMIR_CAVITY, 4), java.util.Map.entry(SinguloBlocks.FOCUSING_MAGNET, 3),
            java.util.Map.entry(SinguloBlocks.REACTOR_SHELL, 4), java.util.Map.entry(SinguloBlocks.MIRROR_PLATE, 3),
            java.util.Map.entry(SinguloBlocks.GYRO_DRIVE, 4), java.util.Map.entry(SinguloBlocks.EXTRACTION_PORT, 4))
            .map(entry -> ITEMS.registerItem(entry.getKey().getId().getPath(),
                    p -> new io.github.zensavan.singulo.item.SinguloBlockItem(entry.getKey().get(), p, entry.getValue()))).toList();

    /** The progression stage a recipe machine's item shows: the stage its station's first recipes open at. */
    private static int machineStage(io.github.zensavan.singulo.machine.MachineType type) {
        // A switch expression over an enum with no default must cover every MachineType constant
        // to compile, so adding a MachineType needs a case here. For example, KILN returns 1, and
        // the kiln's machine item then shows stage 1.
        return switch (type) {
            // The entry-level stations.
            case KILN, COMPRESSOR -> 1;
            // Stage 2 stations.
            case PRECISION_ASSEMBLER, ARCHIVE_TERMINAL -> 2;
            // COOLING_TOWER at 3 matches the stage of the standalone cooling tower block item.
            case CATALYTIC_REACTOR, COOLING_TOWER -> 3;
            // Five types share stage 4. Three of them have the same names as blocks that
            // STRUCTURES also gives stage 4.
            case TIME_CRYSTAL_INCUBATOR, ECHO_RESONATOR, PARTICLE_ACCELERATOR, DEGENERATE_COMPACTOR, CASIMIR_CAVITY -> 4;
            // The only type at stage 5.
            case SINGULARITY_ENCAPSULATOR -> 5;
        };
    }

    // --- androids: block items, tools, upgrades, accessories and parts ---
    public static final DeferredItem<net.minecraft.world.item.BlockItem> ANDROID_STATION = ITEMS.registerSimpleBlockItem(SinguloBlocks.ANDROID_STATION);
    /**
     * registerSimpleBlockItem takes its id from the block holder and builds a plain BlockItem with
     * default properties. These android blocks therefore carry no stage, unlike the
     * SinguloBlockItem entries.
     */
    public static final DeferredItem<net.minecraft.world.item.BlockItem> RUIN_ANDROID_FABRICATOR = ITEMS.registerSimpleBlockItem(SinguloBlocks.RUIN_ANDROID_FABRICATOR);
    /**
     * Plain block item for the barrier glass.
     */
    public static final DeferredItem<net.minecraft.world.item.BlockItem> ANDROID_BARRIER_GLASS = ITEMS.registerSimpleBlockItem(SinguloBlocks.ANDROID_BARRIER_GLASS);
    /**
     * The patterned barrier glass gets its own id from its block holder.
     */
    public static final DeferredItem<net.minecraft.world.item.BlockItem> ANDROID_BARRIER_GLASS_PATTERNED = ITEMS.registerSimpleBlockItem(SinguloBlocks.ANDROID_BARRIER_GLASS_PATTERNED);
    /**
     * Plain block item for the patterned gate glass.
     */
    public static final DeferredItem<net.minecraft.world.item.BlockItem> ANDROID_GATE_GLASS_PATTERNED = ITEMS.registerSimpleBlockItem(SinguloBlocks.ANDROID_GATE_GLASS_PATTERNED);
    /** Chargers MK1 to MK3. */
    public static final DeferredItem<io.github.zensavan.singulo.android.AndroidChargerItem> ANDROID_CHARGER = ITEMS.registerItem("android_charger",
            p -> new io.github.zensavan.singulo.android.AndroidChargerItem(p, io.github.zensavan.singulo.android.AndroidChargerItem.Tier.MK1));
    /**
     * The same AndroidChargerItem class with Tier.MK2; only the tier constant and the id differ.
     */
    public static final DeferredItem<io.github.zensavan.singulo.android.AndroidChargerItem> ANDROID_CHARGER_2 = ITEMS.registerItem("android_charger_2",
            p -> new io.github.zensavan.singulo.android.AndroidChargerItem(p, io.github.zensavan.singulo.android.AndroidChargerItem.Tier.MK2));
    /**
     * The MK3 tier under android_charger_3.
     */
    public static final DeferredItem<io.github.zensavan.singulo.android.AndroidChargerItem> ANDROID_CHARGER_3 = ITEMS.registerItem("android_charger_3",
            p -> new io.github.zensavan.singulo.android.AndroidChargerItem(p, io.github.zensavan.singulo.android.AndroidChargerItem.Tier.MK3));
    /** Portable printers for one and for two units. */
    public static final DeferredItem<io.github.zensavan.singulo.android.PortableAndroidPrinterItem> PORTABLE_ANDROID_PRINTER = ITEMS.registerItem("portable_android_printer",
            p -> new io.github.zensavan.singulo.android.PortableAndroidPrinterItem(p, 1));
    /**
     * Same class as the first printer, with 2 passed in place of 1.
     */
    public static final DeferredItem<io.github.zensavan.singulo.android.PortableAndroidPrinterItem> PORTABLE_ANDROID_PRINTER_2 = ITEMS.registerItem("portable_android_printer_2",
            p -> new io.github.zensavan.singulo.android.PortableAndroidPrinterItem(p, 2));
    /**
     * Constructor reference: AndroidArmorPlateItem's constructor takes only the Item.Properties
     * the register passes.
     */
    public static final DeferredItem<io.github.zensavan.singulo.android.AndroidArmorPlateItem> ANDROID_ARMOR_PLATE = ITEMS.registerItem("android_armor_plate", io.github.zensavan.singulo.android.AndroidArmorPlateItem::new);
    /**
     * Each upgrade below is built by a constructor reference, so each class needs a constructor
     * that takes properties alone.
     */
    public static final DeferredItem<io.github.zensavan.singulo.android.AndroidMiningUpgradeItem> ANDROID_MINING_UPGRADE = ITEMS.registerItem("android_mining_upgrade", io.github.zensavan.singulo.android.AndroidMiningUpgradeItem::new);
    /**
     * Felling upgrade, built by constructor reference.
     */
    public static final DeferredItem<io.github.zensavan.singulo.android.AndroidFellingUpgradeItem> ANDROID_FELLING_UPGRADE = ITEMS.registerItem("android_felling_upgrade", io.github.zensavan.singulo.android.AndroidFellingUpgradeItem::new);
    /**
     * Fishing upgrade, built by constructor reference.
     */
    public static final DeferredItem<io.github.zensavan.singulo.android.AndroidFishingUpgradeItem> ANDROID_FISHING_UPGRADE = ITEMS.registerItem("android_fishing_upgrade", io.github.zensavan.singulo.android.AndroidFishingUpgradeItem::new);
    /**
     * Farming upgrade, the last of the four work upgrades.
     */
    public static final DeferredItem<io.github.zensavan.singulo.android.AndroidFarmingUpgradeItem> ANDROID_FARMING_UPGRADE = ITEMS.registerItem("android_farming_upgrade", io.github.zensavan.singulo.android.AndroidFarmingUpgradeItem::new);
    /** One weapon module item for each kind, under the kind's id. */
    public static final java.util.Map<io.github.zensavan.singulo.android.AndroidWeaponModuleItem.Kind, DeferredItem<io.github.zensavan.singulo.android.AndroidWeaponModuleItem>> ANDROID_WEAPON_MODULES =
            java.util.Arrays.stream(io.github.zensavan.singulo.android.AndroidWeaponModuleItem.Kind.values()).collect(java.util.stream.Collectors.toUnmodifiableMap(
                    kind -> kind, kind -> ITEMS.registerItem(kind.id, p -> new io.github.zensavan.singulo.android.AndroidWeaponModuleItem(p, kind))));
    /** Decor: the teacup can also be set down as {@link SinguloBlocks#TEACUP}. Undyed, each is white. */
    public static final DeferredItem<io.github.zensavan.singulo.android.AndroidAccessoryItem> ANDROID_TEACUP = ITEMS.registerItem("android_teacup",
            p -> new io.github.zensavan.singulo.android.AndroidAccessoryItem(p, io.github.zensavan.singulo.android.AndroidAccessoryItem.HAND, "teacup", 0xFFFFFF));
    /**
     * The ribbon takes the HEAD slot constant, like the glasses below.
     */
    public static final DeferredItem<io.github.zensavan.singulo.android.AndroidAccessoryItem> ANDROID_RIBBON = ITEMS.registerItem("android_ribbon",
            p -> new io.github.zensavan.singulo.android.AndroidAccessoryItem(p, io.github.zensavan.singulo.android.AndroidAccessoryItem.HEAD, "ribbon", 0xFFFFFF));
    /**
     * Glasses, also in the HEAD slot.
     */
    public static final DeferredItem<io.github.zensavan.singulo.android.AndroidAccessoryItem> ANDROID_GLASSES = ITEMS.registerItem("android_glasses",
            p -> new io.github.zensavan.singulo.android.AndroidAccessoryItem(p, io.github.zensavan.singulo.android.AndroidAccessoryItem.HEAD, "glasses", 0xFFFFFF));
    /**
     * The cape is the only accessory in the BACK slot.
     */
    public static final DeferredItem<io.github.zensavan.singulo.android.AndroidAccessoryItem> ANDROID_CAPE = ITEMS.registerItem("android_cape",
            p -> new io.github.zensavan.singulo.android.AndroidAccessoryItem(p, io.github.zensavan.singulo.android.AndroidAccessoryItem.BACK, "cape", 0xFFFFFF));
    /**
     * The bouquet shares the HAND slot with the teacup.
     */
    public static final DeferredItem<io.github.zensavan.singulo.android.AndroidAccessoryItem> ANDROID_BOUQUET = ITEMS.registerItem("android_bouquet",
            p -> new io.github.zensavan.singulo.android.AndroidAccessoryItem(p, io.github.zensavan.singulo.android.AndroidAccessoryItem.HAND, "bouquet", 0xFFFFFF));
    /**
     * The apron is the only accessory in the WAIST slot.
     */
    public static final DeferredItem<io.github.zensavan.singulo.android.AndroidAccessoryItem> ANDROID_APRON = ITEMS.registerItem("android_apron",
            p -> new io.github.zensavan.singulo.android.AndroidAccessoryItem(p, io.github.zensavan.singulo.android.AndroidAccessoryItem.WAIST, "apron", 0xFFFFFF));
    /** Parts the android code finds by id: the kit, upgrades and repair kits. */
    public static final java.util.List<DeferredItem<net.minecraft.world.item.Item>> ANDROID_PARTS = java.util.stream.Stream.of(
                    "android_kit", "android_transfer_upgrade", "android_production_upgrade",
                    "android_factory_print_unit", "android_battery_upgrade", "android_repair_kit", "android_tank_upgrade",
                    "android_gas_tank_upgrade", "android_dual_tank_upgrade", "android_backpack_upgrade",
                    "android_reinforced_backpack_upgrade", "android_large_backpack_upgrade")
            .map(ITEMS::registerSimpleItem).toList();
    /** One memory core per kind, found by {@link io.github.zensavan.singulo.android.AndroidKind#memoryId}; the hidden kinds' are epic. */
    public static final java.util.Map<io.github.zensavan.singulo.android.AndroidKind, DeferredItem<net.minecraft.world.item.Item>> ANDROID_MEMORIES =
            java.util.Arrays.stream(io.github.zensavan.singulo.android.AndroidKind.values()).collect(java.util.stream.Collectors.toUnmodifiableMap(
                    kind -> kind, kind -> ITEMS.registerSimpleItem(kind.memoryId(), new net.minecraft.world.item.Item.Properties()
                            .rarity(kind.origin == io.github.zensavan.singulo.android.AndroidKind.Origin.HIDDEN
                                    ? net.minecraft.world.item.Rarity.EPIC : net.minecraft.world.item.Rarity.COMMON))));

    // --- android work: blocks, cards, samples, glasses ---
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> ANDROID_WORK_CONSOLE = ITEMS.registerItem("android_work_console",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.ANDROID_WORK_CONSOLE.get(), p, 2));
    /**
     * Supply and delivery ports both show stage 2, like the work console.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> ANDROID_SUPPLY_PORT = ITEMS.registerItem("android_supply_port",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.ANDROID_SUPPLY_PORT.get(), p, 2));
    /**
     * Delivery port at stage 2.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> ANDROID_DELIVERY_PORT = ITEMS.registerItem("android_delivery_port",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.ANDROID_DELIVERY_PORT.get(), p, 2));
    /**
     * The recipe rack shows stage 2.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> ANDROID_RECIPE_RACK = ITEMS.registerItem("android_recipe_rack",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.ANDROID_RECIPE_RACK.get(), p, 2));
    /**
     * The workbenches climb one stage per tier: 2, 3, 4.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> ANDROID_WORKBENCH = ITEMS.registerItem("android_workbench",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.ANDROID_WORKBENCH.get(), p, 2));
    /**
     * Advanced workbench at stage 3.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> ADVANCED_ANDROID_WORKBENCH = ITEMS.registerItem("advanced_android_workbench",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.ADVANCED_ANDROID_WORKBENCH.get(), p, 3));
    /**
     * Quantum workbench at stage 4, the top of the workbench line.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> QUANTUM_ANDROID_WORKBENCH = ITEMS.registerItem("quantum_android_workbench",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.QUANTUM_ANDROID_WORKBENCH.get(), p, 4));
    /**
     * The cards and samples below are each built by a constructor reference, so each class
     * supplies its own properties-only constructor, and no stage is passed here.
     */
    public static final DeferredItem<io.github.zensavan.singulo.android.work.RecipeCardItem> RECIPE_CARD = ITEMS.registerItem("recipe_card", io.github.zensavan.singulo.android.work.RecipeCardItem::new);
    /**
     * Procedure card, built by constructor reference.
     */
    public static final DeferredItem<io.github.zensavan.singulo.android.work.ProcedureCardItem> PROCEDURE_CARD = ITEMS.registerItem("procedure_card", io.github.zensavan.singulo.android.work.ProcedureCardItem::new);
    /**
     * Work location card, built by constructor reference.
     */
    public static final DeferredItem<io.github.zensavan.singulo.android.work.WorkLocationCardItem> WORK_LOCATION_CARD = ITEMS.registerItem("work_location_card", io.github.zensavan.singulo.android.work.WorkLocationCardItem::new);
    /**
     * Area card, built by constructor reference.
     */
    public static final DeferredItem<io.github.zensavan.singulo.android.work.AreaCardItem> AREA_CARD = ITEMS.registerItem("area_card", io.github.zensavan.singulo.android.work.AreaCardItem::new);
    /**
     * Fluid sample, built by constructor reference.
     */
    public static final DeferredItem<io.github.zensavan.singulo.android.work.FluidSampleItem> FLUID_SAMPLE = ITEMS.registerItem("fluid_sample", io.github.zensavan.singulo.android.work.FluidSampleItem::new);
    /**
     * Chemical sample, built by constructor reference.
     */
    public static final DeferredItem<io.github.zensavan.singulo.android.work.ChemicalSampleItem> CHEMICAL_SAMPLE = ITEMS.registerItem("chemical_sample", io.github.zensavan.singulo.android.work.ChemicalSampleItem::new);
    /**
     * Survey glasses, built by constructor reference.
     */
    public static final DeferredItem<io.github.zensavan.singulo.android.work.SurveyGlassesItem> SURVEY_GLASSES = ITEMS.registerItem("survey_glasses", io.github.zensavan.singulo.android.work.SurveyGlassesItem::new);

    // --- lab, wormholes, reactor, vault, cosmic chambers, Genesis, monitor: block items ---
    /** The block items of these parts, by block id, each at its progression stage. */
    public static final java.util.List<DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem>> LAB_AND_DEVICES = java.util.stream.Stream.of(
            java.util.Map.entry(SinguloBlocks.PRESSURE_HULL, 3), java.util.Map.entry(SinguloBlocks.WELDED_HATCH, 3),
            java.util.Map.entry(SinguloBlocks.PRESSURE_GLASS, 3), java.util.Map.entry(SinguloBlocks.LAB_TILES, 1),
            java.util.Map.entry(SinguloBlocks.LAB_FRAME, 1), java.util.Map.entry(SinguloBlocks.LAB_PANEL, 1),
            java.util.Map.entry(SinguloBlocks.LAB_PANEL_LINED, 1), java.util.Map.entry(SinguloBlocks.PAPER_STACK, 1),
            java.util.Map.entry(SinguloBlocks.LAB_TERMINAL, 2), java.util.Map.entry(SinguloBlocks.LAB_DOOR, 2),
            java.util.Map.entry(SinguloBlocks.WHITE_SLIDING_DOOR, 1), java.util.Map.entry(SinguloBlocks.VENDING_MACHINE, 2),
            java.util.Map.entry(SinguloBlocks.COFFEE_MAKER, 1), java.util.Map.entry(SinguloBlocks.BULKHEAD, 3),
            java.util.Map.entry(SinguloBlocks.ROOM_LIGHT, 1), java.util.Map.entry(SinguloBlocks.FACILITY_LIGHT, 1),
            java.util.Map.entry(SinguloBlocks.EMERGENCY_LIGHT, 1), java.util.Map.entry(SinguloBlocks.SERVER_RACK, 2),
            java.util.Map.entry(SinguloBlocks.REACTOR_CORE, 3), java.util.Map.entry(SinguloBlocks.POWER_CONDUIT, 2),
            java.util.Map.entry(SinguloBlocks.REACTOR_CONSOLE, 3), java.util.Map.entry(SinguloBlocks.RAYLEIGH_PANEL, 2),
            java.util.Map.entry(SinguloBlocks.LAB_RAYLEIGH_PANEL, 2), java.util.Map.entry(SinguloBlocks.WORMHOLE_MOUTH, 5),
            java.util.Map.entry(SinguloBlocks.WORMHOLE_PORT, 5), java.util.Map.entry(SinguloBlocks.WORMHOLE_GENERATOR, 5),
            java.util.Map.entry(SinguloBlocks.WORMHOLE_STABILIZER, 5), java.util.Map.entry(SinguloBlocks.PENROSE_REACTOR, 5),
            java.util.Map.entry(SinguloBlocks.HORIZON_VAULT, 4), java.util.Map.entry(SinguloBlocks.SUSPENSION_RESERVOIR, 5),
            java.util.Map.entry(SinguloBlocks.PASTA_ACCUMULATOR, 5), java.util.Map.entry(SinguloBlocks.TIDAL_SPINDLE, 5),
            java.util.Map.entry(SinguloBlocks.TIDAL_SPINDLE_CRADLE, 5), java.util.Map.entry(SinguloBlocks.GENESIS_CORE, 6),
            java.util.Map.entry(SinguloBlocks.SIMPLE.get("genesis_frame"), 6), java.util.Map.entry(SinguloBlocks.SIMPLE.get("genesis_pylon"), 6),
            java.util.Map.entry(SinguloBlocks.DESK_MONITOR, 2))
            .map(entry -> ITEMS.registerItem(entry.getKey().getId().getPath(),
                    p -> new io.github.zensavan.singulo.item.SinguloBlockItem(entry.getKey().get(), p, entry.getValue()))).toList();
    /** The two mouths of a fresh wormhole, made in pairs by the generator. */
    public static final DeferredItem<io.github.zensavan.singulo.wormhole.UnstableMouthItem> UNSTABLE_WORMHOLE_MOUTH = ITEMS.registerItem("unstable_wormhole_mouth",
            p -> new io.github.zensavan.singulo.wormhole.UnstableMouthItem(p, 5));

    // --- gravity, nature and dark matter: block items ---
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> GRAVITY_PANEL_RECEIVER = ITEMS.registerItem("gravity_panel_receiver",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.GRAVITY_PANEL_RECEIVER.get(), p, 3));
    /**
     * Stage 3, like the gravity panel receiver above.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> IMPACT_GENERATOR = ITEMS.registerItem("impact_generator",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.IMPACT_GENERATOR.get(), p, 3));
    /**
     * Stage 3 low gravity panel.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> LOW_GRAVITY_PANEL = ITEMS.registerItem("low_gravity_panel",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.LOW_GRAVITY_PANEL.get(), p, 3));
    /**
     * The zero gravity block and its controller below both show stage 3.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> ZERO_GRAVITY_BLOCK = ITEMS.registerItem("zero_gravity_block",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.ZERO_GRAVITY_BLOCK.get(), p, 3));
    /**
     * Controller for the zero gravity group, at stage 3.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> ZERO_GRAVITY_CONTROLLER = ITEMS.registerItem("zero_gravity_controller",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.ZERO_GRAVITY_CONTROLLER.get(), p, 3));
    /**
     * The meteorite blocks all show stage 2.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> METEORITE_CORE = ITEMS.registerItem("meteorite_core",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.METEORITE_CORE.get(), p, 2));
    /**
     * Stage 2 crust.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> METEORITE_CRUST = ITEMS.registerItem("meteorite_crust",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.METEORITE_CRUST.get(), p, 2));
    /**
     * Stage 2 iron chunk.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> METEORIC_IRON_CHUNK = ITEMS.registerItem("meteoric_iron_chunk",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.METEORIC_IRON_CHUNK.get(), p, 2));
    /**
     * Stage 2 stardust cluster.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> STARDUST_CLUSTER = ITEMS.registerItem("stardust_cluster",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.STARDUST_CLUSTER.get(), p, 2));
    /**
     * The deep sea collector shows stage 3, one below the void collector.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> DEEP_SEA_COLLECTOR = ITEMS.registerItem("deep_sea_collector",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.DEEP_SEA_COLLECTOR.get(), p, 3));
    /**
     * Stage 4 void collector.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> VOID_COLLECTOR = ITEMS.registerItem("void_collector",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.VOID_COLLECTOR.get(), p, 4));
    /**
     * Stage 3 tower.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> KERAUNOS_TOWER = ITEMS.registerItem("keraunos_tower",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.KERAUNOS_TOWER.get(), p, 3));
    /**
     * Registered as gravitational_containment_tank while the field is CONTAINMENT_TANK, at stage
     * 4.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> CONTAINMENT_TANK = ITEMS.registerItem("gravitational_containment_tank",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.CONTAINMENT_TANK.get(), p, 4));
    /**
     * The halo collector closes this group at stage 4.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloBlockItem> HALO_COLLECTOR = ITEMS.registerItem("halo_collector",
            p -> new io.github.zensavan.singulo.item.SinguloBlockItem(SinguloBlocks.HALO_COLLECTOR.get(), p, 4));

    // --- gear and tools ---
    public static final DeferredItem<io.github.zensavan.singulo.item.AfterglowWingsItem> AFTERGLOW_WINGS = ITEMS.registerItem("afterglow_wings",
            io.github.zensavan.singulo.item.AfterglowWingsItem::new);
    /**
     * The second argument is passed as is: 100_000 here and 400_000 for the graviton manipulator
     * below.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.GravityGauntletItem> INERTIAL_CONTROL_GAUNTLET = ITEMS.registerItem("inertial_control_gauntlet",
            p -> new io.github.zensavan.singulo.item.GravityGauntletItem(p, 100_000));
    /**
     * Its class takes properties plus 400_000, four times the gauntlet's figure.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.GravitonManipulatorItem> GRAVITON_MANIPULATOR = ITEMS.registerItem("graviton_manipulator",
            p -> new io.github.zensavan.singulo.item.GravitonManipulatorItem(p, 400_000));
    /**
     * Built by constructor reference from properties alone.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.GravityBootsItem> GRAVITY_BOOTS = ITEMS.registerItem("gravity_boots",
            io.github.zensavan.singulo.item.GravityBootsItem::new);
    /**
     * Passes 100_000, the same figure as the gauntlet.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.MetricDriveItem> METRIC_DRIVE = ITEMS.registerItem("metric_drive",
            p -> new io.github.zensavan.singulo.item.MetricDriveItem(p, 100_000));
    /**
     * Built by constructor reference from properties alone.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.DimensionalPocketItem> DIMENSIONAL_POCKET = ITEMS.registerItem("dimensional_pocket",
            io.github.zensavan.singulo.item.DimensionalPocketItem::new);
    /** Given to every player at the first login (HandbookItem.onLogin finds it by id). */
    public static final DeferredItem<io.github.zensavan.singulo.item.HandbookItem> HANDBOOK = ITEMS.registerItem("handbook",
            io.github.zensavan.singulo.item.HandbookItem::new);
    /**
     * The explorer compass passes 3, and the meteor compass below passes 2.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.ExplorerCompassItem> EXPLORER_COMPASS = ITEMS.registerItem("explorer_compass",
            p -> new io.github.zensavan.singulo.item.ExplorerCompassItem(p, 3));
    /**
     * Passes 2 to MeteorCompassItem.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.MeteorCompassItem> METEOR_COMPASS = ITEMS.registerItem("meteor_compass",
            p -> new io.github.zensavan.singulo.item.MeteorCompassItem(p, 2));
    /**
     * Passes 2 to HoloProjectorItem.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.HoloProjectorItem> HOLO_PROJECTOR = ITEMS.registerItem("holo_projector",
            p -> new io.github.zensavan.singulo.item.HoloProjectorItem(p, 2));
    /** Shows the observatories around its holder; its energy is the item capability. */
    public static final DeferredItem<io.github.zensavan.singulo.item.SinguloItem> NEUTRINO_SCANNER = ITEMS.registerItem("neutrino_scanner",
            p -> new io.github.zensavan.singulo.item.SinguloItem(p.stacksTo(1), 3, false));
    /**
     * The fluids from SinguloFluids.ALL have no placed block, so canisters like this one, along
     * with tanks and pipes, are where those fluids are held as items.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.FluidCanisterItem> FLUID_CANISTER = ITEMS.registerItem("fluid_canister",
            p -> new io.github.zensavan.singulo.item.FluidCanisterItem(p, 1));
    /**
     * Built by constructor reference from properties alone.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.FacilityReconstructorItem> FACILITY_RECONSTRUCTOR = ITEMS.registerItem("facility_reconstructor",
            io.github.zensavan.singulo.item.FacilityReconstructorItem::new);
    /**
     * The permit's own class takes 4 after the properties.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.ShieldPermitItem> SHIELD_PERMIT = ITEMS.registerItem("shield_permit",
            p -> new io.github.zensavan.singulo.item.ShieldPermitItem(p, 4));
    /**
     * Built by constructor reference from properties alone.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.CreativeCatalystItem> CREATIVE_CATALYST = ITEMS.registerItem("creative_catalyst",
            io.github.zensavan.singulo.item.CreativeCatalystItem::new);
    /** Blueprints stay in the grid when crafted with: the lab furniture and the Rayleigh panel. */
    public static final DeferredItem<io.github.zensavan.singulo.item.BlueprintItem> BLUEPRINT_LAB_FURNITURE = ITEMS.registerItem("blueprint_lab_furniture",
            p -> new io.github.zensavan.singulo.item.BlueprintItem(p, 3));
    /**
     * Same BlueprintItem class and argument as the lab furniture blueprint; only the id differs.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.BlueprintItem> BLUEPRINT_RAYLEIGH = ITEMS.registerItem("blueprint_rayleigh",
            p -> new io.github.zensavan.singulo.item.BlueprintItem(p, 3));
    /** The four drinks, by the look DrinkItem knows them by. */
    public static final java.util.List<DeferredItem<io.github.zensavan.singulo.item.DrinkItem>> DRINKS = java.util.stream.Stream.of(
                    "canned_soda", "sports_drink", "energy_drink", "coffee")
            .map(look -> ITEMS.registerItem(look, p -> new io.github.zensavan.singulo.item.DrinkItem(p, 1, look))).toList();

    // --- catalysts and worn originals ---
    /** Catalysts of tiers 1 to 4; a fresh one's uses are its lifetime in ticks (UsesHelper.baseMax). */
    public static final DeferredItem<io.github.zensavan.singulo.item.UsesItem> MUON_CATALYST = catalyst("muon_catalyst", 2, 1,
            io.github.zensavan.singulo.generated.ServerConfig.MUON_LIFETIME_MINUTES);
    /**
     * Stage 3, tier 2: each step up the catalyst line raises both figures by one.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.UsesItem> BOSE_CONDENSATE_CATALYST = catalyst("bose_condensate_catalyst", 3, 2,
            io.github.zensavan.singulo.generated.ServerConfig.BOSE_LIFETIME_MINUTES);
    /**
     * Stage 4, tier 3.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.UsesItem> TIME_CRYSTAL_CATALYST = catalyst("time_crystal_catalyst", 4, 3,
            io.github.zensavan.singulo.generated.ServerConfig.TIME_CRYSTAL_LIFETIME_MINUTES);
    /**
     * Singularity core at stage 5, tier 4, the top catalyst.
     */
    public static final DeferredItem<io.github.zensavan.singulo.item.UsesItem> SINGULARITY_CORE = catalyst("singularity_core", 5, 4,
            io.github.zensavan.singulo.generated.ServerConfig.SINGULARITY_LIFETIME_MINUTES);

    /**
     * getDefault() reads the spec's built-in value, so it works during class load. get() would
     * need the loaded config, and ModConfigSpec throws if it is read before loading. Server edits
     * to the lifetime therefore never change an item's base uses. For example, a default of 10
     * minutes gives 10 × TICKS_PER_MINUTE uses. Both the stage and the tier are passed straight on
     * to UsesItem.
     */
    private static DeferredItem<io.github.zensavan.singulo.item.UsesItem> catalyst(String id, int stage, int tier,
            net.neoforged.neoforge.common.ModConfigSpec.IntValue lifetimeMinutes) {
        // The default lifetime is the reference the recipes' catalyst uses are written against.
        return ITEMS.registerItem(id, p -> new io.github.zensavan.singulo.item.UsesItem(p, stage,
                lifetimeMinutes.getDefault() * io.github.zensavan.singulo.item.UsesHelper.TICKS_PER_MINUTE, tier));
    }

    /** Originals and parts worn by use: 16 uses each; the control unit wears into its degraded form. */
    public static final java.util.List<DeferredItem<io.github.zensavan.singulo.item.UsesItem>> ORIGINALS = java.util.stream.Stream.of(
                    "observation_log", "quantum_data_fragment", "culture_data", "control_unit", "degraded_control_unit",
                    "cold_atom_trap", "time_crystal_seed", "anomaly_sample")
            .map(id -> ITEMS.registerItem(id, p -> new io.github.zensavan.singulo.item.UsesItem(p, 2, 16, 0))).toList();

    // --- materials the code, recipes and tests name by id ---
    public static final java.util.List<DeferredItem<io.github.zensavan.singulo.item.SinguloItem>> MATERIALS = java.util.stream.Stream.of(
                    "spent_muon_catalyst", "coolant_cartridge", "helium_cartridge", "empty_coolant_cartridge",
                    "jet_condensate", "artificial_star_core", "singularity_seed", "primordial_seed", "exotic_matter",
                    "collapsar_billet", "collapsar_ingot", "collapsar_parallel_cassette", "hawking_condensate", "overclock_chip", "tidal_filament",
                    "archivist_halo", "precision_actuator", "awakening_gravity_core", "awakening_foundry_core", "terminus_record",
                    "compressed_block_1", "compressed_block_2", "compressed_block_3", "compressed_metal_block_1", "compressed_metal_block_2",
                    "steel_ingot", "steel_plate", "bismuth_ingot", "nihonium", "nihonium_frame", "ceramic_substrate", "basic_circuit",
                    "superconducting_coil", "tipler_bearing", "entangled_element", "quantum_computing_module", "time_crystal_module",
                    "optical_lattice_substrate", "gravity_field_stabilizer", "blank_data_card", "data_card_observation_log",
                    "assembly_stock_upgrade", "capacity_upgrade_1", "capacity_upgrade_2", "capacity_upgrade_3",
                    "crystal_memory", "empty_black_hole_vessel", "micro_black_hole_vessel",
                    "neutrino_scanner_module_2", "neutrino_scanner_module_3", "degenerate_matter_shell", "strange_matter")
            .map(id -> ITEMS.registerItem(id, p -> new io.github.zensavan.singulo.item.SinguloItem(p, 0, false))).toList();

    /** One spawn egg per android kind, {@code <kind>_android_spawn_egg}. */
    public static final java.util.Map<io.github.zensavan.singulo.android.AndroidKind, DeferredItem<net.minecraft.world.item.SpawnEggItem>> ANDROID_SPAWN_EGGS =
            java.util.Arrays.stream(io.github.zensavan.singulo.android.AndroidKind.values()).collect(java.util.stream.Collectors.toUnmodifiableMap(
                    kind -> kind, kind -> ITEMS.registerItem(kind.id + "_android_spawn_egg",
                            p -> new net.minecraft.world.item.SpawnEggItem(p.spawnEgg(kind.type())))));

    /**
     * Paths of items kept out of the creative tab: the hidden android kinds' spawn eggs and memory
     * cores, which are for creative use only.
     */
    public static final java.util.Set<String> HIDDEN = java.util.Arrays.stream(io.github.zensavan.singulo.android.AndroidKind.values())
            .filter(kind -> kind.origin == io.github.zensavan.singulo.android.AndroidKind.Origin.HIDDEN)
            .flatMap(kind -> java.util.stream.Stream.of(kind.id + "_android_spawn_egg", kind.memoryId()))
            .collect(java.util.stream.Collectors.toUnmodifiableSet());
    /**
     * The creative tab's items in registration order, hidden ones left out. It is a live view of
     * the register, so entries added anywhere in this class are included.
     */
    public static final java.util.Collection<net.neoforged.neoforge.registries.DeferredHolder<net.minecraft.world.item.Item, ? extends net.minecraft.world.item.Item>> TAB_ORDER =
            new java.util.AbstractCollection<>() {
                // Each call builds a fresh filtered stream over ITEMS.getEntries(), so iteration
                // always reflects the register as it is now, at a cost linear in the item count.
                @Override
                public java.util.Iterator<net.neoforged.neoforge.registries.DeferredHolder<net.minecraft.world.item.Item, ? extends net.minecraft.world.item.Item>> iterator() {
                    // The filter compares the id path only, without the namespace, against HIDDEN.
                    // This works because every entry here is in the singulo namespace.
                    return ITEMS.getEntries().stream().filter(entry -> !HIDDEN.contains(entry.getId().getPath())).iterator();
                }

                // The size is recounted on every call instead of being cached.
                @Override
                public int size() {
                    // The size repeats the same filter as the iterator, so it matches what the
                    // iterator returns as long as nothing is registered between the two calls. The
                    // long count is cast to int.
                    return (int) ITEMS.getEntries().stream().filter(entry -> !HIDDEN.contains(entry.getId().getPath())).count();
                }
            };

    /** The class only holds static registration constants, so it is never instantiated. */
    private SinguloItems() {
    }
}
