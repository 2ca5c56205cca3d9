package io.github.zensavan.singulo.multiblock;

import io.github.zensavan.singulo.compat.FluidResourceView;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import org.jspecify.annotations.Nullable;

/**
 * A port built into a shaped structure's hull. Besides handing energy, items and fluids through
 * to its controller like any port, it pushes the controller's outputs into whatever touches it
 * from outside, so structures can feed each other port to port.
 */
public class MultiblockPortBlockEntity extends PortBlockEntity {
    /** Items moved per push and side. */
    private static final int ITEMS_PER_PUSH = 64;
    /** Fluid moved per push and side, in mB. */
    private static final int FLUID_PER_PUSH = 1000;
    /** Ticks between pushes. */
    private static final int PUSH_INTERVAL = 10;
    /** Ticks between checks that a linked blueprint structure still holds the port. */
    private static final int RELINK_INTERVAL = 20;

    /**
     * Implemented by controllers whose outputs their ports eject. The per-port forms let a
     * controller answer differently per port; by default every port ejects the same handlers.
     */
    public interface Outputs {
        default @Nullable IItemHandler ejectItems() {
            return null;
        }

        default @Nullable IItemHandler ejectItems(BlockPos port) {
            return ejectItems();
        }

        default @Nullable IFluidHandler ejectFluids(BlockPos port) {
            return null;
        }
    }

    public MultiblockPortBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.MULTIBLOCK_PORT.get(), pos, state);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, MultiblockPortBlockEntity be) {
        be.followBlueprint(level);
        if (level.getGameTime() % PUSH_INTERVAL != 0) return;
        BlockPos controller = be.controllerPos();
        if (controller == null || !level.isLoaded(controller)
                || !(level.getBlockEntity(controller) instanceof Outputs outputs)) return;
        IItemHandler items = outputs.ejectItems(pos);
        IFluidHandler fluids = outputs.ejectFluids(pos);
        for (Direction side : Direction.values()) {
            BlockPos neighbor = pos.relative(side);
            // Never back into the own structure: not its controller, not a port of the same one.
            if (neighbor.equals(controller) || !level.isLoaded(neighbor)) continue;
            if (level.getBlockEntity(neighbor) instanceof PortBlockEntity other && controller.equals(other.controllerPos())) continue;
            if (items != null) pushItems(level, neighbor, side.getOpposite(), items);
            if (fluids != null) pushFluids(level, neighbor, side.getOpposite(), fluids);
        }
    }

    /**
     * Keeps the link to a blueprint structure ({@link Blueprints}) in step with its shape: an
     * unlinked port looks for a formed controller holding it every tick, a linked one checks every
     * {@link #RELINK_INTERVAL} ticks that it still does. Ports of other controllers are linked by
     * those controllers and left alone.
     */
    private void followBlueprint(Level level) {
        BlockPos linked = controllerPos();
        if (linked != null && (level.getGameTime() % RELINK_INTERVAL != 0 || !level.isLoaded(linked)
                || Blueprints.kindOf(level.getBlockState(linked).getBlock()) == null)) return;
        link(Blueprints.formedControllerNear(level, worldPosition));
    }

    /** Moves up to {@link #ITEMS_PER_PUSH} items from {@code from} into the handler at {@code neighbor}. */
    private static void pushItems(Level level, BlockPos neighbor, Direction side, IItemHandler from) {
        IItemHandler to = level.getCapability(Capabilities.ItemHandler.BLOCK, neighbor, side);
        if (to == null) return;
        int budget = ITEMS_PER_PUSH;
        for (int slot = 0; slot < from.getSlots() && budget > 0; slot++) {
            ItemStack offered = from.extractItem(slot, budget, true);
            if (offered.isEmpty()) continue;
            ItemStack rest = offered.copy();
            for (int target = 0; target < to.getSlots() && !rest.isEmpty(); target++) {
                rest = to.insertItem(target, rest, true);
            }
            int moved = offered.getCount() - rest.getCount();
            if (moved <= 0) continue;
            ItemStack taken = from.extractItem(slot, moved, false);
            ItemStack left = taken;
            for (int target = 0; target < to.getSlots() && !left.isEmpty(); target++) {
                left = to.insertItem(target, left, false);
            }
            budget -= taken.getCount() - left.getCount();
        }
    }

    /**
     * Pushes up to 1000 mB from {@code from} into the fluid handler at {@code neighbor}, facing
     * {@code side}; only what the neighbour accepts is drained.
     */
    public static void pushFluids(Level level, BlockPos neighbor, Direction side, IFluidHandler from) {
        IFluidHandler to = FluidResourceView.find(level, neighbor, side);
        if (to == null) return;
        FluidStack offered = from.drain(FLUID_PER_PUSH, IFluidHandler.FluidAction.SIMULATE);
        if (offered.isEmpty()) return;
        int accepted = to.fill(offered, IFluidHandler.FluidAction.SIMULATE);
        if (accepted <= 0) return;
        FluidStack drained = from.drain(offered.copyWithAmount(accepted), IFluidHandler.FluidAction.EXECUTE);
        to.fill(drained, IFluidHandler.FluidAction.EXECUTE);
    }
}
