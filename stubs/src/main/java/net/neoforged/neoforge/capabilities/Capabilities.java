// Stand-in for NeoForge's Capabilities; the real class ships with NeoForge.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Container;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;

import org.jspecify.annotations.Nullable;

/** The capabilities NeoForge defines. */
public final class Capabilities {
    private Capabilities() {
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("neoforge", path);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> Class<T> cast(Class<?> raw) {
        return (Class) raw;
    }

    /** Energy through the transfer API. */
    public static final class Energy {
        public static final BlockCapability<EnergyHandler, @Nullable Direction> BLOCK =
                BlockCapability.createSided(id("energy_handler"), EnergyHandler.class);
        public static final ItemCapability<EnergyHandler, ItemAccess> ITEM =
                ItemCapability.create(id("energy_handler"), EnergyHandler.class, ItemAccess.class);

        private Energy() {
        }
    }

    /** Items through the transfer API. */
    public static final class Item {
        /**
         * In this stub, any block entity that is a Container answers through a fallback that
         * ignores the side. A WorldlyContainer therefore shows all its slots on every face,
         * whereas NeoForge wraps such containers per side.
         */
        public static final BlockCapability<ResourceHandler<ItemResource>, @Nullable Direction> BLOCK =
                BlockCapability.createSided(id("item_handler"), cast(ResourceHandler.class));

        static {
            // Vanilla containers (chests, hoppers...) expose their slots.
            BLOCK.addFallback((level, pos, state, be, side) -> be instanceof Container container
                    ? VanillaContainerWrapper.of(container) : null);
        }

        private Item() {
        }
    }

    /** Fluids through the transfer API. */
    public static final class Fluid {
        public static final BlockCapability<ResourceHandler<FluidResource>, @Nullable Direction> BLOCK =
                BlockCapability.createSided(id("fluid_handler"), cast(ResourceHandler.class));
        public static final ItemCapability<ResourceHandler<FluidResource>, ItemAccess> ITEM =
                ItemCapability.create(id("fluid_handler"), cast(ResourceHandler.class), ItemAccess.class);

        private Fluid() {
        }
    }

    /** The older int energy interface, answered from {@link Energy#BLOCK}. */
    public static final class EnergyStorage {
        public static final BlockCapability<IEnergyStorage, @Nullable Direction> BLOCK =
                BlockCapability.createSided(id("energy"), IEnergyStorage.class);

        static {
            BLOCK.addFallback((level, pos, state, be, side) ->
                    LegacyWrappers.energy(Energy.BLOCK.getCapability(level, pos, state, be, side)));
        }

        private EnergyStorage() {
        }
    }

    /** The older slot interface, answered from {@link Item#BLOCK}. */
    public static final class ItemHandler {
        public static final BlockCapability<IItemHandler, @Nullable Direction> BLOCK =
                BlockCapability.createSided(id("item_handler_legacy"), IItemHandler.class);

        static {
            BLOCK.addFallback((level, pos, state, be, side) ->
                    LegacyWrappers.items(Item.BLOCK.getCapability(level, pos, state, be, side)));
        }

        private ItemHandler() {
        }
    }

    /** The older tank interface, answered from {@link Fluid#BLOCK}. */
    public static final class FluidHandler {
        public static final BlockCapability<IFluidHandler, @Nullable Direction> BLOCK =
                BlockCapability.createSided(id("fluid_handler_legacy"), IFluidHandler.class);

        static {
            BLOCK.addFallback((level, pos, state, be, side) ->
                    LegacyWrappers.fluids(Fluid.BLOCK.getCapability(level, pos, state, be, side)));
        }

        private FluidHandler() {
        }
    }
}
