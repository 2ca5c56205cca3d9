package io.github.zensavan.singulo.multiblock;

import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.jspecify.annotations.Nullable;

/**
 * A port in a structure's hull. Once its controller links it, the port hands energy, items and
 * fluids through to the controller: to the controller's per-port answer when it is a
 * {@link PortAccess}, else to the controller's own capabilities. Unlinked, it offers nothing.
 */
public class PortBlockEntity extends LegacyBlockEntity {
    private @Nullable BlockPos controller;
    private final PortProxies.Energy energy = new PortProxies.Energy(() -> target(Capabilities.Energy.BLOCK));
    private final PortProxies.Items items = new PortProxies.Items(() -> target(Capabilities.Item.BLOCK));
    private final PortProxies.Fluids fluids = new PortProxies.Fluids(() -> target(Capabilities.Fluid.BLOCK));

    public PortBlockEntity(BlockPos pos, BlockState state) {
        this(SinguloBlockEntities.PORT.get(), pos, state);
    }

    protected PortBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The linked controller, or null while the structure is not formed. */
    public @Nullable BlockPos controllerPos() {
        return controller;
    }

    /** Links the port to a formed controller, or unlinks it with null. */
    public void link(@Nullable BlockPos controller) {
        if (java.util.Objects.equals(this.controller, controller)) return;
        this.controller = controller == null ? null : controller.immutable();
        setChanged();
        if (level != null) {
            // Cables and pipes next to the port re-read what it offers.
            level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
        }
    }

    public PortProxies.Energy energyProxy() {
        return energy;
    }

    public PortProxies.Items itemProxy() {
        return items;
    }

    public PortProxies.Fluids fluidProxy() {
        return fluids;
    }

    /** The controller's handler behind this port, or null while unlinked or unloaded. */
    protected <T> @Nullable T target(BlockCapability<T, @Nullable Direction> capability) {
        if (controller == null || level == null || !level.isLoaded(controller)) return null;
        if (level.getBlockEntity(controller) instanceof PortAccess access) {
            @SuppressWarnings("unchecked")
            BlockCapability<T, Direction> sided = (BlockCapability<T, Direction>) (BlockCapability<?, ?>) capability;
            return access.portCapability(worldPosition, sided);
        }
        return level.getCapability(capability, controller, null);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (controller != null) tag.putLong("controller", controller.asLong());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        controller = tag.contains("controller") ? BlockPos.of(tag.getLongOr("controller", 0L)) : null;
    }
}
