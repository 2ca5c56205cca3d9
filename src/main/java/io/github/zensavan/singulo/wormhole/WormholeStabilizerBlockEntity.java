package io.github.zensavan.singulo.wormhole;

import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.compat.TransactionalItemStackHandler;
import io.github.zensavan.singulo.energy.SinguloEnergyStorage;
import io.github.zensavan.singulo.machine.AbstractMachineBlock;
import io.github.zensavan.singulo.machine.SyncedInts;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;
import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.registry.SinguloComponents;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

/**
 * Turns the two unstable mouths of one wormhole into two placeable wormhole mouths, spending one
 * exotic matter and {@link #ENERGY_PER_TICK} FE a tick for {@link #STABILIZE_TICKS} ticks. A pair
 * whose wormhole has already collapsed is not taken up.
 */
public class WormholeStabilizerBlockEntity extends LegacyBlockEntity implements AbstractMachineBlock.MenuOpener {
    /** Ticks one pair takes. */
    public static final int STABILIZE_TICKS = 200;
    /** FE drawn each working tick. */
    public static final int ENERGY_PER_TICK = 5_000;
    /** FE the buffer holds: one whole stabilization. */
    public static final int CAPACITY = 1_000_000;
    /** Slots: the two unstable mouths, the exotic matter, the stable mouths. */
    static final int MOUTH_A = 0;
    static final int MOUTH_B = 1;
    static final int EXOTIC = 2;
    static final int OUTPUT = 3;

    private final SinguloEnergyStorage energy = new SinguloEnergyStorage(CAPACITY, CAPACITY, 0, this::setChanged);
    private final TransactionalItemStackHandler items = new TransactionalItemStackHandler(4) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return switch (slot) {
                case MOUTH_A, MOUTH_B -> stack.getItem() instanceof UnstableMouthItem;
                case EXOTIC -> WormholeMouthBlockEntity.isExoticMatter(stack);
                default -> false;
            };
        }

        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };
    private int progress;

    public WormholeStabilizerBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.WORMHOLE_STABILIZER.get(), pos, state);
    }

    /** The power buffer; it only takes energy. */
    public SinguloEnergyStorage energy() {
        return energy;
    }

    /** The mouths and exotic matter in, the stable mouths out. */
    public ResourceHandler<ItemResource> transferItems() {
        return items;
    }

    /** Whether the two inputs are the live pair of one wormhole, with matter and room for the result. */
    private boolean ready(Level level) {
        ItemStack a = items.getStackInSlot(MOUTH_A);
        ItemStack b = items.getStackInSlot(MOUTH_B);
        WormholeData data = a.get(SinguloComponents.WORMHOLE.get());
        return data != null && Objects.equals(data, b.get(SinguloComponents.WORMHOLE.get()))
                && !UnstableMouthItem.expired(a, level) && !items.getStackInSlot(EXOTIC).isEmpty()
                && items.getStackInSlot(OUTPUT).isEmpty();
    }

    /** Runs while a live pair, exotic matter and energy are there; a pair that leaves resets the progress. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, WormholeStabilizerBlockEntity stabilizer) {
        boolean ready = stabilizer.ready(level);
        boolean running = ready && stabilizer.energy.getEnergyStored() >= ENERGY_PER_TICK;
        if (running) {
            stabilizer.energy.consume(ENERGY_PER_TICK);
            if (++stabilizer.progress >= STABILIZE_TICKS) {
                stabilizer.progress = 0;
                WormholeData data = stabilizer.items.getStackInSlot(MOUTH_A).get(SinguloComponents.WORMHOLE.get());
                stabilizer.items.extractItem(MOUTH_A, 1, false);
                stabilizer.items.extractItem(MOUTH_B, 1, false);
                stabilizer.items.extractItem(EXOTIC, 1, false);
                ItemStack mouths = new ItemStack(SinguloBlocks.WORMHOLE_MOUTH.get(), 2);
                mouths.set(SinguloComponents.WORMHOLE.get(), data);
                stabilizer.items.setStackInSlot(OUTPUT, mouths);
            }
            stabilizer.setChanged();
        } else if (!ready && stabilizer.progress > 0) {
            stabilizer.progress = 0;
            stabilizer.setChanged();
        }
        if (state.getValue(AbstractMachineBlock.LIT) != running) {
            level.setBlock(pos, state.setValue(AbstractMachineBlock.LIT, running), Block.UPDATE_CLIENTS);
        }
    }

    /** The four values the screen shows: progress, its goal, stored and maximum energy. */
    private int value(int index) {
        return switch (index) {
            case 0 -> progress;
            case 1 -> STABILIZE_TICKS;
            case 2 -> energy.getEnergyStored();
            case 3 -> energy.getMaxEnergyStored();
            default -> 0;
        };
    }

    @Override
    public void openMenu(ServerPlayer player) {
        player.openMenu(new SimpleMenuProvider((id, inventory, p) -> new WormholeStabilizerMenu(id, inventory,
                worldPosition, items, SyncedInts.server(WormholeStabilizerMenu.DATA, this::value), null),
                getBlockState().getBlock().getName()), buf -> buf.writeBlockPos(worldPosition));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        energy.saveGeneration(tag);
        tag.put("items", NbtCompat.serialize(items, registries));
        tag.putInt("progress", progress);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        energy.loadGeneration(tag);
        NbtCompat.deserialize(items, registries, tag.getCompoundOrEmpty("items"));
        progress = tag.getIntOr("progress", 0);
    }
}
