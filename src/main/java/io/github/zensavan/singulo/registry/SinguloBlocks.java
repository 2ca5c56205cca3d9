/*
 * Registers the mod's blocks on one DeferredRegister under the singulo namespace, each held in a
 * static DeferredBlock. A DeferredRegister only creates its entries once it is registered to the
 * mod event bus. Class loading runs the static initializers from top to bottom, and each
 * registerBlock call just records a name, a factory that takes BlockBehaviour.Properties, and
 * those properties; the factories run later, when the block registry is filled. Private helpers
 * build the repeated shapes: recipe machines and structure controllers keyed by MachineType ids,
 * machine blocks with a client ticker, and glass and panel families with derived stairs and slabs.
 * The lookup collections MACHINES, VARIANTS, SIMPLE and SEALED_CONTAINERS are unmodifiable, so the
 * set of blocks is fixed once the class has loaded.
 */
package io.github.zensavan.singulo.registry;

import io.github.zensavan.singulo.machine.MachineBlockEntity;
import io.github.zensavan.singulo.machine.MachineType;
import io.github.zensavan.singulo.machine.SimpleMachineBlock;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Singulo's blocks; each part adds its entries here as its classes come in. */
public final class SinguloBlocks {
    /**
     * Every entry below goes through this register. It is declared first because later static
     * initializers, including the ones that call machines(), controller() and variants(), use it
     * while the class loads, and a static field declared further down would still be null at that
     * point.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("singulo");

    /** One block for each single-block recipe machine, named by its station id. */
    public static final Map<MachineType, DeferredBlock<SimpleMachineBlock<MachineBlockEntity>>> MACHINES = machines();

    /**
     * Runs once, from MACHINES' initializer. For each type in the array it registers a block under
     * type.id() and stores the returned holder, so MACHINES.get(MachineType.KILN) gives the kiln's
     * DeferredBlock. Types missing from the array, such as COOLING_TOWER or PARTICLE_ACCELERATOR,
     * get null from MACHINES; their controllers are separate fields further down.
     */
    private static Map<MachineType, DeferredBlock<SimpleMachineBlock<MachineBlockEntity>>> machines() {
        // An EnumMap iterates in MachineType's declaration order, not the order of the array
        // below, so code walking MACHINES sees the enum's order.
        Map<MachineType, DeferredBlock<SimpleMachineBlock<MachineBlockEntity>>> map = new EnumMap<>(MachineType.class);
        // Adding a type to this array is enough to give it a block. Its id() becomes the registry
        // name, so it must not match any other name registered in this class, and listing a type
        // twice would register the same id twice.
        for (MachineType type : new MachineType[] {MachineType.PRECISION_ASSEMBLER, MachineType.KILN,
                MachineType.COMPRESSOR, MachineType.CATALYTIC_REACTOR, MachineType.ARCHIVE_TERMINAL,
                MachineType.TIME_CRYSTAL_INCUBATOR, MachineType.ECHO_RESONATOR,
                MachineType.SINGULARITY_ENCAPSULATOR}) {
            // The time crystal incubator keeps a block entity type of its own (TIME_CRYSTAL_INCUBATOR).
            var beType = type == MachineType.TIME_CRYSTAL_INCUBATOR ? SinguloBlockEntities.TIME_CRYSTAL_INCUBATOR : SinguloBlockEntities.MACHINE;
            // The outer lambda runs at registry time. The block entity factory calls beType.get()
            // each time a block entity is created, so the holder is read only after block entity
            // types exist, never during class loading. Every machine here shares 3.5 hardness and
            // drops only when mined with the correct tool.
            map.put(type, BLOCKS.registerBlock(type.id(), properties -> new SimpleMachineBlock<>(properties,
                    beType, (pos, state) -> new MachineBlockEntity(beType.get(), pos, state), MachineBlockEntity::serverTick),
                    BlockBehaviour.Properties.of().strength(3.5f).requiresCorrectToolForDrops()));
        }
        // The wrapped EnumMap is local to this method and never escapes, so the view that MACHINES
        // holds cannot change and callers cannot put entries into it.
        return Collections.unmodifiableMap(map);
    }

    // --- networks: cables, pipes, multiblock ports ---
    /** Power cables, one per tier; the rate and loss come from the server config. */
    public static final DeferredBlock<io.github.zensavan.singulo.cable.CableBlock> COPPER_WIRE = BLOCKS.registerBlock("copper_wire",
            p -> new io.github.zensavan.singulo.cable.CableBlock(p, io.github.zensavan.singulo.cable.CableProfile.COPPER), BlockBehaviour.Properties.of().strength(0.5f).noOcclusion());
    /**
     * The four cable tiers share 0.5 hardness and noOcclusion, so neighbouring faces still render
     * around the thin model; only the CableProfile passed to CableBlock sets them apart.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.cable.CableBlock> SUPERCONDUCTING_CABLE = BLOCKS.registerBlock("superconducting_cable",
            p -> new io.github.zensavan.singulo.cable.CableBlock(p, io.github.zensavan.singulo.cable.CableProfile.SUPERCONDUCTING), BlockBehaviour.Properties.of().strength(0.5f).noOcclusion());
    /**
     * Same stats as the other cables, with the TOPOLOGICAL profile.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.cable.CableBlock> TOPOLOGICAL_WIRE = BLOCKS.registerBlock("topological_wire",
            p -> new io.github.zensavan.singulo.cable.CableBlock(p, io.github.zensavan.singulo.cable.CableProfile.TOPOLOGICAL), BlockBehaviour.Properties.of().strength(0.5f).noOcclusion());
    /**
     * The top cable tier, which takes the HORIZON profile; its block stats match the lower tiers.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.cable.CableBlock> HORIZON_BUS = BLOCKS.registerBlock("horizon_bus",
            p -> new io.github.zensavan.singulo.cable.CableBlock(p, io.github.zensavan.singulo.cable.CableProfile.HORIZON), BlockBehaviour.Properties.of().strength(0.5f).noOcclusion());
    /** Fluid pipes, one per tier; the rate comes from the server config. */
    public static final DeferredBlock<io.github.zensavan.singulo.pipe.FluidPipeBlock> FLUID_PIPE = BLOCKS.registerBlock("fluid_pipe",
            p -> new io.github.zensavan.singulo.pipe.FluidPipeBlock(p, () -> io.github.zensavan.singulo.data.PackBalance.value(io.github.zensavan.singulo.generated.ServerConfig.COPPER_PIPE_RATE), io.github.zensavan.singulo.pipe.PipeProfile.COPPER),
            BlockBehaviour.Properties.of().strength(0.5f).noOcclusion());
    /**
     * Each pipe tier gets its rate as a supplier that reads its own ServerConfig key through
     * PackBalance.value whenever it is called, so the number is not fixed when the block is
     * registered. The profile passed next to it is a separate argument from that rate.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.pipe.FluidPipeBlock> VACUUM_JACKETED_PIPE = BLOCKS.registerBlock("vacuum_jacketed_pipe",
            p -> new io.github.zensavan.singulo.pipe.FluidPipeBlock(p, () -> io.github.zensavan.singulo.data.PackBalance.value(io.github.zensavan.singulo.generated.ServerConfig.VACUUM_PIPE_RATE), io.github.zensavan.singulo.pipe.PipeProfile.VACUUM),
            BlockBehaviour.Properties.of().strength(0.5f).noOcclusion());
    /**
     * The superfluid tier pairs SUPERFLUID_PIPE_RATE with the SUPERFLUID profile; changing one
     * without the other mixes two tiers in one block.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.pipe.FluidPipeBlock> SUPERFLUID_CONDUIT = BLOCKS.registerBlock("superfluid_conduit",
            p -> new io.github.zensavan.singulo.pipe.FluidPipeBlock(p, () -> io.github.zensavan.singulo.data.PackBalance.value(io.github.zensavan.singulo.generated.ServerConfig.SUPERFLUID_PIPE_RATE), io.github.zensavan.singulo.pipe.PipeProfile.SUPERFLUID),
            BlockBehaviour.Properties.of().strength(0.5f).noOcclusion());
    /**
     * The top pipe tier, read from HORIZON_PIPE_RATE; its block stats match the lower pipe tiers.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.pipe.FluidPipeBlock> HORIZON_DUCT = BLOCKS.registerBlock("horizon_duct",
            p -> new io.github.zensavan.singulo.pipe.FluidPipeBlock(p, () -> io.github.zensavan.singulo.data.PackBalance.value(io.github.zensavan.singulo.generated.ServerConfig.HORIZON_PIPE_RATE), io.github.zensavan.singulo.pipe.PipeProfile.HORIZON),
            BlockBehaviour.Properties.of().strength(0.5f).noOcclusion());
    /**
     * The pump gets 2.0 hardness with normal occlusion and no tool requirement, unlike the thin
     * pipes around it.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.pipe.FluidPumpBlock> FLUID_PUMP = BLOCKS.registerBlock("fluid_pump",
            io.github.zensavan.singulo.pipe.FluidPumpBlock::new, BlockBehaviour.Properties.of().strength(2.0f));
    /**
     * A destroy time of -1 makes the block unbreakable in survival, and 3600000 is the blast
     * resistance vanilla gives bedrock; the other creative and ruin fixtures below reuse this
     * pair.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.pipe.CreativeFluidTrashBlock> CREATIVE_FLUID_TRASH = BLOCKS.registerBlock("creative_fluid_trash",
            io.github.zensavan.singulo.pipe.CreativeFluidTrashBlock::new, BlockBehaviour.Properties.of().strength(-1.0f, 3600000.0f));
    /** Plain port for structures that answer per port (PortAccess). */
    public static final DeferredBlock<io.github.zensavan.singulo.multiblock.PortBlock> PORT = BLOCKS.registerBlock("port",
            p -> new io.github.zensavan.singulo.multiblock.PortBlock(p, io.github.zensavan.singulo.multiblock.MultiblockPart.Role.EXTRACTION_PORT), BlockBehaviour.Properties.of().strength(3.0f));
    /** Port that may stand in any hull cell of a shaped structure. */
    public static final DeferredBlock<io.github.zensavan.singulo.multiblock.MultiblockPortBlock> MULTIBLOCK_PORT = BLOCKS.registerBlock("multiblock_port",
            io.github.zensavan.singulo.multiblock.MultiblockPortBlock::new, BlockBehaviour.Properties.of().strength(3.0f));
    /** The cooling tower's controller, named by its station id, so its machine type and blueprint find it. */
    public static final DeferredBlock<SimpleMachineBlock<MachineBlockEntity>> COOLING_TOWER = BLOCKS.registerBlock(MachineType.COOLING_TOWER.id(),
            p -> new SimpleMachineBlock<>(p, SinguloBlockEntities.COOLING_TOWER_CONTROLLER,
                    (pos, state) -> new MachineBlockEntity(SinguloBlockEntities.COOLING_TOWER_CONTROLLER.get(), pos, state), MachineBlockEntity::serverTick),
            BlockBehaviour.Properties.of().strength(3.5f).requiresCorrectToolForDrops());
    /** Hull block of the cooling tower (Blueprints.Kind.COOLING_TOWER). */
    public static final DeferredBlock<io.github.zensavan.singulo.multiblock.PartBlock> HEAT_EXCHANGE_CORE = BLOCKS.registerBlock("cooling_tower_heat_exchange_core",
            p -> new io.github.zensavan.singulo.multiblock.PartBlock(p, io.github.zensavan.singulo.multiblock.MultiblockPart.Role.STRUCTURE), BlockBehaviour.Properties.of().strength(3.0f));
    /** The other structure controllers, each named by its station id (Blueprints.Kind). */
    public static final DeferredBlock<SimpleMachineBlock<MachineBlockEntity>> PARTICLE_ACCELERATOR = controller(MachineType.PARTICLE_ACCELERATOR, SinguloBlockEntities.ACCELERATOR_CONTROLLER);
    /**
     * controller() gives this block the same 3.5 hardness and tool requirement as the MACHINES
     * blocks, but with its own block entity holder, DEGENERATE_COMPACTOR_CONTROLLER.
     */
    public static final DeferredBlock<SimpleMachineBlock<MachineBlockEntity>> DEGENERATE_COMPACTOR = controller(MachineType.DEGENERATE_COMPACTOR, SinguloBlockEntities.DEGENERATE_COMPACTOR_CONTROLLER);
    /**
     * Registered under MachineType.CASIMIR_CAVITY.id(), so renaming that id renames the block as
     * well.
     */
    public static final DeferredBlock<SimpleMachineBlock<MachineBlockEntity>> CASIMIR_CAVITY = controller(MachineType.CASIMIR_CAVITY, SinguloBlockEntities.CASIMIR_CAVITY_CONTROLLER);
    /** Hull of the particle accelerator's ring. */
    public static final DeferredBlock<io.github.zensavan.singulo.multiblock.PartBlock> FOCUSING_MAGNET = BLOCKS.registerBlock("accelerator_focusing_magnet",
            p -> new io.github.zensavan.singulo.multiblock.PartBlock(p, io.github.zensavan.singulo.multiblock.MultiblockPart.Role.FOCUSING_MAGNET), BlockBehaviour.Properties.of().strength(3.0f));
    /** Shell of the degenerate compactor (and the plates the leviathan sheds). */
    public static final DeferredBlock<io.github.zensavan.singulo.multiblock.PartBlock> REACTOR_SHELL = BLOCKS.registerBlock("reactor_shell",
            p -> new io.github.zensavan.singulo.multiblock.PartBlock(p, io.github.zensavan.singulo.multiblock.MultiblockPart.Role.REACTOR_SHELL), BlockBehaviour.Properties.of().strength(5.0f, 1200.0f));
    /** The Casimir cavity's two plates. */
    public static final DeferredBlock<io.github.zensavan.singulo.multiblock.PartBlock> MIRROR_PLATE = BLOCKS.registerBlock("casimir_cavity_mirror_plate",
            p -> new io.github.zensavan.singulo.multiblock.PartBlock(p, io.github.zensavan.singulo.multiblock.MultiblockPart.Role.STRUCTURE), BlockBehaviour.Properties.of().strength(3.0f));
    /** The reactor's gyro drive and extraction port parts, the current names LegacyIds gives their old ids. */
    public static final DeferredBlock<io.github.zensavan.singulo.multiblock.PartBlock> GYRO_DRIVE = BLOCKS.registerBlock("reactor_gyro_drive",
            p -> new io.github.zensavan.singulo.multiblock.PartBlock(p, io.github.zensavan.singulo.multiblock.MultiblockPart.Role.GYRO_DRIVE), BlockBehaviour.Properties.of().strength(5.0f, 1200.0f));
    /**
     * This part has the same Role.EXTRACTION_PORT as PORT, but it is built as a PartBlock with the
     * reactor's 5.0 hardness and 1200 resistance, while PORT is a PortBlock with 3.0.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.multiblock.PartBlock> EXTRACTION_PORT = BLOCKS.registerBlock("reactor_extraction_port",
            p -> new io.github.zensavan.singulo.multiblock.PartBlock(p, io.github.zensavan.singulo.multiblock.MultiblockPart.Role.EXTRACTION_PORT), BlockBehaviour.Properties.of().strength(5.0f, 1200.0f));

    /** A structure controller: a recipe machine of its own block entity type, registered under its station id. */
    private static DeferredBlock<SimpleMachineBlock<MachineBlockEntity>> controller(MachineType type,
            net.neoforged.neoforge.registries.DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>, net.minecraft.world.level.block.entity.BlockEntityType<MachineBlockEntity>> beType) {
        // Does the same as the loop body in machines(), except that the block entity holder comes
        // in as an argument. The parameter is typed to BlockEntityType<MachineBlockEntity>, so
        // only holders whose entity is a MachineBlockEntity fit. beType.get() runs inside the
        // factory, so passing a holder that is not yet bound is fine at class load.
        return BLOCKS.registerBlock(type.id(), p -> new SimpleMachineBlock<>(p, beType,
                (pos, state) -> new MachineBlockEntity(beType.get(), pos, state), MachineBlockEntity::serverTick),
                BlockBehaviour.Properties.of().strength(3.5f).requiresCorrectToolForDrops());
    }

    /** The standalone cover frame a framed conduit leaves behind (ConduitCover.leaveFrame). */
    public static final DeferredBlock<io.github.zensavan.singulo.cable.CoverFrameBlock> COVER_FRAME = BLOCKS.registerBlock("cover_frame",
            io.github.zensavan.singulo.cable.CoverFrameBlock::new, BlockBehaviour.Properties.of().strength(0.5f).noOcclusion());

    // --- logistics: drones, food printer, dye station ---
    public static final DeferredBlock<io.github.zensavan.singulo.drone.DroneBlocks.Station> DRONE_STATION = BLOCKS.registerBlock("drone_station",
            io.github.zensavan.singulo.drone.DroneBlocks.Station::new, BlockBehaviour.Properties.of().strength(3.5f).requiresCorrectToolForDrops());
    /**
     * Same stats as the drone station: 3.5 hardness and a tool requirement for drops.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.drone.DroneBlocks.Port> DRONE_PORT = BLOCKS.registerBlock("drone_port",
            io.github.zensavan.singulo.drone.DroneBlocks.Port::new, BlockBehaviour.Properties.of().strength(3.5f).requiresCorrectToolForDrops());
    /**
     * The fluid variant of the drone port, a separate DroneBlocks.FluidPort class with the same
     * stats.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.drone.DroneBlocks.FluidPort> FLUID_DRONE_PORT = BLOCKS.registerBlock("fluid_drone_port",
            io.github.zensavan.singulo.drone.DroneBlocks.FluidPort::new, BlockBehaviour.Properties.of().strength(3.5f).requiresCorrectToolForDrops());
    /** The food printer ticks on both sides: the client fills in the print between server updates. */
    public static final DeferredBlock<SimpleMachineBlock<io.github.zensavan.singulo.food.FoodPrinterBlockEntity>> FOOD_PRINTER = BLOCKS.registerBlock("food_printer",
            p -> withClientTick(p, SinguloBlockEntities.FOOD_PRINTER, io.github.zensavan.singulo.food.FoodPrinterBlockEntity::new,
                    io.github.zensavan.singulo.food.FoodPrinterBlockEntity::serverTick, io.github.zensavan.singulo.food.FoodPrinterBlockEntity::clientTick),
            BlockBehaviour.Properties.of().strength(3.5f).requiresCorrectToolForDrops());
    /**
     * Unlike FOOD_PRINTER and JET_FORGE, the dye station is built directly rather than through
     * withClientTick, so it gets only the ticker the base SimpleMachineBlock hands out.
     */
    public static final DeferredBlock<SimpleMachineBlock<io.github.zensavan.singulo.dye.RgbDyeStationBlockEntity>> RGB_DYE_STATION = BLOCKS.registerBlock("rgb_dye_station",
            p -> new SimpleMachineBlock<>(p, SinguloBlockEntities.RGB_DYE_STATION, io.github.zensavan.singulo.dye.RgbDyeStationBlockEntity::new,
                    io.github.zensavan.singulo.dye.RgbDyeStationBlockEntity::serverTick),
            BlockBehaviour.Properties.of().strength(3.5f).requiresCorrectToolForDrops());

    /** The Accretion Jet Forge's controller; the client tick drives its effects. */
    public static final DeferredBlock<SimpleMachineBlock<io.github.zensavan.singulo.forge.JetForgeBlockEntity>> JET_FORGE = BLOCKS.registerBlock("jet_forge_core",
            p -> withClientTick(p, SinguloBlockEntities.JET_FORGE, io.github.zensavan.singulo.forge.JetForgeBlockEntity::new,
                    io.github.zensavan.singulo.forge.JetForgeBlockEntity::serverTick, io.github.zensavan.singulo.forge.JetForgeBlockEntity::clientTick),
            BlockBehaviour.Properties.of().strength(5.0f, 1200.0f).requiresCorrectToolForDrops());

    /** A machine block that also runs its entity's client tick. */
    private static <T extends net.minecraft.world.level.block.entity.BlockEntity> SimpleMachineBlock<T> withClientTick(BlockBehaviour.Properties properties,
            java.util.function.Supplier<? extends net.minecraft.world.level.block.entity.BlockEntityType<? extends T>> type,
            java.util.function.BiFunction<net.minecraft.core.BlockPos, BlockState, T> factory,
            SimpleMachineBlock.Ticker<T> serverTick, SimpleMachineBlock.Ticker<T> clientTick) {
        // An anonymous subclass keeps the constructor's type, factory and server tick; only
        // getTicker is replaced, so the placement and block entity creation of SimpleMachineBlock
        // stay as they are.
        return new SimpleMachineBlock<>(properties, type, factory, serverTick) {
            // The game asks each block for a ticker per block entity, on the server and on the
            // client; this override answers both sides.
            @Override
            @SuppressWarnings("unchecked")
            public <A extends net.minecraft.world.level.block.entity.BlockEntity> net.minecraft.world.level.block.entity.@org.jspecify.annotations.Nullable BlockEntityTicker<A> getTicker(
                    net.minecraft.world.level.Level level, BlockState state, net.minecraft.world.level.block.entity.BlockEntityType<A> blockEntityType) {
                // On the server the base class's ticker, built from serverTick, is returned
                // unchanged.
                if (!level.isClientSide()) return super.getTicker(level, state, blockEntityType);
                // Comparing references is enough because a registered BlockEntityType is a single
                // instance. Any other type gets null, which tells the game not to tick that
                // entity. The unchecked cast to T relies on this check, since only entities of
                // type pass it and that type's factory returns T. For FOOD_PRINTER, a client
                // entity of SinguloBlockEntities.FOOD_PRINTER is ticked through
                // FoodPrinterBlockEntity::clientTick.
                return blockEntityType != type.get() ? null : (lvl, pos, st, be) -> clientTick.tick(lvl, pos, st, (T) be);
            }
        };
    }

    // --- glass and panel families: the base blocks, and their stairs and slabs in VARIANTS ---
    public static final DeferredBlock<io.github.zensavan.singulo.block.GlassJoin.Glass> WHITE_GLASS_PANEL = glass("white_glass_panel");
    /**
     * glass() gives every glass the same 1.5 hardness and 6.0 resistance; unlike the panels, the
     * reinforced glasses are no harder than the plain one.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.block.GlassJoin.Glass> BLACK_REINFORCED_GLASS = glass("black_reinforced_glass");
    /**
     * Registered as collapsar_reinforced_glass, which variants() turns into the keys
     * "collapsar_reinforced_glass_stairs" and "collapsar_reinforced_glass_slab".
     */
    public static final DeferredBlock<io.github.zensavan.singulo.block.GlassJoin.Glass> COLLAPSAR_REINFORCED_GLASS = glass("collapsar_reinforced_glass");
    /**
     * The star glasses take part in variants() just as the first three glasses do.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.block.GlassJoin.Glass> WHITE_STAR_GLASS_PANEL = glass("white_star_glass_panel");
    /**
     * Its path, black_star_glass, is the base that variants() compares against
     * MixedGlassSlab.Glass to choose its slab class.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.block.GlassJoin.Glass> BLACK_STAR_GLASS = glass("black_star_glass");
    /**
     * The last glass in the list that variants() walks; a glass declared after it would have to be
     * added to that list as well to get stairs and slabs.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.block.GlassJoin.Glass> COLLAPSAR_STAR_GLASS = glass("collapsar_star_glass");
    /** The ruins' cracked glass (LegacyIds renames ruin_glass to it). */
    public static final DeferredBlock<io.github.zensavan.singulo.block.GlassJoin.Glass> BROKEN_RUIN_GLASS = glass("broken_ruin_glass");
    /**
     * A plain Block with panelProperties' default stats, since "white_panel" matches no case of
     * that switch.
     */
    public static final DeferredBlock<net.minecraft.world.level.block.Block> WHITE_PANEL = BLOCKS.registerSimpleBlock("white_panel", panelProperties("white_panel"));
    /**
     * registerSimpleBlock builds a vanilla Block with the reinforced panel stats, and the stairs
     * and slab built in variants() take the same stats from the same helper.
     */
    public static final DeferredBlock<net.minecraft.world.level.block.Block> BLACK_REINFORCED_PANEL = BLOCKS.registerSimpleBlock("black_reinforced_panel",
            panelProperties("black_reinforced_panel"));
    /**
     * The hardest block of the panel family; its stairs and slab get the same 50 hardness through
     * panelProperties.
     */
    public static final DeferredBlock<net.minecraft.world.level.block.Block> COLLAPSAR_REINFORCED_PANEL = BLOCKS.registerSimpleBlock("collapsar_reinforced_panel",
            panelProperties("collapsar_reinforced_panel"));

    /**
     * Stairs and slabs of the glass and panel families, keyed "&lt;base&gt;_stairs" and "&lt;base&gt;_slab".
     * The slabs of the glasses and panels a mixed slab can hold pair up with each other.
     */
    public static final Map<String, DeferredBlock<? extends net.minecraft.world.level.block.Block>> VARIANTS = variants();

    /** The reinforced panels are harder to break and resist blasts. */
    private static BlockBehaviour.Properties panelProperties(String base) {
        // The switch matches the base registry path exactly, and any other string falls through to
        // the default. Every call builds a new Properties, so the base panel, its stairs and its
        // slab each get their own instance rather than a shared one.
        return switch (base) {
            // 5.0 hardness and 1200 resistance, the same pair as the reactor shell blocks.
            case "black_reinforced_panel" -> BlockBehaviour.Properties.of().strength(5.0f, 1200.0f).requiresCorrectToolForDrops();
            // 50 hardness is vanilla obsidian's, and 3600000 resistance is bedrock's, so
            // explosions do not break this panel or its stairs and slab.
            case "collapsar_reinforced_panel" -> BlockBehaviour.Properties.of().strength(50.0f, 3600000.0f).requiresCorrectToolForDrops();
            // Used by "white_panel", its stairs and its slab: 2.0 hardness and no tool
            // requirement.
            default -> BlockBehaviour.Properties.of().strength(2.0f);
        };
    }

    /**
     * Each call registers a new glass block; the stats here must stay in step with the stairs and
     * slabs in variants(), which repeat 1.5, 6.0 and noOcclusion by hand.
     */
    private static DeferredBlock<io.github.zensavan.singulo.block.GlassJoin.Glass> glass(String id) {
        // The Glass class is built from a method reference on Properties alone, so each glass
        // differs from the others only by its id.
        return BLOCKS.registerBlock(id, io.github.zensavan.singulo.block.GlassJoin.Glass::new,
                BlockBehaviour.Properties.of().strength(1.5f, 6.0f).noOcclusion());
    }

    /**
     * Called once from VARIANTS' initializer. For each of six glasses and three panels it
     * registers a stairs block and a slab named "<base>_stairs" and "<base>_slab" and stores them
     * under the same strings, so VARIANTS ends up with 18 entries. The map's values are typed as
     * DeferredBlock of some Block, so callers that need the concrete stairs or slab class must
     * cast.
     */
    private static Map<String, DeferredBlock<? extends net.minecraft.world.level.block.Block>> variants() {
        // A LinkedHashMap keeps insertion order: each glass's stairs then its slab, glasses before
        // panels.
        Map<String, DeferredBlock<? extends net.minecraft.world.level.block.Block>> map = new java.util.LinkedHashMap<>();
        // List.of throws on a null element, so this list can only be built after the glass fields
        // above are set; VARIANTS is declared after them for that reason. BROKEN_RUIN_GLASS is not
        // in the list, so it has no stairs or slab.
        for (DeferredBlock<io.github.zensavan.singulo.block.GlassJoin.Glass> glass : List.of(WHITE_GLASS_PANEL, BLACK_REINFORCED_GLASS,
                COLLAPSAR_REINFORCED_GLASS, WHITE_STAR_GLASS_PANEL, BLACK_STAR_GLASS, COLLAPSAR_STAR_GLASS)) {
            // getId() is readable before registration, so the path, for example
            // "white_star_glass_panel", is known during class loading.
            String base = glass.getId().getPath();
            // pairs is true when some MixedGlassSlab.Glass constant has this path as its base, for
            // example when a constant's base equals "black_star_glass". It is worked out once here
            // and captured by the slab factory below.
            boolean pairs = java.util.Arrays.stream(io.github.zensavan.singulo.block.MixedGlassSlab.Glass.values()).anyMatch(g -> g.base.equals(base));
            // The stairs take glass::get as a supplier rather than the block itself, because the
            // base glass does not exist yet while the class loads.
            map.put(base + "_stairs", BLOCKS.registerBlock(base + "_stairs",
                    p -> new io.github.zensavan.singulo.block.GlassJoin.Stairs(glass::get, p), BlockBehaviour.Properties.of().strength(1.5f, 6.0f).noOcclusion()));
            // Glasses that a mixed slab can hold get a PairSlab; the others get a plain Slab. The
            // choice is made when the registry runs the factory, but it reads the pairs value
            // fixed above.
            map.put(base + "_slab", BLOCKS.registerBlock(base + "_slab",
                    p -> pairs ? new io.github.zensavan.singulo.block.GlassJoin.PairSlab(glass::get, p) : new io.github.zensavan.singulo.block.GlassJoin.Slab(glass::get, p),
                    BlockBehaviour.Properties.of().strength(1.5f, 6.0f).noOcclusion()));
        }
        // Panels are declared as plain Blocks, so their stairs use vanilla StairBlock rather than
        // the GlassJoin classes.
        for (DeferredBlock<net.minecraft.world.level.block.Block> panel : List.of(WHITE_PANEL, BLACK_REINFORCED_PANEL, COLLAPSAR_REINFORCED_PANEL)) {
            // The base path, for example "black_reinforced_panel", is used both for the variant
            // names and as the key passed to panelProperties.
            String base = panel.getId().getPath();
            // StairBlock wants a block state, so panel.get() is called inside the factory, when
            // the registry fills, and not while this method runs; panelProperties(base) gives the
            // stairs the base panel's hardness.
            map.put(base + "_stairs", BLOCKS.registerBlock(base + "_stairs",
                    p -> new net.minecraft.world.level.block.StairBlock(panel.get().defaultBlockState(), p), panelProperties(base)));
            // Every panel slab is a MixedPanelSlab.PairSlab; unlike the glasses, no check decides
            // this.
            map.put(base + "_slab", BLOCKS.registerBlock(base + "_slab",
                    p -> new io.github.zensavan.singulo.block.MixedPanelSlab.PairSlab(panel::get, p), panelProperties(base)));
        }
        // The wrapped LinkedHashMap never leaves this method, so VARIANTS cannot change after
        // class loading.
        return Collections.unmodifiableMap(map);
    }

    /** Two slabs of different glasses, panels, or a glass and a panel, sharing one block. */
    public static final DeferredBlock<io.github.zensavan.singulo.block.MixedGlassSlab> MIXED_GLASS_SLAB = BLOCKS.registerBlock("mixed_glass_slab",
            io.github.zensavan.singulo.block.MixedGlassSlab::new, BlockBehaviour.Properties.of().strength(1.5f, 6.0f).noOcclusion());
    /**
     * The collapsar mixed slab has the glass stats, 1.5 and 6.0 with noOcclusion, not the 50
     * hardness of the collapsar panel.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.block.MixedGlassSlab.Collapsar> MIXED_COLLAPSAR_GLASS_SLAB = BLOCKS.registerBlock("mixed_collapsar_glass_slab",
            io.github.zensavan.singulo.block.MixedGlassSlab.Collapsar::new, BlockBehaviour.Properties.of().strength(1.5f, 6.0f).noOcclusion());
    /**
     * The mixed slab of a panel and a glass takes 2.0 hardness, the white panel's default, and
     * keeps noOcclusion because one half may be glass.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.block.MixedPanelGlassSlab> MIXED_PANEL_GLASS_SLAB = BLOCKS.registerBlock("mixed_panel_glass_slab",
            io.github.zensavan.singulo.block.MixedPanelGlassSlab::new, BlockBehaviour.Properties.of().strength(2.0f).noOcclusion());
    /**
     * Both halves of this slab are panels, so it occludes like a full block and has 2.0 hardness,
     * whichever reinforced panels it holds.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.block.MixedPanelSlab> MIXED_PANEL_SLAB = BLOCKS.registerBlock("mixed_panel_slab",
            io.github.zensavan.singulo.block.MixedPanelSlab::new, BlockBehaviour.Properties.of().strength(2.0f));

    // --- ruins: guardian cores, vaults and arena fixtures ---
    public static final DeferredBlock<io.github.zensavan.singulo.ruin.RuinCacheBlock> RUIN_CACHE = BLOCKS.registerBlock("ruin_cache",
            io.github.zensavan.singulo.ruin.RuinCacheBlock::new, BlockBehaviour.Properties.of().strength(5.0f, 1200.0f));
    /**
     * The guardian core, seal console, anomaly emitter and relay all use the unbreakable -1
     * destroy time with bedrock resistance, so players cannot mine them out of a ruin.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.ruin.GuardianCoreBlock> GUARDIAN_CORE = BLOCKS.registerBlock("guardian_core",
            io.github.zensavan.singulo.ruin.GuardianCoreBlock::new, BlockBehaviour.Properties.of().strength(-1.0f, 3600000.0f));
    /**
     * Unbreakable like the guardian core.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.ruin.SealConsoleBlock> SEAL_CONSOLE = BLOCKS.registerBlock("seal_console",
            io.github.zensavan.singulo.ruin.SealConsoleBlock::new, BlockBehaviour.Properties.of().strength(-1.0f, 3600000.0f));
    /**
     * 4.0 hardness with noOcclusion, so the blocks around its partial model still render.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.ruin.FactoryLineBlock> FACTORY_LINE = BLOCKS.registerBlock("factory_line",
            io.github.zensavan.singulo.ruin.FactoryLineBlock::new, BlockBehaviour.Properties.of().strength(4.0f).noOcclusion());
    /**
     * A minable ruin block with 3.0 hardness and no tool requirement.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.ruin.FactoryConveyorBlock> FACTORY_CONVEYOR = BLOCKS.registerBlock("factory_conveyor",
            io.github.zensavan.singulo.ruin.FactoryConveyorBlock::new, BlockBehaviour.Properties.of().strength(3.0f));
    /**
     * Unbreakable like the other ruin fixtures above.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.ruin.AnomalyEmitterBlock> ANOMALY_EMITTER = BLOCKS.registerBlock("anomaly_emitter",
            io.github.zensavan.singulo.ruin.AnomalyEmitterBlock::new, BlockBehaviour.Properties.of().strength(-1.0f, 3600000.0f));
    /** The relay a facility guard holds; freeing every relay unlocks the facility. */
    public static final DeferredBlock<io.github.zensavan.singulo.ruin.RuinRelayBlock> RUIN_RELAY = BLOCKS.registerBlock("ruin_relay",
            io.github.zensavan.singulo.ruin.RuinRelayBlock::new, BlockBehaviour.Properties.of().strength(-1.0f, 3600000.0f));
    /** The ruin's lamps; the intrusion alarm swaps them to crimson and back. */
    public static final DeferredBlock<net.minecraft.world.level.block.Block> RUIN_LAMP = BLOCKS.registerSimpleBlock("ruin_lamp",
            BlockBehaviour.Properties.of().strength(2.0f).lightLevel(s -> 15));
    /**
     * A plain block like RUIN_LAMP, but it emits 10 instead of 15; for both, lightLevel returns a
     * constant that ignores the block state.
     */
    public static final DeferredBlock<net.minecraft.world.level.block.Block> RUIN_LAMP_CRIMSON = BLOCKS.registerSimpleBlock("ruin_lamp_crimson",
            BlockBehaviour.Properties.of().strength(2.0f).lightLevel(s -> 10));
    /** An arena fixture that holds while a guardian emerges. */
    public static final DeferredBlock<io.github.zensavan.singulo.ruin.EchoProjectorBlock> ECHO_PROJECTOR = BLOCKS.registerBlock("echo_projector",
            io.github.zensavan.singulo.ruin.EchoProjectorBlock::new, BlockBehaviour.Properties.of().strength(4.0f).noOcclusion());
    /** The Last Archivist's temporary arena floor; it cannot be mined and drops nothing. */
    public static final DeferredBlock<net.minecraft.world.level.block.Block> ARENA_HOLOGRAM = BLOCKS.registerSimpleBlock("arena_hologram",
            BlockBehaviour.Properties.of().strength(-1.0f, 3600000.0f).noLootTable().noOcclusion().lightLevel(s -> 7));
    /** Sealed containers of tiers 1 to 3 ("sealed_container_N"). */
    public static final java.util.List<DeferredBlock<io.github.zensavan.singulo.ruin.SealedContainerBlock>> SEALED_CONTAINERS = java.util.stream.IntStream.rangeClosed(1, 3)
            .mapToObj(tier -> BLOCKS.registerBlock("sealed_container_" + tier, p -> new io.github.zensavan.singulo.ruin.SealedContainerBlock(p, tier),
                    BlockBehaviour.Properties.of().strength(3.0f))).toList();

    // --- machine devices: generators, storage, catalyst devices ---
    /** An endless energy source for creative play and tests. */
    public static final DeferredBlock<io.github.zensavan.singulo.machine.SimpleMachineBlock<io.github.zensavan.singulo.machine.CreativeEnergyBlockEntity>> CREATIVE_ENERGY_SOURCE = BLOCKS.registerBlock("creative_energy_source",
            p -> new io.github.zensavan.singulo.machine.SimpleMachineBlock<>(p, SinguloBlockEntities.CREATIVE_ENERGY, io.github.zensavan.singulo.machine.CreativeEnergyBlockEntity::new, io.github.zensavan.singulo.machine.CreativeEnergyBlockEntity::serverTick),
            BlockBehaviour.Properties.of().strength(-1.0f, 3600000.0f));
    /**
     * The fuel cell and the machine devices below share 3.5 hardness and a tool requirement, like
     * the recipe machines in MACHINES.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.machine.SimpleMachineBlock<io.github.zensavan.singulo.machine.HydrogenFuelCellBlockEntity>> HYDROGEN_FUEL_CELL = BLOCKS.registerBlock("hydrogen_fuel_cell",
            p -> new io.github.zensavan.singulo.machine.SimpleMachineBlock<>(p, SinguloBlockEntities.HYDROGEN_FUEL_CELL, io.github.zensavan.singulo.machine.HydrogenFuelCellBlockEntity::new, io.github.zensavan.singulo.machine.HydrogenFuelCellBlockEntity::serverTick),
            BlockBehaviour.Properties.of().strength(3.5f).requiresCorrectToolForDrops());
    /**
     * Ticks through MuonFusionReactorBlockEntity's own serverTick.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.machine.SimpleMachineBlock<io.github.zensavan.singulo.machine.MuonFusionReactorBlockEntity>> MUON_FUSION_REACTOR = BLOCKS.registerBlock("muon_fusion_reactor",
            p -> new io.github.zensavan.singulo.machine.SimpleMachineBlock<>(p, SinguloBlockEntities.MUON_FUSION_REACTOR, io.github.zensavan.singulo.machine.MuonFusionReactorBlockEntity::new, io.github.zensavan.singulo.machine.MuonFusionReactorBlockEntity::serverTick),
            BlockBehaviour.Properties.of().strength(3.5f).requiresCorrectToolForDrops());
    /** Takes power into its buffer; it has no tick of its own. */
    public static final DeferredBlock<io.github.zensavan.singulo.machine.SimpleMachineBlock<io.github.zensavan.singulo.ruin.GravitationalWaveDetectorBlockEntity>> GRAVITATIONAL_WAVE_DETECTOR = BLOCKS.registerBlock("gravitational_wave_detector",
            p -> new io.github.zensavan.singulo.machine.SimpleMachineBlock<>(p, SinguloBlockEntities.GRAVITATIONAL_WAVE_DETECTOR, io.github.zensavan.singulo.ruin.GravitationalWaveDetectorBlockEntity::new, (level, pos, state, be) -> { }),
            BlockBehaviour.Properties.of().strength(3.5f).requiresCorrectToolForDrops());
    /**
     * Built from ThermoelectricGeneratorBlockEntity's constructor and serverTick.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.machine.SimpleMachineBlock<io.github.zensavan.singulo.machine.ThermoelectricGeneratorBlockEntity>> THERMOELECTRIC_GENERATOR = BLOCKS.registerBlock("thermoelectric_generator",
            p -> new io.github.zensavan.singulo.machine.SimpleMachineBlock<>(p, SinguloBlockEntities.THERMOELECTRIC_GENERATOR, io.github.zensavan.singulo.machine.ThermoelectricGeneratorBlockEntity::new, io.github.zensavan.singulo.machine.ThermoelectricGeneratorBlockEntity::serverTick),
            BlockBehaviour.Properties.of().strength(3.5f).requiresCorrectToolForDrops());
    /**
     * The cell and its module are separate blocks with separate block entity types.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.machine.SimpleMachineBlock<io.github.zensavan.singulo.machine.SmesCellBlockEntity>> SMES_CELL = BLOCKS.registerBlock("smes_cell",
            p -> new io.github.zensavan.singulo.machine.SimpleMachineBlock<>(p, SinguloBlockEntities.SMES_CELL, io.github.zensavan.singulo.machine.SmesCellBlockEntity::new, io.github.zensavan.singulo.machine.SmesCellBlockEntity::serverTick),
            BlockBehaviour.Properties.of().strength(3.5f).requiresCorrectToolForDrops());
    /**
     * The module's entity is SmesCellBlockEntity.Module, but it ticks through
     * SmesCellBlockEntity::serverTick, so that method must take the Module type as well as the
     * cell.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.machine.SimpleMachineBlock<io.github.zensavan.singulo.machine.SmesCellBlockEntity.Module>> SMES_MODULE = BLOCKS.registerBlock("smes_module",
            p -> new io.github.zensavan.singulo.machine.SimpleMachineBlock<>(p, SinguloBlockEntities.SMES_MODULE, io.github.zensavan.singulo.machine.SmesCellBlockEntity.Module::new, io.github.zensavan.singulo.machine.SmesCellBlockEntity::serverTick),
            BlockBehaviour.Properties.of().strength(3.5f).requiresCorrectToolForDrops());
    /**
     * Ticks through CryogenicTurbineBlockEntity::serverTick.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.machine.SimpleMachineBlock<io.github.zensavan.singulo.machine.CryogenicTurbineBlockEntity>> CRYOGENIC_TURBINE = BLOCKS.registerBlock("cryogenic_turbine",
            p -> new io.github.zensavan.singulo.machine.SimpleMachineBlock<>(p, SinguloBlockEntities.CRYOGENIC_TURBINE, io.github.zensavan.singulo.machine.CryogenicTurbineBlockEntity::new, io.github.zensavan.singulo.machine.CryogenicTurbineBlockEntity::serverTick),
            BlockBehaviour.Properties.of().strength(3.5f).requiresCorrectToolForDrops());
    /**
     * Ticks through CosmicMuonCollectorBlockEntity::serverTick.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.machine.SimpleMachineBlock<io.github.zensavan.singulo.machine.CosmicMuonCollectorBlockEntity>> COSMIC_MUON_COLLECTOR = BLOCKS.registerBlock("cosmic_muon_collector",
            p -> new io.github.zensavan.singulo.machine.SimpleMachineBlock<>(p, SinguloBlockEntities.COSMIC_MUON_COLLECTOR, io.github.zensavan.singulo.machine.CosmicMuonCollectorBlockEntity::new, io.github.zensavan.singulo.machine.CosmicMuonCollectorBlockEntity::serverTick),
            BlockBehaviour.Properties.of().strength(3.5f).requiresCorrectToolForDrops());
    /**
     * Ticks through NeutrinoObservatoryBlockEntity::serverTick.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.machine.SimpleMachineBlock<io.github.zensavan.singulo.machine.NeutrinoObservatoryBlockEntity>> NEUTRINO_OBSERVATORY = BLOCKS.registerBlock("neutrino_observatory",
            p -> new io.github.zensavan.singulo.machine.SimpleMachineBlock<>(p, SinguloBlockEntities.NEUTRINO_OBSERVATORY, io.github.zensavan.singulo.machine.NeutrinoObservatoryBlockEntity::new, io.github.zensavan.singulo.machine.NeutrinoObservatoryBlockEntity::serverTick),
            BlockBehaviour.Properties.of().strength(3.5f).requiresCorrectToolForDrops());
    /**
     * From here through TIPLER_CORE, each device has its own block entity type but ticks through
     * the shared CatalystDeviceBlockEntity::serverTick, so a change to that method reaches all
     * eight of them.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.machine.SimpleMachineBlock<io.github.zensavan.singulo.machine.WorldlineAnchorBlockEntity>> WORLDLINE_ANCHOR_SMALL = BLOCKS.registerBlock("worldline_anchor",
            p -> new io.github.zensavan.singulo.machine.SimpleMachineBlock<>(p, SinguloBlockEntities.WORLDLINE_ANCHOR, io.github.zensavan.singulo.machine.WorldlineAnchorBlockEntity::new, io.github.zensavan.singulo.machine.CatalystDeviceBlockEntity::serverTick),
            BlockBehaviour.Properties.of().strength(3.5f).requiresCorrectToolForDrops());
    /**
     * The advanced anchor has its own id, block entity type and entity class, but the same stats
     * as the smaller anchor.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.machine.SimpleMachineBlock<io.github.zensavan.singulo.machine.AdvancedWorldlineAnchorBlockEntity>> WORLDLINE_ANCHOR_ADVANCED = BLOCKS.registerBlock("advanced_worldline_anchor",
            p -> new io.github.zensavan.singulo.machine.SimpleMachineBlock<>(p, SinguloBlockEntities.WORLDLINE_ANCHOR_ADVANCED, io.github.zensavan.singulo.machine.AdvancedWorldlineAnchorBlockEntity::new, io.github.zensavan.singulo.machine.CatalystDeviceBlockEntity::serverTick),
            BlockBehaviour.Properties.of().strength(3.5f).requiresCorrectToolForDrops());
    /**
     * Another device ticked through CatalystDeviceBlockEntity::serverTick.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.machine.SimpleMachineBlock<io.github.zensavan.singulo.machine.InertialStabilizerBlockEntity>> INERTIAL_STABILIZER = BLOCKS.registerBlock("inertial_stabilizer",
            p -> new io.github.zensavan.singulo.machine.SimpleMachineBlock<>(p, SinguloBlockEntities.INERTIAL_STABILIZER, io.github.zensavan.singulo.machine.InertialStabilizerBlockEntity::new, io.github.zensavan.singulo.machine.CatalystDeviceBlockEntity::serverTick),
            BlockBehaviour.Properties.of().strength(3.5f).requiresCorrectToolForDrops());
    /**
     * Ticks through CatalystDeviceBlockEntity::serverTick too.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.machine.SimpleMachineBlock<io.github.zensavan.singulo.machine.QuantumHeatEngineBlockEntity>> QUANTUM_HEAT_ENGINE = BLOCKS.registerBlock("quantum_heat_engine",
            p -> new io.github.zensavan.singulo.machine.SimpleMachineBlock<>(p, SinguloBlockEntities.QUANTUM_HEAT_ENGINE, io.github.zensavan.singulo.machine.QuantumHeatEngineBlockEntity::new, io.github.zensavan.singulo.machine.CatalystDeviceBlockEntity::serverTick),
            BlockBehaviour.Properties.of().strength(3.5f).requiresCorrectToolForDrops());
    /**
     * Registered as degenerate_furnace_controller, a name unrelated to the DEGENERATE_COMPACTOR
     * controller above.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.machine.SimpleMachineBlock<io.github.zensavan.singulo.machine.DegenerateFurnaceBlockEntity>> DEGENERATE_FURNACE_CONTROLLER = BLOCKS.registerBlock("degenerate_furnace_controller",
            p -> new io.github.zensavan.singulo.machine.SimpleMachineBlock<>(p, SinguloBlockEntities.DEGENERATE_FURNACE, io.github.zensavan.singulo.machine.DegenerateFurnaceBlockEntity::new, io.github.zensavan.singulo.machine.CatalystDeviceBlockEntity::serverTick),
            BlockBehaviour.Properties.of().strength(3.5f).requiresCorrectToolForDrops());
    /**
     * Ticks through the shared catalyst tick.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.machine.SimpleMachineBlock<io.github.zensavan.singulo.machine.ProbeStationBlockEntity>> PROBE_STATION = BLOCKS.registerBlock("probe_station",
            p -> new io.github.zensavan.singulo.machine.SimpleMachineBlock<>(p, SinguloBlockEntities.PROBE_STATION, io.github.zensavan.singulo.machine.ProbeStationBlockEntity::new, io.github.zensavan.singulo.machine.CatalystDeviceBlockEntity::serverTick),
            BlockBehaviour.Properties.of().strength(3.5f).requiresCorrectToolForDrops());
    /**
     * Registered as shield_tower_core, with the SHIELD_TOWER block entity type.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.machine.SimpleMachineBlock<io.github.zensavan.singulo.machine.ShieldTowerBlockEntity>> SHIELD_TOWER_CORE = BLOCKS.registerBlock("shield_tower_core",
            p -> new io.github.zensavan.singulo.machine.SimpleMachineBlock<>(p, SinguloBlockEntities.SHIELD_TOWER, io.github.zensavan.singulo.machine.ShieldTowerBlockEntity::new, io.github.zensavan.singulo.machine.CatalystDeviceBlockEntity::serverTick),
            BlockBehaviour.Properties.of().strength(3.5f).requiresCorrectToolForDrops());
    /**
     * Registered as tipler_core while its block entity type is TIPLER_CYLINDER; code that looks
     * the block up by name must use "tipler_core".
     */
    public static final DeferredBlock<io.github.zensavan.singulo.machine.SimpleMachineBlock<io.github.zensavan.singulo.machine.TiplerCylinderBlockEntity>> TIPLER_CORE = BLOCKS.registerBlock("tipler_core",
            p -> new io.github.zensavan.singulo.machine.SimpleMachineBlock<>(p, SinguloBlockEntities.TIPLER_CYLINDER, io.github.zensavan.singulo.machine.TiplerCylinderBlockEntity::new, io.github.zensavan.singulo.machine.CatalystDeviceBlockEntity::serverTick),
            BlockBehaviour.Properties.of().strength(3.5f).requiresCorrectToolForDrops());

    // --- androids: station, fabricator, teacup, android glass ---
    /** Prints and looks after guard androids. */
    public static final DeferredBlock<io.github.zensavan.singulo.android.AndroidStationBlock> ANDROID_STATION = BLOCKS.registerBlock("android_station",
            io.github.zensavan.singulo.android.AndroidStationBlock::new, BlockBehaviour.Properties.of().strength(3.5f).requiresCorrectToolForDrops());
    /** Ruin block that prints waves of ruin androids when a player comes near. */
    public static final DeferredBlock<SimpleMachineBlock<io.github.zensavan.singulo.android.AndroidFabricatorBlockEntity>> RUIN_ANDROID_FABRICATOR = BLOCKS.registerBlock("ruin_android_fabricator",
            p -> new SimpleMachineBlock<>(p, SinguloBlockEntities.ANDROID_FABRICATOR, io.github.zensavan.singulo.android.AndroidFabricatorBlockEntity::new,
                    io.github.zensavan.singulo.android.AndroidFabricatorBlockEntity::serverTick), BlockBehaviour.Properties.of().strength(5.0f, 1200.0f));
    /** A teacup accessory set down; it has no item of its own. */
    public static final DeferredBlock<io.github.zensavan.singulo.android.TeacupBlock> TEACUP = BLOCKS.registerBlock("teacup",
            io.github.zensavan.singulo.android.TeacupBlock::new, BlockBehaviour.Properties.of().strength(0.3f).noOcclusion());
    /** Glass that stops androids and lets everything else through; the patterned one joins up. */
    public static final DeferredBlock<io.github.zensavan.singulo.android.AndroidGlassBlock> ANDROID_BARRIER_GLASS = BLOCKS.registerBlock("android_barrier_glass",
            p -> new io.github.zensavan.singulo.android.AndroidGlassBlock(p, false, false), BlockBehaviour.Properties.of().strength(0.3f).noOcclusion());
    /**
     * The first flag separates the gate glass (true) from the barrier glasses (false); the second
     * is set on both patterned entries and clear on the plain barrier.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.android.AndroidGlassBlock> ANDROID_BARRIER_GLASS_PATTERNED = BLOCKS.registerBlock("android_barrier_glass_patterned",
            p -> new io.github.zensavan.singulo.android.AndroidGlassBlock(p, false, true), BlockBehaviour.Properties.of().strength(0.3f).noOcclusion());
    /** Glass that lets only androids through. */
    public static final DeferredBlock<io.github.zensavan.singulo.android.AndroidGlassBlock> ANDROID_GATE_GLASS_PATTERNED = BLOCKS.registerBlock("android_gate_glass_patterned",
            p -> new io.github.zensavan.singulo.android.AndroidGlassBlock(p, true, true), BlockBehaviour.Properties.of().strength(0.3f).noOcclusion());

    // --- android work: console, ports, recipe rack, workbenches ---
    public static final DeferredBlock<io.github.zensavan.singulo.android.work.WorkBlocks.Console> ANDROID_WORK_CONSOLE = BLOCKS.registerBlock("android_work_console",
            io.github.zensavan.singulo.android.work.WorkBlocks.Console::new, BlockBehaviour.Properties.of().strength(3.5f));
    /**
     * The work blocks share 3.5 hardness with no tool requirement, unlike most machines here.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.android.work.WorkBlocks.SupplyPort> ANDROID_SUPPLY_PORT = BLOCKS.registerBlock("android_supply_port",
            io.github.zensavan.singulo.android.work.WorkBlocks.SupplyPort::new, BlockBehaviour.Properties.of().strength(3.5f));
    /**
     * A nested WorkBlocks class, built from its constructor with the shared work block stats.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.android.work.WorkBlocks.DeliveryPort> ANDROID_DELIVERY_PORT = BLOCKS.registerBlock("android_delivery_port",
            io.github.zensavan.singulo.android.work.WorkBlocks.DeliveryPort::new, BlockBehaviour.Properties.of().strength(3.5f));
    /**
     * A WorkBlocks.RecipeRack with the same stats as the console and ports.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.android.work.WorkBlocks.RecipeRack> ANDROID_RECIPE_RACK = BLOCKS.registerBlock("android_recipe_rack",
            io.github.zensavan.singulo.android.work.WorkBlocks.RecipeRack::new, BlockBehaviour.Properties.of().strength(3.5f));
    /** Workbench tiers 2, 3 and 4 (AndroidWorkbenchBlockEntity.tier); one block entity type serves all three. */
    public static final DeferredBlock<io.github.zensavan.singulo.android.work.WorkBlocks.Workbench> ANDROID_WORKBENCH = BLOCKS.registerBlock("android_workbench",
            io.github.zensavan.singulo.android.work.WorkBlocks.Workbench::new, BlockBehaviour.Properties.of().strength(3.5f));
    /**
     * Same class and stats as ANDROID_WORKBENCH; here only the registered id sets the three
     * workbenches apart.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.android.work.WorkBlocks.Workbench> ADVANCED_ANDROID_WORKBENCH = BLOCKS.registerBlock("advanced_android_workbench",
            io.github.zensavan.singulo.android.work.WorkBlocks.Workbench::new, BlockBehaviour.Properties.of().strength(3.5f));
    /**
     * The third workbench entry, again a plain Workbench with nothing but its id to mark it.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.android.work.WorkBlocks.Workbench> QUANTUM_ANDROID_WORKBENCH = BLOCKS.registerBlock("quantum_android_workbench",
            io.github.zensavan.singulo.android.work.WorkBlocks.Workbench::new, BlockBehaviour.Properties.of().strength(3.5f));

    // --- lab: the android lab's fixtures, doors and lights ---
    /** Sealed hull that no tool mines; unsealed it is still slower to mine than obsidian. */
    public static final DeferredBlock<io.github.zensavan.singulo.ruin.lab.PressureHullBlock> PRESSURE_HULL = BLOCKS.registerBlock("pressure_hull", io.github.zensavan.singulo.ruin.lab.PressureHullBlock::new,
            BlockBehaviour.Properties.of().strength(60.0f, 1200.0f).requiresCorrectToolForDrops());
    /** The access shaft's hatch: a pressure hull that, once unsealed, a diamond pickaxe cuts. */
    public static final DeferredBlock<io.github.zensavan.singulo.ruin.lab.PressureHullBlock> WELDED_HATCH = BLOCKS.registerBlock("welded_hatch", io.github.zensavan.singulo.ruin.lab.PressureHullBlock::new,
            BlockBehaviour.Properties.of().strength(25.0f, 1200.0f).requiresCorrectToolForDrops());
    /**
     * Pressure glass needs the correct tool to drop and has 10 hardness, well above the 1.5 of the
     * glass family.
     */
    public static final DeferredBlock<net.minecraft.world.level.block.Block> PRESSURE_GLASS = BLOCKS.registerSimpleBlock("pressure_glass",
            BlockBehaviour.Properties.of().strength(10.0f, 1200.0f).noOcclusion().requiresCorrectToolForDrops());
    /**
     * The four lab surface blocks are plain Blocks with 2.0 hardness and no tool requirement.
     */
    public static final DeferredBlock<net.minecraft.world.level.block.Block> LAB_TILES = BLOCKS.registerSimpleBlock("lab_tiles", BlockBehaviour.Properties.of().strength(2.0f));
    /**
     * Plain lab block with the same stats as LAB_TILES.
     */
    public static final DeferredBlock<net.minecraft.world.level.block.Block> LAB_FRAME = BLOCKS.registerSimpleBlock("lab_frame", BlockBehaviour.Properties.of().strength(2.0f));
    /**
     * Plain lab block with the same stats as LAB_TILES.
     */
    public static final DeferredBlock<net.minecraft.world.level.block.Block> LAB_PANEL = BLOCKS.registerSimpleBlock("lab_panel", BlockBehaviour.Properties.of().strength(2.0f));
    /**
     * Plain lab block with the same stats as LAB_TILES.
     */
    public static final DeferredBlock<net.minecraft.world.level.block.Block> LAB_PANEL_LINED = BLOCKS.registerSimpleBlock("lab_panel_lined", BlockBehaviour.Properties.of().strength(2.0f));
    /**
     * instabreak sets the destroy time to zero, so any hit breaks it.
     */
    public static final DeferredBlock<net.minecraft.world.level.block.Block> PAPER_STACK = BLOCKS.registerSimpleBlock("paper_stack",
            BlockBehaviour.Properties.of().instabreak().noOcclusion());
    /**
     * 2.0 hardness with noOcclusion for its shaped model.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.ruin.lab.LabTerminalBlock> LAB_TERMINAL = BLOCKS.registerBlock("lab_terminal", io.github.zensavan.singulo.ruin.lab.LabTerminalBlock::new,
            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion());
    /**
     * Both sliding doors use the same class and stats and differ only by id.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.ruin.lab.SlidingDoorBlock> LAB_DOOR = BLOCKS.registerBlock("lab_door", io.github.zensavan.singulo.ruin.lab.SlidingDoorBlock::new,
            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion());
    /**
     * A second SlidingDoorBlock, registered under its own id with the lab door's stats.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.ruin.lab.SlidingDoorBlock> WHITE_SLIDING_DOOR = BLOCKS.registerBlock("white_sliding_door", io.github.zensavan.singulo.ruin.lab.SlidingDoorBlock::new,
            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion());
    /**
     * 3.0 hardness with noOcclusion.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.ruin.lab.VendingMachineBlock> VENDING_MACHINE = BLOCKS.registerBlock("vending_machine", io.github.zensavan.singulo.ruin.lab.VendingMachineBlock::new,
            BlockBehaviour.Properties.of().strength(3.0f).noOcclusion());
    /**
     * 2.0 hardness with noOcclusion.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.ruin.lab.CoffeeMakerBlock> COFFEE_MAKER = BLOCKS.registerBlock("coffee_maker", io.github.zensavan.singulo.ruin.lab.CoffeeMakerBlock::new,
            BlockBehaviour.Properties.of().strength(2.0f).noOcclusion());
    /**
     * 50 hardness and a tool requirement, the same hardness as the collapsar panel, with 1200
     * resistance.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.ruin.lab.BulkheadBlock> BULKHEAD = BLOCKS.registerBlock("bulkhead", io.github.zensavan.singulo.ruin.lab.BulkheadBlock::new,
            BlockBehaviour.Properties.of().strength(50.0f, 1200.0f).noOcclusion().requiresCorrectToolForDrops());
    /**
     * The light function reads LIT from each block state, so RoomLightBlock's state definition
     * must carry that property; a lit state gives 15, an unlit one gives 0.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.ruin.lab.RoomLightBlock> ROOM_LIGHT = BLOCKS.registerBlock("room_light", io.github.zensavan.singulo.ruin.lab.RoomLightBlock::new,
            BlockBehaviour.Properties.of().strength(1.0f).lightLevel(s -> s.getValue(io.github.zensavan.singulo.ruin.lab.RoomLightBlock.LIT) ? 15 : 0));
    /**
     * Every LabPoweredBlock light reads POWERED from the state. For this one, a powered state
     * gives 15 and an unpowered one 0.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.ruin.lab.LabPoweredBlock> FACILITY_LIGHT = BLOCKS.registerBlock("facility_light", io.github.zensavan.singulo.ruin.lab.LabPoweredBlock::new,
            BlockBehaviour.Properties.of().strength(2.0f).lightLevel(s -> s.getValue(io.github.zensavan.singulo.ruin.lab.LabPoweredBlock.POWERED) ? 15 : 0));
    /**
     * The reverse of the facility light: an unpowered state glows at 10 and a powered one is dark.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.ruin.lab.LabPoweredBlock> EMERGENCY_LIGHT = BLOCKS.registerBlock("emergency_light", io.github.zensavan.singulo.ruin.lab.LabPoweredBlock::new,
            BlockBehaviour.Properties.of().strength(2.0f).lightLevel(s -> s.getValue(io.github.zensavan.singulo.ruin.lab.LabPoweredBlock.POWERED) ? 0 : 10));
    /**
     * A powered rack gives a faint level 3.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.ruin.lab.LabPoweredBlock> SERVER_RACK = BLOCKS.registerBlock("server_rack", io.github.zensavan.singulo.ruin.lab.LabPoweredBlock::new,
            BlockBehaviour.Properties.of().strength(2.0f).lightLevel(s -> s.getValue(io.github.zensavan.singulo.ruin.lab.LabPoweredBlock.POWERED) ? 3 : 0));
    /**
     * Lit at full level 15 when powered, like the facility light.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.ruin.lab.LabPoweredBlock> REACTOR_CORE = BLOCKS.registerBlock("lab_reactor_core", io.github.zensavan.singulo.ruin.lab.LabPoweredBlock::new,
            BlockBehaviour.Properties.of().strength(2.0f).lightLevel(s -> s.getValue(io.github.zensavan.singulo.ruin.lab.LabPoweredBlock.POWERED) ? 15 : 0));
    /**
     * Glows at level 7 when powered and is dark otherwise.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.ruin.lab.LabPoweredBlock> POWER_CONDUIT = BLOCKS.registerBlock("power_conduit", io.github.zensavan.singulo.ruin.lab.LabPoweredBlock::new,
            BlockBehaviour.Properties.of().strength(2.0f).lightLevel(s -> s.getValue(io.github.zensavan.singulo.ruin.lab.LabPoweredBlock.POWERED) ? 7 : 0));
    /**
     * Unbreakable and blast-proof like the ruin fixtures.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.ruin.lab.ReactorConsoleBlock> REACTOR_CONSOLE = BLOCKS.registerBlock("lab_reactor_console", io.github.zensavan.singulo.ruin.lab.ReactorConsoleBlock::new,
            BlockBehaviour.Properties.of().strength(-1.0f, 3600000.0f));
    /** A crafted sky panel, lit by the power it receives. */
    public static final DeferredBlock<io.github.zensavan.singulo.ruin.lab.RayleighPanelBlock> RAYLEIGH_PANEL = BLOCKS.registerBlock("rayleigh_panel",
            p -> new io.github.zensavan.singulo.ruin.lab.RayleighPanelBlock(p, false), BlockBehaviour.Properties.of().strength(2.0f).noOcclusion());
    /** The lab's own sky panel, lit by the facility's power. */
    public static final DeferredBlock<io.github.zensavan.singulo.ruin.lab.RayleighPanelBlock> LAB_RAYLEIGH_PANEL = BLOCKS.registerBlock("lab_rayleigh_panel",
            p -> new io.github.zensavan.singulo.ruin.lab.RayleighPanelBlock(p, true), BlockBehaviour.Properties.of().strength(2.0f).noOcclusion().noLootTable());

    // --- wormholes, the Penrose reactor, the vault, cosmic chambers, Genesis, the monitor ---
    public static final DeferredBlock<io.github.zensavan.singulo.machine.SimpleMachineBlock<io.github.zensavan.singulo.wormhole.WormholeMouthBlockEntity>> WORMHOLE_MOUTH = BLOCKS.registerBlock("wormhole_mouth",
            p -> new io.github.zensavan.singulo.machine.SimpleMachineBlock<>(p, SinguloBlockEntities.WORMHOLE_MOUTH, io.github.zensavan.singulo.wormhole.WormholeMouthBlockEntity::new, io.github.zensavan.singulo.wormhole.WormholeMouthBlockEntity::serverTick),
            BlockBehaviour.Properties.of().strength(5.0f).requiresCorrectToolForDrops());
    /**
     * The wormhole blocks, the Penrose reactor and the cosmic chambers use 5.0 hardness, above the
     * 3.5 of the other machines.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.machine.SimpleMachineBlock<io.github.zensavan.singulo.wormhole.WormholePortBlockEntity>> WORMHOLE_PORT = BLOCKS.registerBlock("wormhole_port",
            p -> new io.github.zensavan.singulo.machine.SimpleMachineBlock<>(p, SinguloBlockEntities.WORMHOLE_PORT, io.github.zensavan.singulo.wormhole.WormholePortBlockEntity::new, io.github.zensavan.singulo.wormhole.WormholePortBlockEntity::serverTick),
            BlockBehaviour.Properties.of().strength(5.0f).requiresCorrectToolForDrops());
    /**
     * Registered as wormhole_generator_core, with the WORMHOLE_GENERATOR block entity type.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.machine.SimpleMachineBlock<io.github.zensavan.singulo.wormhole.WormholeGeneratorBlockEntity>> WORMHOLE_GENERATOR = BLOCKS.registerBlock("wormhole_generator_core",
            p -> new io.github.zensavan.singulo.machine.SimpleMachineBlock<>(p, SinguloBlockEntities.WORMHOLE_GENERATOR, io.github.zensavan.singulo.wormhole.WormholeGeneratorBlockEntity::new, io.github.zensavan.singulo.wormhole.WormholeGeneratorBlockEntity::serverTick),
            BlockBehaviour.Properties.of().strength(5.0f).requiresCorrectToolForDrops());
    /**
     * Ticks through WormholeStabilizerBlockEntity::serverTick.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.machine.SimpleMachineBlock<io.github.zensavan.singulo.wormhole.WormholeStabilizerBlockEntity>> WORMHOLE_STABILIZER = BLOCKS.registerBlock("wormhole_stabilizer",
            p -> new io.github.zensavan.singulo.machine.SimpleMachineBlock<>(p, SinguloBlockEntities.WORMHOLE_STABILIZER, io.github.zensavan.singulo.wormhole.WormholeStabilizerBlockEntity::new, io.github.zensavan.singulo.wormhole.WormholeStabilizerBlockEntity::serverTick),
            BlockBehaviour.Properties.of().strength(5.0f).requiresCorrectToolForDrops());
    /**
     * The Penrose reactor's controller is registered under "reactor_core_controller".
     */
    public static final DeferredBlock<io.github.zensavan.singulo.machine.SimpleMachineBlock<io.github.zensavan.singulo.reactor.PenroseReactorBlockEntity>> PENROSE_REACTOR = BLOCKS.registerBlock("reactor_core_controller",
            p -> new io.github.zensavan.singulo.machine.SimpleMachineBlock<>(p, SinguloBlockEntities.PENROSE_REACTOR, io.github.zensavan.singulo.reactor.PenroseReactorBlockEntity::new, io.github.zensavan.singulo.reactor.PenroseReactorBlockEntity::serverTick),
            BlockBehaviour.Properties.of().strength(5.0f).requiresCorrectToolForDrops());
    /**
     * Unbreakable, blast-proof, and with noLootTable it drops nothing.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.reactor.RogueBlackHoleBlock> ROGUE_BLACK_HOLE = BLOCKS.registerBlock("rogue_black_hole", io.github.zensavan.singulo.reactor.RogueBlackHoleBlock::new,
            BlockBehaviour.Properties.of().strength(-1.0f, 3600000.0f).noOcclusion().noLootTable());
    /**
     * 5.0 hardness and 1200 resistance with no tool requirement, so any tool or a bare hand still
     * gets the drop.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.storage.HorizonVaultBlock> HORIZON_VAULT = BLOCKS.registerBlock("horizon_vault",
            io.github.zensavan.singulo.storage.HorizonVaultBlock::new, BlockBehaviour.Properties.of().strength(5.0f, 1200.0f));
    /** The three cosmic chambers; the block's id decides the kind. */
    public static final DeferredBlock<io.github.zensavan.singulo.cosmic.CosmicChamberBlock> SUSPENSION_RESERVOIR = BLOCKS.registerBlock("suspension_reservoir",
            io.github.zensavan.singulo.cosmic.CosmicChamberBlock::new, BlockBehaviour.Properties.of().strength(5.0f).requiresCorrectToolForDrops());
    /**
     * Same class and stats as SUSPENSION_RESERVOIR, so renaming this id changes what the block is,
     * not only what it is called.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.cosmic.CosmicChamberBlock> PASTA_ACCUMULATOR = BLOCKS.registerBlock("pasta_accumulator",
            io.github.zensavan.singulo.cosmic.CosmicChamberBlock::new, BlockBehaviour.Properties.of().strength(5.0f).requiresCorrectToolForDrops());
    /**
     * The third chamber, with the same class and stats.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.cosmic.CosmicChamberBlock> TIDAL_SPINDLE = BLOCKS.registerBlock("tidal_spindle",
            io.github.zensavan.singulo.cosmic.CosmicChamberBlock::new, BlockBehaviour.Properties.of().strength(5.0f).requiresCorrectToolForDrops());
    /**
     * A plain Block that shares the chambers' 5.0 hardness and tool requirement.
     */
    public static final DeferredBlock<net.minecraft.world.level.block.Block> TIDAL_SPINDLE_CRADLE = BLOCKS.registerSimpleBlock("tidal_spindle_cradle",
            BlockBehaviour.Properties.of().strength(5.0f).requiresCorrectToolForDrops());
    /**
     * 5.0 hardness with 1200 resistance and a tool requirement.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.genesis.GenesisCoreBlock> GENESIS_CORE = BLOCKS.registerBlock("genesis_core",
            io.github.zensavan.singulo.genesis.GenesisCoreBlock::new, BlockBehaviour.Properties.of().strength(5.0f, 1200.0f).requiresCorrectToolForDrops());
    /** Plain blocks looked up by name: the Genesis Engine's frame and pylons. */
    public static final Map<String, DeferredBlock<net.minecraft.world.level.block.Block>> SIMPLE = java.util.stream.Stream.of("genesis_frame", "genesis_pylon")
            .collect(java.util.stream.Collectors.toUnmodifiableMap(name -> name,
                    name -> BLOCKS.registerSimpleBlock(name, BlockBehaviour.Properties.of().strength(5.0f).requiresCorrectToolForDrops())));
    /**
     * 1.5 hardness with noOcclusion for its desk-sized model.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.monitor.DeskMonitorBlock> DESK_MONITOR = BLOCKS.registerBlock("desk_monitor",
            io.github.zensavan.singulo.monitor.DeskMonitorBlock::new, BlockBehaviour.Properties.of().strength(1.5f).noOcclusion());

    // --- gravity: panels, receivers, controller ---
    /** Pays the panel group next to it from its buffer and switches the panels. */
    public static final DeferredBlock<io.github.zensavan.singulo.machine.SimpleMachineBlock<io.github.zensavan.singulo.gravity.GravityReceiverBlockEntity>> GRAVITY_PANEL_RECEIVER = BLOCKS.registerBlock("gravity_panel_receiver",
            p -> new io.github.zensavan.singulo.machine.SimpleMachineBlock<>(p, SinguloBlockEntities.GRAVITY_RECEIVER, io.github.zensavan.singulo.gravity.GravityReceiverBlockEntity::new, io.github.zensavan.singulo.gravity.GravityReceiverBlockEntity::serverTick),
            BlockBehaviour.Properties.of().strength(3.5f).requiresCorrectToolForDrops());
    /** A receiver fed by falls; its surplus above the panel reserve goes out. */
    public static final DeferredBlock<io.github.zensavan.singulo.gravity.ImpactGeneratorBlock> IMPACT_GENERATOR = BLOCKS.registerBlock("impact_generator",
            io.github.zensavan.singulo.gravity.ImpactGeneratorBlock::new, BlockBehaviour.Properties.of().strength(3.5f).requiresCorrectToolForDrops());
    /**
     * The false flag marks the low gravity panel; the zero gravity block below passes true, and
     * the two share the same stats.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.gravity.GravityPanelBlock> LOW_GRAVITY_PANEL = BLOCKS.registerBlock("low_gravity_panel",
            p -> new io.github.zensavan.singulo.gravity.GravityPanelBlock(p, false), BlockBehaviour.Properties.of().strength(2.0f));
    /**
     * Same class and stats as the low gravity panel, with the flag set to true.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.gravity.GravityPanelBlock> ZERO_GRAVITY_BLOCK = BLOCKS.registerBlock("zero_gravity_block",
            p -> new io.github.zensavan.singulo.gravity.GravityPanelBlock(p, true), BlockBehaviour.Properties.of().strength(2.0f));
    /**
     * 2.0 hardness with no tool requirement, the same as the gravity panels.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.gravity.ZeroGravityControllerBlock> ZERO_GRAVITY_CONTROLLER = BLOCKS.registerBlock("zero_gravity_controller",
            io.github.zensavan.singulo.gravity.ZeroGravityControllerBlock::new, BlockBehaviour.Properties.of().strength(2.0f));

    // --- nature: meteors and collectors ---
    public static final DeferredBlock<io.github.zensavan.singulo.nature.MeteoriteCoreBlock> METEORITE_CORE = BLOCKS.registerBlock("meteorite_core",
            io.github.zensavan.singulo.nature.MeteoriteCoreBlock::new, BlockBehaviour.Properties.of().strength(10.0f, 1200.0f).requiresCorrectToolForDrops());
    /**
     * The crust and the iron chunk share 5.0 hardness and 6.0 resistance, while the core is
     * tougher at 10 and 1200.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.nature.MeteoriteCrustBlock> METEORITE_CRUST = BLOCKS.registerBlock("meteorite_crust",
            io.github.zensavan.singulo.nature.MeteoriteCrustBlock::new, BlockBehaviour.Properties.of().strength(5.0f, 6.0f).requiresCorrectToolForDrops());
    /**
     * A plain Block with the crust's stats.
     */
    public static final DeferredBlock<net.minecraft.world.level.block.Block> METEORIC_IRON_CHUNK = BLOCKS.registerSimpleBlock("meteoric_iron_chunk",
            BlockBehaviour.Properties.of().strength(5.0f, 6.0f).requiresCorrectToolForDrops());
    /**
     * Reuses vanilla's amethyst cluster class with its own stats, 1.5 hardness and noOcclusion.
     */
    public static final DeferredBlock<net.minecraft.world.level.block.AmethystClusterBlock> STARDUST_CLUSTER = BLOCKS.registerBlock("stardust_cluster",
            net.minecraft.world.level.block.AmethystClusterBlock::new, BlockBehaviour.Properties.of().strength(1.5f).noOcclusion());
    /**
     * Built like the machine devices above, with 3.5 hardness and a tool requirement, and with no
     * server tick method reference.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.machine.SimpleMachineBlock<io.github.zensavan.singulo.nature.DeepSeaCollectorBlockEntity>> DEEP_SEA_COLLECTOR = BLOCKS.registerBlock("deep_sea_collector",
            p -> new io.github.zensavan.singulo.machine.SimpleMachineBlock<>(p, SinguloBlockEntities.DEEP_SEA_COLLECTOR, io.github.zensavan.singulo.nature.DeepSeaCollectorBlockEntity::new, null),
            BlockBehaviour.Properties.of().strength(3.5f).requiresCorrectToolForDrops());
    /**
     * The void collector uses the same block stats as the deep sea collector.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.machine.SimpleMachineBlock<io.github.zensavan.singulo.nature.VoidCollectorBlockEntity>> VOID_COLLECTOR = BLOCKS.registerBlock("void_collector",
            p -> new io.github.zensavan.singulo.machine.SimpleMachineBlock<>(p, SinguloBlockEntities.VOID_COLLECTOR, io.github.zensavan.singulo.nature.VoidCollectorBlockEntity::new, null),
            BlockBehaviour.Properties.of().strength(3.5f).requiresCorrectToolForDrops());
    /**
     * Uses the same machine block stats as the collectors.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.machine.SimpleMachineBlock<io.github.zensavan.singulo.nature.KeraunosTowerBlockEntity>> KERAUNOS_TOWER = BLOCKS.registerBlock("keraunos_tower",
            p -> new io.github.zensavan.singulo.machine.SimpleMachineBlock<>(p, SinguloBlockEntities.KERAUNOS_TOWER, io.github.zensavan.singulo.nature.KeraunosTowerBlockEntity::new, null),
            BlockBehaviour.Properties.of().strength(3.5f).requiresCorrectToolForDrops());

    // --- dark matter ---
    public static final DeferredBlock<io.github.zensavan.singulo.machine.SimpleMachineBlock<io.github.zensavan.singulo.darkmatter.ContainmentTankBlockEntity>> CONTAINMENT_TANK = BLOCKS.registerBlock("gravitational_containment_tank",
            p -> new io.github.zensavan.singulo.machine.SimpleMachineBlock<>(p, SinguloBlockEntities.CONTAINMENT_TANK, io.github.zensavan.singulo.darkmatter.ContainmentTankBlockEntity::new, null),
            BlockBehaviour.Properties.of().strength(3.5f).requiresCorrectToolForDrops());
    /**
     * The halo collector uses the same stats as the containment tank.
     */
    public static final DeferredBlock<io.github.zensavan.singulo.machine.SimpleMachineBlock<io.github.zensavan.singulo.darkmatter.HaloCollectorBlockEntity>> HALO_COLLECTOR = BLOCKS.registerBlock("halo_collector",
            p -> new io.github.zensavan.singulo.machine.SimpleMachineBlock<>(p, SinguloBlockEntities.HALO_COLLECTOR, io.github.zensavan.singulo.darkmatter.HaloCollectorBlockEntity::new, null),
            BlockBehaviour.Properties.of().strength(3.5f).requiresCorrectToolForDrops());

    /** The class only holds static registration constants, so it is never instantiated. */
    private SinguloBlocks() {
    }
}
