/*
 * Attaches NeoForge capabilities to the mod's block entities, blocks and items so other blocks and
 * automation can reach their energy, item and fluid storage. A single static register call
 * receives the capability registration event and adds one provider per capability and type. Each
 * provider is a lambda that runs on every lookup and returns a handler taken from the block entity
 * or built around the item's access, or null when that capability is not offered for the queried
 * side. Two helpers, machine and catalystDevice, bundle the same set of registrations for families
 * of block entities. A report capability is attached first to every registered block entity type,
 * and the type-specific energy, item and fluid providers follow.
 */
package io.github.zensavan.singulo.registry;

import io.github.zensavan.singulo.android.AndroidStationBlockEntity;
import io.github.zensavan.singulo.android.PortableAndroidPrinterItem;
import io.github.zensavan.singulo.android.work.DeliveryPortBlockEntity;
import io.github.zensavan.singulo.android.work.WorkConsoleBlockEntity;
import io.github.zensavan.singulo.api.machine.MachineReports;
import io.github.zensavan.singulo.cable.CableBlockEntity;
import io.github.zensavan.singulo.compat.TransactionalItemStackHandler;
import io.github.zensavan.singulo.cosmic.CosmicChamberBlockEntity;
import io.github.zensavan.singulo.darkmatter.ContainmentTankBlockEntity;
import io.github.zensavan.singulo.darkmatter.HaloCollectorBlockEntity;
import io.github.zensavan.singulo.drone.DronePortBlockEntity;
import io.github.zensavan.singulo.drone.DroneStationBlockEntity;
import io.github.zensavan.singulo.drone.FluidDronePortBlockEntity;
import io.github.zensavan.singulo.energy.SinguloItemEnergy;
import io.github.zensavan.singulo.food.FoodPrinterBlockEntity;
import io.github.zensavan.singulo.forge.JetForgeBlockEntity;
import io.github.zensavan.singulo.genesis.GenesisCoreBlockEntity;
import io.github.zensavan.singulo.gravity.GravityReceiverBlockEntity;
import io.github.zensavan.singulo.gravity.ImpactGeneratorBlockEntity;
import io.github.zensavan.singulo.item.FluidCanisterItem;
import io.github.zensavan.singulo.item.GravityGauntletItem;
import io.github.zensavan.singulo.item.MetricDriveItem;
import io.github.zensavan.singulo.machine.CatalystDeviceBlockEntity;
import io.github.zensavan.singulo.machine.CoolantCartridges;
import io.github.zensavan.singulo.machine.CosmicMuonCollectorBlockEntity;
import io.github.zensavan.singulo.machine.CreativeEnergyBlockEntity;
import io.github.zensavan.singulo.machine.CryogenicTurbineBlockEntity;
import io.github.zensavan.singulo.machine.HydrogenFuelCellBlockEntity;
import io.github.zensavan.singulo.machine.MachineBlockEntity;
import io.github.zensavan.singulo.machine.MachineReport;
import io.github.zensavan.singulo.machine.MuonFusionReactorBlockEntity;
import io.github.zensavan.singulo.machine.NeutrinoObservatoryBlockEntity;
import io.github.zensavan.singulo.machine.SmesCellBlockEntity;
import io.github.zensavan.singulo.machine.ThermoelectricGeneratorBlockEntity;
import io.github.zensavan.singulo.multiblock.MultiblockPortBlockEntity;
import io.github.zensavan.singulo.multiblock.PortBlockEntity;
import io.github.zensavan.singulo.nature.DeepSeaCollectorBlockEntity;
import io.github.zensavan.singulo.nature.KeraunosTowerBlockEntity;
import io.github.zensavan.singulo.nature.VoidCollectorBlockEntity;
import io.github.zensavan.singulo.pipe.CreativeFluidTrashBlock;
import io.github.zensavan.singulo.pipe.FluidPipeBlockEntity;
import io.github.zensavan.singulo.pipe.FluidPumpBlockEntity;
import io.github.zensavan.singulo.reactor.PenroseReactorBlockEntity;
import io.github.zensavan.singulo.ruin.GravitationalWaveDetectorBlockEntity;
import io.github.zensavan.singulo.ruin.RuinCacheBlockEntity;
import io.github.zensavan.singulo.ruin.SealedContainerBlockEntity;
import io.github.zensavan.singulo.storage.HorizonVaultBlockEntity;
import io.github.zensavan.singulo.wormhole.WormholeGeneratorBlockEntity;
import io.github.zensavan.singulo.wormhole.WormholeMouthBlockEntity;
import io.github.zensavan.singulo.wormhole.WormholePortBlockEntity;
import io.github.zensavan.singulo.wormhole.WormholeStabilizerBlockEntity;

import java.util.Collection;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;

/**
 * Holds no state, and every member is static, so capabilities are wired up only through register.
 */
public final class SinguloCapabilities {

    /**
     * The private constructor blocks instantiation, since the class is used only through its
     * static methods.
     */
    private SinguloCapabilities() {}

    /**
     * Adds every provider in one pass. It must be handed the capability registration event,
     * because the block entity types and items it resolves with get() are only available once
     * their deferred registries are filled. Order between different capabilities does not matter,
     * so a type may get its energy provider far from its item provider, as the Penrose reactor
     * does.
     */
    public static void register(RegisterCapabilitiesEvent event) {
        // Walks every entry of the block entity register, so each type the mod registers there
        // gets the report capability without being listed by hand.
        for (DeferredHolder<BlockEntityType<?>, ? extends BlockEntityType<?>> type : SinguloBlockEntities.REGISTER.getEntries()) {
            // The side argument is unused because a report does not depend on it. The pattern
            // match hands back the block entity itself when it implements MachineReport.Source, so
            // a type that does not implement it yields null and the lookup finds no report.
            event.registerBlockEntity(
                    MachineReports.CAPABILITY,
                    type.get(),
                    (be, ignored) -> be instanceof MachineReport.Source source ? source : null
            );
        }

        // The chamber's kind decides which capabilities it exposes.
        event.registerBlockEntity(
                Capabilities.Energy.BLOCK,
                SinguloBlockEntities.COSMIC_CHAMBER.get(),
                (be, side) -> be.kind() == 0 ? null : be.energyFor(side)
        );
        // Together with the energy provider above and the item provider below, the kind value
        // picks a combination. Kind 0 gives fluid only, kind 1 gives energy only, kind 2 gives
        // energy, fluid and items, and any other value gives energy and fluid. Energy and fluid
        // handlers are picked per side through energyFor and fluidFor, while items ignore the
        // side.
        event.registerBlockEntity(
                Capabilities.Fluid.BLOCK,
                SinguloBlockEntities.COSMIC_CHAMBER.get(),
                (be, side) -> be.kind() == 1 ? null : be.fluidFor(side)
        );
        // Items are the one capability granted on a match rather than withheld on one, so only
        // kind 2 exposes transferItems, and every other kind returns null on every side.
        event.registerBlockEntity(
                Capabilities.Item.BLOCK,
                SinguloBlockEntities.COSMIC_CHAMBER.get(),
                (be, side) -> be.kind() == 2 ? be.transferItems() : null
        );
        // Each of these six types gets energy, sided items and sided fluids through the machine
        // helper, so each type's block entity must extend MachineBlockEntity for the call to
        // compile.
        machine(event, SinguloBlockEntities.MACHINE.get());
        machine(event, SinguloBlockEntities.COOLING_TOWER_CONTROLLER.get());
        machine(event, SinguloBlockEntities.ACCELERATOR_CONTROLLER.get());
        machine(event, SinguloBlockEntities.DEGENERATE_COMPACTOR_CONTROLLER.get());
        machine(event, SinguloBlockEntities.CASIMIR_CAVITY_CONTROLLER.get());
        machine(event, SinguloBlockEntities.TIME_CRYSTAL_INCUBATOR.get());
        // Port providers ignore the side, so every face of a port gets whatever energyProxy
        // returns.
        event.registerBlockEntity(
                Capabilities.Energy.BLOCK,
                SinguloBlockEntities.PORT.get(),
                (be, side) -> be.energyProxy()
        );
        // Items follow the same rule: the proxy returned does not vary with the face queried.
        event.registerBlockEntity(
                Capabilities.Item.BLOCK,
                SinguloBlockEntities.PORT.get(),
                (be, side) -> be.itemProxy()
        );
        event.registerBlockEntity(
                Capabilities.Fluid.BLOCK,
                SinguloBlockEntities.PORT.get(),
                (be, side) -> be.fluidProxy()
        );
        // Multiblock ports expose the same proxies.
        event.registerBlockEntity(
                Capabilities.Energy.BLOCK,
                SinguloBlockEntities.MULTIBLOCK_PORT.get(),
                (be, side) -> be.energyProxy()
        );
        // As with the plain port, whatever the proxy getter returns is passed straight through, so
        // a null proxy means the lookup finds no handler on any face.
        event.registerBlockEntity(
                Capabilities.Item.BLOCK,
                SinguloBlockEntities.MULTIBLOCK_PORT.get(),
                (be, side) -> be.itemProxy()
        );
        event.registerBlockEntity(
                Capabilities.Fluid.BLOCK,
                SinguloBlockEntities.MULTIBLOCK_PORT.get(),
                (be, side) -> be.fluidProxy()
        );
        // Generators expose their buffers on every side.
        event.registerBlockEntity(
                Capabilities.Energy.BLOCK,
                SinguloBlockEntities.THERMOELECTRIC_GENERATOR.get(),
                (be, side) -> be.energy()
        );
        // The cryogenic turbine exposes three side-independent handlers: its energy buffer, its
        // tank and its automation item view.
        event.registerBlockEntity(
                Capabilities.Energy.BLOCK,
                SinguloBlockEntities.CRYOGENIC_TURBINE.get(),
                (be, side) -> be.energy()
        );
        event.registerBlockEntity(
                Capabilities.Fluid.BLOCK,
                SinguloBlockEntities.CRYOGENIC_TURBINE.get(),
                (be, side) -> be.tank()
        );
        event.registerBlockEntity(
                Capabilities.Item.BLOCK,
                SinguloBlockEntities.CRYOGENIC_TURBINE.get(),
                (be, side) -> be.transferItems()
        );
        // The hydrogen fuel cell's fluid capability returns fluids() rather than a tank getter,
        // again the same on every face.
        event.registerBlockEntity(
                Capabilities.Energy.BLOCK,
                SinguloBlockEntities.HYDROGEN_FUEL_CELL.get(),
                (be, side) -> be.energy()
        );
        event.registerBlockEntity(
                Capabilities.Fluid.BLOCK,
                SinguloBlockEntities.HYDROGEN_FUEL_CELL.get(),
                (be, side) -> be.fluids()
        );
        // The muon fusion reactor mirrors the turbine's set of energy, tank and item providers,
        // none of them sided.
        event.registerBlockEntity(
                Capabilities.Energy.BLOCK,
                SinguloBlockEntities.MUON_FUSION_REACTOR.get(),
                (be, side) -> be.energy()
        );
        event.registerBlockEntity(
                Capabilities.Fluid.BLOCK,
                SinguloBlockEntities.MUON_FUSION_REACTOR.get(),
                (be, side) -> be.tank()
        );
        event.registerBlockEntity(
                Capabilities.Item.BLOCK,
                SinguloBlockEntities.MUON_FUSION_REACTOR.get(),
                (be, side) -> be.transferItems()
        );
        // Coolant cartridges expose their fluid as items.
        event.registerItem(
                Capabilities.Fluid.ITEM,
                (stack, access) -> CoolantCartridges.resourceHandler(access),
                CoolantCartridges.filled(),
                CoolantCartridges.empty(),
                CoolantCartridges.helium()
        );
        // Like the cartridge provider above, the canister's handler is built only from the
        // ItemAccess and not from the stack argument, so reads and writes go through that access.
        // The static method is called again on each lookup.
        event.registerItem(Capabilities.Fluid.ITEM,
                (stack, access) -> FluidCanisterItem.resourceHandler(access),
                SinguloItems.FLUID_CANISTER.get());
        // SMES cells expose energy per side.
        event.registerBlockEntity(
                Capabilities.Energy.BLOCK,
                SinguloBlockEntities.SMES_CELL.get(),
                (be, side) -> be.energyFor(side)
        );
        // Android work blocks expose their inventories to automation.
        event.registerBlockEntity(
                Capabilities.Item.BLOCK,
                SinguloBlockEntities.ANDROID_DELIVERY_PORT.get(),
                (be, side) -> be.transferItems()
        );
        // The work console, like the delivery port, ignores the side and hands every face the
        // result of transferItems.
        event.registerBlockEntity(
                Capabilities.Item.BLOCK,
                SinguloBlockEntities.ANDROID_WORK_CONSOLE.get(),
                (be, side) -> be.transferItems()
        );
        // The cosmic muon collector gets only an item provider of its own here, besides the report
        // capability every type receives.
        event.registerBlockEntity(
                Capabilities.Item.BLOCK,
                SinguloBlockEntities.COSMIC_MUON_COLLECTOR.get(),
                (be, side) -> be.transferItems()
        );
        // These five, and the three further down, all go through catalystDevice, giving each a
        // side-independent energy and item provider.
        catalystDevice(event, SinguloBlockEntities.WORLDLINE_ANCHOR.get());
        catalystDevice(event, SinguloBlockEntities.INERTIAL_STABILIZER.get());
        catalystDevice(event, SinguloBlockEntities.QUANTUM_HEAT_ENGINE.get());
        catalystDevice(event, SinguloBlockEntities.DEGENERATE_FURNACE.get());
        catalystDevice(event, SinguloBlockEntities.PROBE_STATION.get());
        // The drone station's item view ignores the side, unlike the drone port below, which picks
        // a view per face.
        event.registerBlockEntity(
                Capabilities.Energy.BLOCK,
                SinguloBlockEntities.DRONE_STATION.get(),
                (be, side) -> be.energy()
        );
        event.registerBlockEntity(
                Capabilities.Item.BLOCK,
                SinguloBlockEntities.DRONE_STATION.get(),
                (be, side) -> be.transferItems()
        );
        // Drone ports expose items per side.
        event.registerBlockEntity(
                Capabilities.Energy.BLOCK,
                SinguloBlockEntities.DRONE_PORT.get(),
                (be, side) -> be.energy()
        );
        // transferItemsFor receives the queried side, which may be null for a side-less lookup, so
        // the port decides per face what the caller sees.
        event.registerBlockEntity(
                Capabilities.Item.BLOCK,
                SinguloBlockEntities.DRONE_PORT.get(),
                (be, side) -> be.transferItemsFor(side)
        );
        // Energy and items for the food printer are both side-independent.
        event.registerBlockEntity(
                Capabilities.Energy.BLOCK,
                SinguloBlockEntities.FOOD_PRINTER.get(),
                (be, side) -> be.energy()
        );
        event.registerBlockEntity(
                Capabilities.Item.BLOCK,
                SinguloBlockEntities.FOOD_PRINTER.get(),
                (be, side) -> be.transferItems()
        );
        // The horizon vault offers items only, with no energy or fluid provider registered for it
        // in this class.
        event.registerBlockEntity(
                Capabilities.Item.BLOCK,
                SinguloBlockEntities.HORIZON_VAULT.get(),
                (be, side) -> be.transferItems()
        );
        // registerBlock attaches the provider to the block itself rather than a block entity type,
        // so it answers for every placed block even without a block entity. The lambda ignores
        // level, position, state, block entity and side, and returns the one shared SINK each
        // time.
        event.registerBlock(
                Capabilities.Fluid.BLOCK,
                (level, pos, state, be, side) -> CreativeFluidTrashBlock.SINK,
                SinguloBlocks.CREATIVE_FLUID_TRASH.get()
        );
        // The block is passed as the ItemLike, so its item form answers fluid item lookups with
        // the very same SINK object used by the placed block.
        event.registerItem(
                Capabilities.Fluid.ITEM,
                (stack, ctx) -> CreativeFluidTrashBlock.SINK,
                SinguloBlocks.CREATIVE_FLUID_TRASH.get()
        );
        // Fluid pipes accept fluid through a per-side inlet.
        event.registerBlockEntity(
                Capabilities.Fluid.BLOCK,
                SinguloBlockEntities.FLUID_PIPE.get(),
                (be, side) -> be.inlet(side)
        );
        // Fluid pumps: energy input plus a per-side outlet.
        event.registerBlockEntity(
                Capabilities.Energy.BLOCK,
                SinguloBlockEntities.FLUID_PUMP.get(),
                (be, side) -> be.energy()
        );
        // Energy input on the pump is side-independent, while outlet(side) gives each face its own
        // fluid view. If outlet returns null for a face, callers on that face find no fluid
        // handler.
        event.registerBlockEntity(
                Capabilities.Fluid.BLOCK,
                SinguloBlockEntities.FLUID_PUMP.get(),
                (be, side) -> be.outlet(side)
        );
        // Fluid drone ports: energy plus per-side items and fluids.
        event.registerBlockEntity(
                Capabilities.Energy.BLOCK,
                SinguloBlockEntities.FLUID_DRONE_PORT.get(),
                (be, side) -> be.energy()
        );
        // Items and fluids are both resolved per face, through transferItemsFor and sidedFluids,
        // while energy stays the same on every side.
        event.registerBlockEntity(
                Capabilities.Item.BLOCK,
                SinguloBlockEntities.FLUID_DRONE_PORT.get(),
                (be, side) -> be.transferItemsFor(side)
        );
        event.registerBlockEntity(
                Capabilities.Fluid.BLOCK,
                SinguloBlockEntities.FLUID_DRONE_PORT.get(),
                (be, side) -> be.sidedFluids(side)
        );
        // The android station exposes energy and items, both ignoring the side.
        event.registerBlockEntity(
                Capabilities.Energy.BLOCK,
                SinguloBlockEntities.ANDROID_STATION.get(),
                (be, side) -> be.energy()
        );
        event.registerBlockEntity(
                Capabilities.Item.BLOCK,
                SinguloBlockEntities.ANDROID_STATION.get(),
                (be, side) -> be.transferItems()
        );
        // Three more catalyst devices, wired exactly like the five above.
        catalystDevice(event, SinguloBlockEntities.WORLDLINE_ANCHOR_ADVANCED.get());
        catalystDevice(event, SinguloBlockEntities.SHIELD_TOWER.get());
        catalystDevice(event, SinguloBlockEntities.TIPLER_CYLINDER.get());
        // The genesis core exposes side-independent energy and items.
        event.registerBlockEntity(
                Capabilities.Energy.BLOCK,
                SinguloBlockEntities.GENESIS_CORE.get(),
                (be, side) -> be.energy()
        );
        event.registerBlockEntity(
                Capabilities.Item.BLOCK,
                SinguloBlockEntities.GENESIS_CORE.get(),
                (be, side) -> be.transferItems()
        );
        // Only energy is registered for the creative energy block, and it is returned the same way
        // on every face.
        event.registerBlockEntity(
        		Capabilities.Energy.BLOCK,
        		SinguloBlockEntities.CREATIVE_ENERGY.get(),
        		(be, side) -> be.energy()
        );
        // The Penrose reactor's fluid provider hands out darkMatterInput on every side. Its energy
        // and item providers are registered further down, which gives the same result because all
        // providers are in place once the event finishes.
        event.registerBlockEntity(
        		Capabilities.Fluid.BLOCK,
        		SinguloBlockEntities.PENROSE_REACTOR.get(),
        		(be, side) -> be.darkMatterInput()
        );
        // The halo collector's fluid capability is automationFluids rather than a plain tank
        // getter.
        event.registerBlockEntity(
                Capabilities.Energy.BLOCK,
                SinguloBlockEntities.HALO_COLLECTOR.get(),
                (be, side) -> be.energy()
        );
        event.registerBlockEntity(
                Capabilities.Fluid.BLOCK,
                SinguloBlockEntities.HALO_COLLECTOR.get(),
                (be, side) -> be.automationFluids()
        );
        // The containment tank exposes its energy buffer and its tank, neither depending on the
        // side.
        event.registerBlockEntity(
                Capabilities.Energy.BLOCK,
                SinguloBlockEntities.CONTAINMENT_TANK.get(),
                (be, side) -> be.energy()
        );
        event.registerBlockEntity(
                Capabilities.Fluid.BLOCK,
                SinguloBlockEntities.CONTAINMENT_TANK.get(),
                (be, side) -> be.tank()
        );
        // The wormhole generator exposes energy and items, both side-independent.
        event.registerBlockEntity(
                Capabilities.Energy.BLOCK,
                SinguloBlockEntities.WORMHOLE_GENERATOR.get(),
                (be, side) -> be.energy()
        );
        event.registerBlockEntity(
                Capabilities.Item.BLOCK,
                SinguloBlockEntities.WORMHOLE_GENERATOR.get(),
                (be, side) -> be.transferItems()
        );
        // The jet forge exposes three handlers: energy, items, and coolant() as its fluid
        // capability.
        event.registerBlockEntity(
                Capabilities.Energy.BLOCK,
                SinguloBlockEntities.JET_FORGE.get(),
                (be, side) -> be.energy()
        );
        event.registerBlockEntity(
                Capabilities.Item.BLOCK,
                SinguloBlockEntities.JET_FORGE.get(),
                (be, side) -> be.transferItems()
        );
        event.registerBlockEntity(
                Capabilities.Fluid.BLOCK,
                SinguloBlockEntities.JET_FORGE.get(),
                (be, side) -> be.coolant()
        );
        event.registerBlockEntity(
                Capabilities.Energy.BLOCK,
                SinguloBlockEntities.WORMHOLE_STABILIZER.get(),
                (be, side) -> be.energy()
        );
        event.registerBlockEntity(
                Capabilities.Item.BLOCK,
                SinguloBlockEntities.WORMHOLE_STABILIZER.get(),
                (be, side) -> be.transferItems()
        );
        // The wormhole mouth has only an item provider in this class.
        event.registerBlockEntity(
                Capabilities.Item.BLOCK,
                SinguloBlockEntities.WORMHOLE_MOUTH.get(),
                (be, side) -> be.transferItems()
        );
        // The wormhole port exposes energy, items and fluids, all three side-independent.
        event.registerBlockEntity(
                Capabilities.Energy.BLOCK,
                SinguloBlockEntities.WORMHOLE_PORT.get(),
                (be, side) -> be.energy()
        );
        event.registerBlockEntity(
                Capabilities.Item.BLOCK,
                SinguloBlockEntities.WORMHOLE_PORT.get(),
                (be, side) -> be.transferItems()
        );
        event.registerBlockEntity(
                Capabilities.Fluid.BLOCK,
                SinguloBlockEntities.WORMHOLE_PORT.get(),
                (be, side) -> be.fluids()
        );
        event.registerBlockEntity(
                Capabilities.Energy.BLOCK,
                SinguloBlockEntities.GRAVITY_RECEIVER.get(),
                (be, side) -> be.energy()
        );
        // The impact generator's energy capability is its output() handler rather than an energy()
        // getter.
        event.registerBlockEntity(
                Capabilities.Energy.BLOCK,
                SinguloBlockEntities.IMPACT_GENERATOR.get(),
                (be, side) -> be.output()
        );
        // Both collectors and the Keraunos tower below each get one capability here besides
        // reports: items for the collectors, energy for the tower.
        event.registerBlockEntity(
                Capabilities.Item.BLOCK,
                SinguloBlockEntities.DEEP_SEA_COLLECTOR.get(),
                (be, side) -> be.transferItems()
        );
        event.registerBlockEntity(
                Capabilities.Item.BLOCK,
                SinguloBlockEntities.VOID_COLLECTOR.get(),
                (be, side) -> be.transferItems()
        );
        event.registerBlockEntity(
                Capabilities.Energy.BLOCK,
                SinguloBlockEntities.KERAUNOS_TOWER.get(),
                (be, side) -> be.energy()
        );
        // Ruin caches and sealed containers expose an empty inventory to automation.
        event.registerBlockEntity(
                Capabilities.Item.BLOCK,
                SinguloBlockEntities.RUIN_CACHE.get(),
                (be, side) -> new TransactionalItemStackHandler(0)
        );
        // Each lookup on either block constructs a fresh TransactionalItemStackHandler with
        // argument 0. Nothing is shared between callers, and the block entity is not consulted at
        // all.
        event.registerBlockEntity(
                Capabilities.Item.BLOCK,
                SinguloBlockEntities.SEALED_CONTAINER.get(),
                (be, side) -> new TransactionalItemStackHandler(0)
        );
        // SMES modules expose energy per side, plus items like the cell.
        event.registerBlockEntity(
                Capabilities.Energy.BLOCK,
                SinguloBlockEntities.SMES_MODULE.get(),
                (be, side) -> be.energyFor(side)
        );
        // The SMES cell's item provider sits here beside the module's rather than next to the
        // cell's energy provider; order does not matter across capabilities.
        event.registerBlockEntity(
                Capabilities.Item.BLOCK,
                SinguloBlockEntities.SMES_CELL.get(),
                (be, side) -> be.transferItems()
        );
        event.registerBlockEntity(
                Capabilities.Item.BLOCK,
                SinguloBlockEntities.SMES_MODULE.get(),
                (be, side) -> be.transferItems()
        );
        // Android chargers: item energy storage.
        event.registerItem(Capabilities.Energy.ITEM,
                (stack, access) -> new SinguloItemEnergy(
                        access, 300_000),
                SinguloItems.ANDROID_CHARGER.get(),
                SinguloItems.ANDROID_CHARGER_2.get(),
                SinguloItems.ANDROID_CHARGER_3.get());
        // The portable printers delegate to transferEnergy, passing only the ItemAccess, so their
        // behaviour comes from that method rather than from a constant here. Above, all three
        // charger items receive the same 300_000 argument, so this provider treats the tiers
        // identically.
        event.registerItem(Capabilities.Energy.ITEM,
                (stack, access) -> PortableAndroidPrinterItem.transferEnergy(access),
                SinguloItems.PORTABLE_ANDROID_PRINTER.get(),
                SinguloItems.PORTABLE_ANDROID_PRINTER_2.get());
        // Gravity tools store energy up to their own capacity.
        event.registerItem(Capabilities.Energy.ITEM,
                (stack, access) -> new SinguloItemEnergy(access,
                        ((GravityGauntletItem) stack.getItem()).capacity()),
                SinguloItems.INERTIAL_CONTROL_GAUNTLET.get(),
                SinguloItems.GRAVITON_MANIPULATOR.get());
        // The neutrino scanner gets a fixed 200_000 second argument. The gravity tools above
        // instead cast stack.getItem() to GravityGauntletItem and read capacity() on each lookup,
        // so both registered items must be GravityGauntletItem instances or the lookup throws
        // ClassCastException.
        event.registerItem(Capabilities.Energy.ITEM,
                (stack, access) -> new SinguloItemEnergy(access, 200_000),
                SinguloItems.NEUTRINO_SCANNER.get());
        // The metric drive pays for its boost from its own buffer.
        event.registerItem(Capabilities.Energy.ITEM,
                (stack, access) -> new SinguloItemEnergy(access,
                        ((MetricDriveItem) stack.getItem()).capacity()),
                SinguloItems.METRIC_DRIVE.get());
        // The metric drive above casts its item to MetricDriveItem the same way, so that cast
        // holds only while METRIC_DRIVE is of that class. The neutrino observatory exposes energy
        // on every side.
        event.registerBlockEntity(
                Capabilities.Energy.BLOCK,
                SinguloBlockEntities.NEUTRINO_OBSERVATORY.get(),
                (be, side) -> be.energy()
        );
        event.registerBlockEntity(
                Capabilities.Energy.BLOCK,
                SinguloBlockEntities.GRAVITATIONAL_WAVE_DETECTOR.get(),
                (be, side) -> be.energy()
        );
        // Energy and items for the Penrose reactor complete the set begun by its fluid provider
        // higher up.
        event.registerBlockEntity(
                Capabilities.Energy.BLOCK,
                SinguloBlockEntities.PENROSE_REACTOR.get(),
                (be, side) -> be.energy()
        );
        event.registerBlockEntity(
                Capabilities.Item.BLOCK,
                SinguloBlockEntities.PENROSE_REACTOR.get(),
                (be, side) -> be.transferItems()
        );
        // Cables expose energy per side.
        event.registerBlockEntity(
                Capabilities.Energy.BLOCK,
                SinguloBlockEntities.CABLE.get(),
                (be, side) -> be.energyFor(side)
        );
    }

    /**
     * Registers three providers per type. Energy ignores the side, while items and fluids are
     * chosen per face through transferItemsFor and fluidsFor. Those methods receive the side as
     * given, possibly null.
     */
    private static <T extends MachineBlockEntity> void machine(
            RegisterCapabilitiesEvent event, BlockEntityType<T> type
    ) {
        event.registerBlockEntity(Capabilities.Energy.BLOCK, type, (be, side) -> be.energy());
        event.registerBlockEntity(Capabilities.Item.BLOCK, type, (be, side) -> be.transferItemsFor(side));
        event.registerBlockEntity(Capabilities.Fluid.BLOCK, type, (be, side) -> be.fluidsFor(side));
    }

    /**
     * A catalyst device: energy plus an item inventory
     * ({@link CatalystDeviceBlockEntity#transferItems}) for automation.
     */
    private static <T extends CatalystDeviceBlockEntity> void catalystDevice(
            RegisterCapabilitiesEvent event, BlockEntityType<T> type
    ) {
        // Both getters are called without the side, so every face of a catalyst device gets
        // whatever energy and transferItems return.
        event.registerBlockEntity(Capabilities.Energy.BLOCK, type, (be, side) -> be.energy());
        event.registerBlockEntity(Capabilities.Item.BLOCK, type, (be, side) -> be.transferItems());
    }
}
