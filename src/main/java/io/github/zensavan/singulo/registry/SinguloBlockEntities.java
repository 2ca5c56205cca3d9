/*
 * Registers each Singulo block entity type under the singulo namespace as a deferred holder whose
 * supplier builds a BlockEntityType from an entity factory and the blocks it may sit on. The
 * suppliers run only when REGISTER's registration event fires, and that is when each resolves its
 * blocks through SinguloBlocks holders. Most types pair one entity class with one block; a few
 * list several blocks. MachineBlockEntity backs the shared MACHINE type and five controller types
 * of its own. The string given to register becomes the saved id of every entity of that type.
 */
package io.github.zensavan.singulo.registry;

import io.github.zensavan.singulo.machine.MachineBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Singulo's block entity types. */
public final class SinguloBlockEntities {
    /**
     * Every holder below is created through this register. None of them is bound, and their
     * suppliers never run, until the register is attached to the mod event bus and its block
     * entity type registration event fires.
     */
    public static final DeferredRegister<BlockEntityType<?>> REGISTER =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "singulo");

    /** Every block of {@link SinguloBlocks#MACHINES}. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MachineBlockEntity>> MACHINE =
            REGISTER.register("machine", () -> new BlockEntityType<>(MachineBlockEntity::new,
                    SinguloBlocks.MACHINES.entrySet().stream().filter(entry -> entry.getKey() != io.github.zensavan.singulo.machine.MachineType.TIME_CRYSTAL_INCUBATOR)
                            .map(entry -> (Block) entry.getValue().get())
                            .collect(java.util.stream.Collectors.toSet())));

    // --- networks ---
    /** The cooling tower controller: a recipe machine that runs once its blueprint is formed. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MachineBlockEntity>> COOLING_TOWER_CONTROLLER = REGISTER.register("cooling_tower",
            () -> new BlockEntityType<>((pos, state) -> new MachineBlockEntity(SinguloBlockEntities.COOLING_TOWER_CONTROLLER.get(), pos, state),
                    SinguloBlocks.COOLING_TOWER.get()));
    /** The other structure controllers and the time crystal incubator: recipe machines with a type of their own. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MachineBlockEntity>> ACCELERATOR_CONTROLLER = REGISTER.register("particle_accelerator",
            () -> new BlockEntityType<>((pos, state) -> new MachineBlockEntity(SinguloBlockEntities.ACCELERATOR_CONTROLLER.get(), pos, state),
                    SinguloBlocks.PARTICLE_ACCELERATOR.get()));
    /**
     * As with the controllers above, the factory reads this holder's own get(). The
     * class-qualified name is what lets the lambda refer to the field inside its own initializer,
     * and the lambda only runs when an entity is built, after the holder is bound.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MachineBlockEntity>> DEGENERATE_COMPACTOR_CONTROLLER = REGISTER.register("degenerate_compactor",
            () -> new BlockEntityType<>((pos, state) -> new MachineBlockEntity(SinguloBlockEntities.DEGENERATE_COMPACTOR_CONTROLLER.get(), pos, state),
                    SinguloBlocks.DEGENERATE_COMPACTOR.get()));
    /**
     * MachineBlockEntity takes its type as a constructor argument here, so one class can report a
     * different type per controller. The holder passed in must be this one, whose valid set holds
     * the casimir cavity block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MachineBlockEntity>> CASIMIR_CAVITY_CONTROLLER = REGISTER.register("casimir_cavity",
            () -> new BlockEntityType<>((pos, state) -> new MachineBlockEntity(SinguloBlockEntities.CASIMIR_CAVITY_CONTROLLER.get(), pos, state),
                    SinguloBlocks.CASIMIR_CAVITY.get()));
    /**
     * The incubator block is found by its MachineType key in SinguloBlocks.MACHINES, the same map
     * MACHINE draws from. MACHINE filters that key out, so this type alone lists the block, and
     * incubator entities save under time_crystal_incubator instead of machine.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MachineBlockEntity>> TIME_CRYSTAL_INCUBATOR = REGISTER.register("time_crystal_incubator",
            () -> new BlockEntityType<>((pos, state) -> new MachineBlockEntity(SinguloBlockEntities.TIME_CRYSTAL_INCUBATOR.get(), pos, state),
                    SinguloBlocks.MACHINES.get(io.github.zensavan.singulo.machine.MachineType.TIME_CRYSTAL_INCUBATOR).get()));
    /**
     * Four wire and cable blocks share one type and one entity class. A saved entity carries the
     * id singulo:cable whichever of the four blocks it sits in.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.cable.CableBlockEntity>> CABLE = REGISTER.register("cable",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.cable.CableBlockEntity::new, SinguloBlocks.COPPER_WIRE.get(), SinguloBlocks.SUPERCONDUCTING_CABLE.get(),
                    SinguloBlocks.TOPOLOGICAL_WIRE.get(), SinguloBlocks.HORIZON_BUS.get()));
    /**
     * Follows the same pattern as CABLE: the pipe, jacketed pipe, conduit and duct blocks all
     * share one type and one class.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.pipe.FluidPipeBlockEntity>> FLUID_PIPE = REGISTER.register("fluid_pipe",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.pipe.FluidPipeBlockEntity::new, SinguloBlocks.FLUID_PIPE.get(), SinguloBlocks.VACUUM_JACKETED_PIPE.get(),
                    SinguloBlocks.SUPERFLUID_CONDUIT.get(), SinguloBlocks.HORIZON_DUCT.get()));
    /**
     * The pump block is not in FLUID_PIPE's valid set, so it needs a type and entity class of its
     * own.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.pipe.FluidPumpBlockEntity>> FLUID_PUMP = REGISTER.register("fluid_pump",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.pipe.FluidPumpBlockEntity::new, SinguloBlocks.FLUID_PUMP.get()));
    /**
     * PORT and MULTIBLOCK_PORT have different classes, blocks and ids, so an entity of one never
     * loads as the other.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.multiblock.PortBlockEntity>> PORT = REGISTER.register("port",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.multiblock.PortBlockEntity::new, SinguloBlocks.PORT.get()));
    /**
     * The id string multiblock_port, not the field name, is what a saved entity of this type is
     * matched by on load.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.multiblock.MultiblockPortBlockEntity>> MULTIBLOCK_PORT = REGISTER.register("multiblock_port",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.multiblock.MultiblockPortBlockEntity::new, SinguloBlocks.MULTIBLOCK_PORT.get()));

    // --- logistics ---
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.drone.DroneStationBlockEntity>> DRONE_STATION = REGISTER.register("drone_station",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.drone.DroneStationBlockEntity::new, SinguloBlocks.DRONE_STATION.get()));
    /**
     * The station and the port are separate types, and each valid set holds a single block. A port
     * block therefore never hosts a station entity, nor the reverse.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.drone.DronePortBlockEntity>> DRONE_PORT = REGISTER.register("drone_port",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.drone.DronePortBlockEntity::new, SinguloBlocks.DRONE_PORT.get()));
    /**
     * The fluid variant of the drone port has its own class and type rather than sharing
     * DRONE_PORT's.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.drone.FluidDronePortBlockEntity>> FLUID_DRONE_PORT = REGISTER.register("fluid_drone_port",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.drone.FluidDronePortBlockEntity::new, SinguloBlocks.FLUID_DRONE_PORT.get()));
    /**
     * The ::new reference must fit the factory BlockEntityType calls, a constructor taking the
     * block position and state.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.food.FoodPrinterBlockEntity>> FOOD_PRINTER = REGISTER.register("food_printer",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.food.FoodPrinterBlockEntity::new, SinguloBlocks.FOOD_PRINTER.get()));
    /**
     * Registered as jet_forge_core although the field and block are named JET_FORGE. Renaming the
     * field changes nothing stored, but changing the string would leave saved forge entities
     * without a type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.forge.JetForgeBlockEntity>> JET_FORGE = REGISTER.register("jet_forge_core",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.forge.JetForgeBlockEntity::new, SinguloBlocks.JET_FORGE.get()));
    /**
     * Like nearly every type here, the entity class is named by its full package path rather than
     * imported; only MachineBlockEntity is imported.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.dye.RgbDyeStationBlockEntity>> RGB_DYE_STATION = REGISTER.register("rgb_dye_station",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.dye.RgbDyeStationBlockEntity::new, SinguloBlocks.RGB_DYE_STATION.get()));

    // --- ruins ---
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.ruin.RuinCacheBlockEntity>> RUIN_CACHE = REGISTER.register("ruin_cache",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.ruin.RuinCacheBlockEntity::new, SinguloBlocks.RUIN_CACHE.get()));
    /**
     * Each ruin type except SEALED_CONTAINER binds exactly one block to one class, and no two ruin
     * types share a block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.ruin.GuardianCoreBlockEntity>> GUARDIAN_CORE = REGISTER.register("guardian_core",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.ruin.GuardianCoreBlockEntity::new, SinguloBlocks.GUARDIAN_CORE.get()));
    /**
     * Valid only on the SEAL_CONSOLE block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.ruin.SealConsoleBlockEntity>> SEAL_CONSOLE = REGISTER.register("seal_console",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.ruin.SealConsoleBlockEntity::new, SinguloBlocks.SEAL_CONSOLE.get()));
    /**
     * Valid only on the FACTORY_LINE block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.ruin.FactoryLineBlockEntity>> FACTORY_LINE = REGISTER.register("factory_line",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.ruin.FactoryLineBlockEntity::new, SinguloBlocks.FACTORY_LINE.get()));
    /**
     * Valid only on the ANOMALY_EMITTER block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.ruin.AnomalyEmitterBlockEntity>> ANOMALY_EMITTER = REGISTER.register("anomaly_emitter",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.ruin.AnomalyEmitterBlockEntity::new, SinguloBlocks.ANOMALY_EMITTER.get()));
    /**
     * Valid only on the RUIN_RELAY block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.ruin.RuinRelayBlockEntity>> RUIN_RELAY = REGISTER.register("ruin_relay",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.ruin.RuinRelayBlockEntity::new, SinguloBlocks.RUIN_RELAY.get()));
    /**
     * Builds its valid set from the SinguloBlocks.SEALED_CONTAINERS collection instead of naming
     * blocks. Any block added to that collection is accepted without a change here. The cast to
     * Block gives the stream the element type the Set<Block> constructor needs, and toSet drops
     * any block listed twice.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.ruin.SealedContainerBlockEntity>> SEALED_CONTAINER = REGISTER.register("sealed_container",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.ruin.SealedContainerBlockEntity::new,
                    SinguloBlocks.SEALED_CONTAINERS.stream().map(block -> (Block) block.get()).collect(java.util.stream.Collectors.toSet())));

    // --- machine devices ---
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.machine.CreativeEnergyBlockEntity>> CREATIVE_ENERGY = REGISTER.register("creative_energy_source",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.machine.CreativeEnergyBlockEntity::new, SinguloBlocks.CREATIVE_ENERGY_SOURCE.get()));
    /**
     * Single-block type for the hydrogen fuel cell.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.machine.HydrogenFuelCellBlockEntity>> HYDROGEN_FUEL_CELL = REGISTER.register("hydrogen_fuel_cell",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.machine.HydrogenFuelCellBlockEntity::new, SinguloBlocks.HYDROGEN_FUEL_CELL.get()));
    /**
     * Single-block type whose entity class lives in the machine package.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.machine.MuonFusionReactorBlockEntity>> MUON_FUSION_REACTOR = REGISTER.register("muon_fusion_reactor",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.machine.MuonFusionReactorBlockEntity::new, SinguloBlocks.MUON_FUSION_REACTOR.get()));
    /**
     * Its entity class sits in the ruin package, yet it is registered among the machine devices;
     * only the class path and block differ from its neighbours.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.ruin.GravitationalWaveDetectorBlockEntity>> GRAVITATIONAL_WAVE_DETECTOR = REGISTER.register("gravitational_wave_detector",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.ruin.GravitationalWaveDetectorBlockEntity::new, SinguloBlocks.GRAVITATIONAL_WAVE_DETECTOR.get()));
    /**
     * Single-block type for the thermoelectric generator.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.machine.ThermoelectricGeneratorBlockEntity>> THERMOELECTRIC_GENERATOR = REGISTER.register("thermoelectric_generator",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.machine.ThermoelectricGeneratorBlockEntity::new, SinguloBlocks.THERMOELECTRIC_GENERATOR.get()));
    /**
     * The cell and its modules are two types. A module block hosts a SmesCellBlockEntity.Module,
     * never a cell entity.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.machine.SmesCellBlockEntity>> SMES_CELL = REGISTER.register("smes_cell",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.machine.SmesCellBlockEntity::new, SinguloBlocks.SMES_CELL.get()));
    /**
     * The nested Module class gets its own type and the id smes_module, so module entities save
     * and load apart from the cell.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.machine.SmesCellBlockEntity.Module>> SMES_MODULE = REGISTER.register("smes_module",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.machine.SmesCellBlockEntity.Module::new, SinguloBlocks.SMES_MODULE.get()));
    /**
     * Single-block type for the cryogenic turbine.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.machine.CryogenicTurbineBlockEntity>> CRYOGENIC_TURBINE = REGISTER.register("cryogenic_turbine",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.machine.CryogenicTurbineBlockEntity::new, SinguloBlocks.CRYOGENIC_TURBINE.get()));
    /**
     * Single-block type for the cosmic muon collector.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.machine.CosmicMuonCollectorBlockEntity>> COSMIC_MUON_COLLECTOR = REGISTER.register("cosmic_muon_collector",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.machine.CosmicMuonCollectorBlockEntity::new, SinguloBlocks.COSMIC_MUON_COLLECTOR.get()));
    /**
     * Single-block type for the neutrino observatory.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.machine.NeutrinoObservatoryBlockEntity>> NEUTRINO_OBSERVATORY = REGISTER.register("neutrino_observatory",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.machine.NeutrinoObservatoryBlockEntity::new, SinguloBlocks.NEUTRINO_OBSERVATORY.get()));
    /**
     * Valid only on the small anchor block. The advanced anchor below uses a different class and
     * type, so neither block can host the other's entity.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.machine.WorldlineAnchorBlockEntity>> WORLDLINE_ANCHOR = REGISTER.register("worldline_anchor",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.machine.WorldlineAnchorBlockEntity::new, SinguloBlocks.WORLDLINE_ANCHOR_SMALL.get()));
    /**
     * Its own class and the id advanced_worldline_anchor keep advanced anchors apart from
     * WORLDLINE_ANCHOR in saves.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.machine.AdvancedWorldlineAnchorBlockEntity>> WORLDLINE_ANCHOR_ADVANCED = REGISTER.register("advanced_worldline_anchor",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.machine.AdvancedWorldlineAnchorBlockEntity::new, SinguloBlocks.WORLDLINE_ANCHOR_ADVANCED.get()));
    /**
     * Single-block type for the inertial stabilizer.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.machine.InertialStabilizerBlockEntity>> INERTIAL_STABILIZER = REGISTER.register("inertial_stabilizer",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.machine.InertialStabilizerBlockEntity::new, SinguloBlocks.INERTIAL_STABILIZER.get()));
    /**
     * Single-block type for the quantum heat engine.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.machine.QuantumHeatEngineBlockEntity>> QUANTUM_HEAT_ENGINE = REGISTER.register("quantum_heat_engine",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.machine.QuantumHeatEngineBlockEntity::new, SinguloBlocks.QUANTUM_HEAT_ENGINE.get()));
    /**
     * Saved as degenerate_furnace_controller. Unlike the degenerate compactor controller above,
     * this controller has its own entity class rather than a MachineBlockEntity.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.machine.DegenerateFurnaceBlockEntity>> DEGENERATE_FURNACE = REGISTER.register("degenerate_furnace_controller",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.machine.DegenerateFurnaceBlockEntity::new, SinguloBlocks.DEGENERATE_FURNACE_CONTROLLER.get()));
    /**
     * Single-block type for the probe station.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.machine.ProbeStationBlockEntity>> PROBE_STATION = REGISTER.register("probe_station",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.machine.ProbeStationBlockEntity::new, SinguloBlocks.PROBE_STATION.get()));
    /**
     * Saved as shield_tower_core and valid only on the SHIELD_TOWER_CORE block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.machine.ShieldTowerBlockEntity>> SHIELD_TOWER = REGISTER.register("shield_tower_core",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.machine.ShieldTowerBlockEntity::new, SinguloBlocks.SHIELD_TOWER_CORE.get()));
    /**
     * The field is named for the cylinder, but the id and the only valid block are the tipler
     * core.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.machine.TiplerCylinderBlockEntity>> TIPLER_CYLINDER = REGISTER.register("tipler_core",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.machine.TiplerCylinderBlockEntity::new, SinguloBlocks.TIPLER_CORE.get()));

    // --- androids ---
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.android.AndroidStationBlockEntity>> ANDROID_STATION = REGISTER.register("android_station",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.android.AndroidStationBlockEntity::new, SinguloBlocks.ANDROID_STATION.get()));
    /**
     * The field drops the ruin prefix that both the id ruin_android_fabricator and the block
     * RUIN_ANDROID_FABRICATOR carry.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.android.AndroidFabricatorBlockEntity>> ANDROID_FABRICATOR = REGISTER.register("ruin_android_fabricator",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.android.AndroidFabricatorBlockEntity::new, SinguloBlocks.RUIN_ANDROID_FABRICATOR.get()));
    /**
     * Single-block type for the teacup.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.android.TeacupBlockEntity>> TEACUP = REGISTER.register("teacup",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.android.TeacupBlockEntity::new, SinguloBlocks.TEACUP.get()));

    // --- android work ---
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.android.work.WorkConsoleBlockEntity>> ANDROID_WORK_CONSOLE = REGISTER.register("android_work_console",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.android.work.WorkConsoleBlockEntity::new, SinguloBlocks.ANDROID_WORK_CONSOLE.get()));
    /**
     * Supply and delivery ports are separate types with separate classes, each valid on one block
     * only.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.android.work.SupplyPortBlockEntity>> ANDROID_SUPPLY_PORT = REGISTER.register("android_supply_port",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.android.work.SupplyPortBlockEntity::new, SinguloBlocks.ANDROID_SUPPLY_PORT.get()));
    /**
     * Valid only on the ANDROID_DELIVERY_PORT block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.android.work.DeliveryPortBlockEntity>> ANDROID_DELIVERY_PORT = REGISTER.register("android_delivery_port",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.android.work.DeliveryPortBlockEntity::new, SinguloBlocks.ANDROID_DELIVERY_PORT.get()));
    /**
     * Valid only on the ANDROID_RECIPE_RACK block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.android.work.RecipeRackBlockEntity>> ANDROID_RECIPE_RACK = REGISTER.register("android_recipe_rack",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.android.work.RecipeRackBlockEntity::new, SinguloBlocks.ANDROID_RECIPE_RACK.get()));
    /** All three workbench tiers; the buffer size is read from the block. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.android.work.AndroidWorkbenchBlockEntity>> ANDROID_WORKBENCH = REGISTER.register("android_workbench",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.android.work.AndroidWorkbenchBlockEntity::new, SinguloBlocks.ANDROID_WORKBENCH.get(),
                    SinguloBlocks.ADVANCED_ANDROID_WORKBENCH.get(), SinguloBlocks.QUANTUM_ANDROID_WORKBENCH.get()));

    // --- lab, wormholes, reactor, vault, cosmic chambers, Genesis ---
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.ruin.lab.RayleighPanelBlockEntity>> RAYLEIGH_PANEL = REGISTER.register("rayleigh_panel",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.ruin.lab.RayleighPanelBlockEntity::new, SinguloBlocks.RAYLEIGH_PANEL.get(), SinguloBlocks.LAB_RAYLEIGH_PANEL.get()));
    /**
     * Saved as lab_reactor_console; the field and block omit the lab prefix.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.ruin.lab.ReactorConsoleBlockEntity>> REACTOR_CONSOLE = REGISTER.register("lab_reactor_console",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.ruin.lab.ReactorConsoleBlockEntity::new, SinguloBlocks.REACTOR_CONSOLE.get()));
    /**
     * The lab door and the white sliding door share one type and class, so both save under
     * sliding_door.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.ruin.lab.SlidingDoorBlockEntity>> SLIDING_DOOR = REGISTER.register("sliding_door",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.ruin.lab.SlidingDoorBlockEntity::new, SinguloBlocks.LAB_DOOR.get(), SinguloBlocks.WHITE_SLIDING_DOOR.get()));
    /**
     * Single-block type for the wormhole mouth.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.wormhole.WormholeMouthBlockEntity>> WORMHOLE_MOUTH = REGISTER.register("wormhole_mouth",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.wormhole.WormholeMouthBlockEntity::new, SinguloBlocks.WORMHOLE_MOUTH.get()));
    /**
     * Separate from WORMHOLE_MOUTH, with its own class and block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.wormhole.WormholePortBlockEntity>> WORMHOLE_PORT = REGISTER.register("wormhole_port",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.wormhole.WormholePortBlockEntity::new, SinguloBlocks.WORMHOLE_PORT.get()));
    /**
     * Saved as wormhole_generator_core while the field and block drop the core suffix.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.wormhole.WormholeGeneratorBlockEntity>> WORMHOLE_GENERATOR = REGISTER.register("wormhole_generator_core",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.wormhole.WormholeGeneratorBlockEntity::new, SinguloBlocks.WORMHOLE_GENERATOR.get()));
    /**
     * Single-block type for the wormhole stabilizer.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.wormhole.WormholeStabilizerBlockEntity>> WORMHOLE_STABILIZER = REGISTER.register("wormhole_stabilizer",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.wormhole.WormholeStabilizerBlockEntity::new, SinguloBlocks.WORMHOLE_STABILIZER.get()));
    /**
     * Saved as reactor_core_controller. It builds PenroseReactorBlockEntity, the same class that
     * PenroseReactorMenu hands to its base menu.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.reactor.PenroseReactorBlockEntity>> PENROSE_REACTOR = REGISTER.register("reactor_core_controller",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.reactor.PenroseReactorBlockEntity::new, SinguloBlocks.PENROSE_REACTOR.get()));
    /**
     * RogueBlackHoleBlockEntity reads this holder in its own constructor, and
     * RogueBlackHoleBlock.newBlockEntity creates one per placed block. The ROGUE_BLACK_HOLE block
     * must therefore stay in this valid set.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.reactor.RogueBlackHoleBlockEntity>> ROGUE_BLACK_HOLE = REGISTER.register("rogue_black_hole",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.reactor.RogueBlackHoleBlockEntity::new, SinguloBlocks.ROGUE_BLACK_HOLE.get()));
    /**
     * Single-block type for the horizon vault.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.storage.HorizonVaultBlockEntity>> HORIZON_VAULT = REGISTER.register("horizon_vault",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.storage.HorizonVaultBlockEntity::new, SinguloBlocks.HORIZON_VAULT.get()));
    /**
     * Three chamber blocks share one type and class. An entity on any of them saves as
     * cosmic_chamber and loads as a CosmicChamberBlockEntity.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.cosmic.CosmicChamberBlockEntity>> COSMIC_CHAMBER = REGISTER.register("cosmic_chamber",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.cosmic.CosmicChamberBlockEntity::new, SinguloBlocks.SUSPENSION_RESERVOIR.get(), SinguloBlocks.PASTA_ACCUMULATOR.get(), SinguloBlocks.TIDAL_SPINDLE.get()));
    /**
     * Single-block type for the genesis core.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.genesis.GenesisCoreBlockEntity>> GENESIS_CORE = REGISTER.register("genesis_core",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.genesis.GenesisCoreBlockEntity::new, SinguloBlocks.GENESIS_CORE.get()));

    // --- gravity, nature, dark matter ---
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.gravity.GravityReceiverBlockEntity>> GRAVITY_RECEIVER = REGISTER.register("gravity_panel_receiver",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.gravity.GravityReceiverBlockEntity::new, SinguloBlocks.GRAVITY_PANEL_RECEIVER.get()));
    /**
     * Single-block type for the impact generator.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.gravity.ImpactGeneratorBlockEntity>> IMPACT_GENERATOR = REGISTER.register("impact_generator",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.gravity.ImpactGeneratorBlockEntity::new, SinguloBlocks.IMPACT_GENERATOR.get()));
    /**
     * Single-block type for the zero gravity controller.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.gravity.ZeroGravityControllerBlockEntity>> ZERO_GRAVITY_CONTROLLER = REGISTER.register("zero_gravity_controller",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.gravity.ZeroGravityControllerBlockEntity::new, SinguloBlocks.ZERO_GRAVITY_CONTROLLER.get()));
    /**
     * Single-block type for the deep sea collector.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.nature.DeepSeaCollectorBlockEntity>> DEEP_SEA_COLLECTOR = REGISTER.register("deep_sea_collector",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.nature.DeepSeaCollectorBlockEntity::new, SinguloBlocks.DEEP_SEA_COLLECTOR.get()));
    /**
     * Single-block type for the void collector.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.nature.VoidCollectorBlockEntity>> VOID_COLLECTOR = REGISTER.register("void_collector",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.nature.VoidCollectorBlockEntity::new, SinguloBlocks.VOID_COLLECTOR.get()));
    /**
     * Single-block type for the keraunos tower.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.nature.KeraunosTowerBlockEntity>> KERAUNOS_TOWER = REGISTER.register("keraunos_tower",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.nature.KeraunosTowerBlockEntity::new, SinguloBlocks.KERAUNOS_TOWER.get()));
    /**
     * Saved as gravitational_containment_tank, a longer id than the CONTAINMENT_TANK field and
     * block names.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.darkmatter.ContainmentTankBlockEntity>> CONTAINMENT_TANK = REGISTER.register("gravitational_containment_tank",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.darkmatter.ContainmentTankBlockEntity::new, SinguloBlocks.CONTAINMENT_TANK.get()));
    /**
     * A new type takes the same form: a static field initialised through REGISTER.register. It
     * only takes effect if this class has been loaded before the register's event fires.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<io.github.zensavan.singulo.darkmatter.HaloCollectorBlockEntity>> HALO_COLLECTOR = REGISTER.register("halo_collector",
            () -> new BlockEntityType<>(io.github.zensavan.singulo.darkmatter.HaloCollectorBlockEntity::new, SinguloBlocks.HALO_COLLECTOR.get()));

    /** The class only holds static registration constants, so it is never instantiated. */
    private SinguloBlockEntities() {
    }
}
