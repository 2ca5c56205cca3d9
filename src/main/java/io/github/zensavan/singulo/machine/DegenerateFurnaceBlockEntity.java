package io.github.zensavan.singulo.machine;

import io.github.zensavan.singulo.data.PackBalance;
import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A generator that burns compressed blocks in its second slot, with its catalyst, into
 * {@code degenerateFurnaceOutput} FE a tick. A block of compression level {@code n} burns
 * {@code n × }{@link #TICKS_PER_LEVEL} ticks.
 */
public class DegenerateFurnaceBlockEntity extends CatalystDeviceBlockEntity {
    public static final int TICKS_PER_LEVEL = 200;
    private static final String FUEL_PREFIX = "compressed_block_";

    /** Ticks left of the block being burnt. */
    private int burn;

    public DegenerateFurnaceBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.DEGENERATE_FURNACE.get(), Kind.DEGENERATE_FURNACE, 100_000_000, pos, state);
    }

    /** Burn ticks of a compressed block by its level ({@code compressed_block_3} → 3 levels); 0 for other items. */
    static int burnTicks(ItemStack stack) {
        if (stack.isEmpty()) {
            return 0;
        }
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        if (!path.startsWith(FUEL_PREFIX)) {
            return 0;
        }
        try {
            return Math.max(0, Integer.parseInt(path.substring(FUEL_PREFIX.length()))) * TICKS_PER_LEVEL;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    protected double output() {
        return PackBalance.value(ServerConfig.DEGENERATE_FURNACE_OUTPUT);
    }

    @Override
    protected boolean acceptsExtra(ItemStack stack) {
        return burnTicks(stack) > 0;
    }

    @Override
    protected boolean ready(ServerLevel level) {
        return burn > 0 || burnTicks(items.getStackInSlot(EXTRA_SLOT)) > 0;
    }

    @Override
    protected void burned(ServerLevel level) {
        if (burn <= 0) {
            burn = burnTicks(items.extractItem(EXTRA_SLOT, 1, false));
        }
        burn--;
        setChanged();
    }

    @Override
    protected int extraValue(int i) {
        return i == 0 ? burn : 0;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("burn", burn);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        burn = tag.getIntOr("burn", 0);
    }
}
