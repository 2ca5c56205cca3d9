/*
 * Each server tick the generator checks its two slots and its buffer. If exotic matter waits in
 * the input, the output is empty and a full tick's power is stored, it spends that power and
 * counts progress. The tick that reaches OPEN_TICKS spends one exotic matter and fills the output
 * with a stack of two unstable mouths. Energy, items and progress are saved, and the block's LIT
 * state follows whether it ran that tick.
 */
package io.github.zensavan.singulo.wormhole;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.compat.TransactionalItemStackHandler;
import io.github.zensavan.singulo.data.PackBalance;
import io.github.zensavan.singulo.energy.SinguloEnergyStorage;
import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.machine.AbstractMachineBlock;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;
import io.github.zensavan.singulo.registry.SinguloComponents;
import io.github.zensavan.singulo.registry.SinguloSounds;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

/**
 * Tears a wormhole open: with exotic matter in its input it draws
 * {@code wormholeGeneratorPower} FE every tick for {@link #OPEN_TICKS} ticks, then hands out the
 * two unstable mouths of the new wormhole.
 */
public class WormholeGeneratorBlockEntity extends LegacyBlockEntity {
    /** Ticks of full power one wormhole takes (ten seconds). */
    public static final int OPEN_TICKS = 200;
    static final int INPUT = 0;
    static final int OUTPUT = 1;

    /**
     * Read once when the block entity is built, so the per-tick draw stays fixed for this block
     * entity's life.
     */
    private final int power = PackBalance.value(ServerConfig.WORMHOLE_GENERATOR_POWER);
    private final SinguloEnergyStorage energy = new SinguloEnergyStorage(power, power, 0, this::setChanged);
    private final TransactionalItemStackHandler items = new TransactionalItemStackHandler(2) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // The output slot rejects every insert, so only the generator's own setStackInSlot
            // below can fill it.
            return slot == INPUT && WormholeMouthBlockEntity.isExoticMatter(stack);
        }

        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };
    private int progress;

    public WormholeGeneratorBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.WORMHOLE_GENERATOR.get(), pos, state);
    }

    /** The power buffer: one tick of the generator's draw. */
    public SinguloEnergyStorage energy() {
        return energy;
    }

    /** Exotic matter in, the unstable mouths out. */
    public ResourceHandler<ItemResource> transferItems() {
        return items;
    }

    /** Runs while exotic matter waits and the output is free; a full buffer each tick advances the tear. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, WormholeGeneratorBlockEntity generator) {
        ItemStack input = generator.items.getStackInSlot(INPUT);
        // The output must be empty: a finished pair has to be taken out before the next tear
        // starts, because new mouths are never merged onto old ones.
        boolean ready = !input.isEmpty() && generator.items.getStackInSlot(OUTPUT).isEmpty();
        // With the input ready but too little energy stored, the tick neither runs nor resets, so
        // progress is paused, not lost.
        boolean running = ready && generator.energy.getEnergyStored() >= generator.power;
        if (running) {
            generator.energy.consume(generator.power);
            // Pre-increment: starting from 0, the 200th powered tick completes the wormhole,
            // costing 200 times the draw in total.
            if (++generator.progress >= OPEN_TICKS) {
                generator.progress = 0;
                generator.items.extractItem(INPUT, 1, false);
                ItemStack mouths = new ItemStack(BuiltInRegistries.ITEM.getValue(Singulo.id("unstable_wormhole_mouth")), 2);
                // Both mouths share one stack, so they carry the same id. Their creation time is
                // now, which UnstableMouthItem.expired measures LIFETIME from.
                mouths.set(SinguloComponents.WORMHOLE.get(), new WormholeData(UUID.randomUUID(), level.getGameTime(), false));
                generator.items.setStackInSlot(OUTPUT, mouths);
                SinguloSounds.playAt(level, pos, "wormhole_generator_open", 1.5F, 1.0F);
            }
            generator.setChanged();
        } else if (!ready && generator.progress > 0) {
            generator.progress = 0;
            generator.setChanged();
        }
        // The block state is written only when LIT differs, avoiding a block update every tick.
        if (state.getValue(AbstractMachineBlock.LIT) != running) {
            level.setBlock(pos, state.setValue(AbstractMachineBlock.LIT, running), Block.UPDATE_CLIENTS);
        }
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
        // A missing tag yields an empty compound and progress 0, so old saves load as idle.
        NbtCompat.deserialize(items, registries, tag.getCompoundOrEmpty("items"));
        progress = tag.getIntOr("progress", 0);
    }
}
