package io.github.zensavan.singulo.ruin;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.drone.DroneKind;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A sealed ruin container: a chest's worth of slots, rolled from the loot table
 * {@code singulo:ruins/sealed_container_<tier>} when it is first opened.
 */
public class SealedContainerBlockEntity extends LootContainerBlockEntity {
    private boolean sealed = true;

    public SealedContainerBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.SEALED_CONTAINER.get(), pos, state);
    }

    private static int tier(BlockState state) {
        return state.getBlock() instanceof SealedContainerBlock block ? block.tier() : 1;
    }

    /** Whether the seal is still unbroken, so the loot is not rolled yet. */
    public boolean isSealed() {
        return sealed;
    }

    /**
     * Breaks the seal: rolls the tier's loot into the slots, and beside it a drone memory with
     * the tier's chance ({@link DroneKind}) into a free slot. A broken seal stays broken.
     */
    void unseal(ServerLevel level) {
        if (!sealed) return;
        sealed = false;
        int tier = tier(getBlockState());
        fillFrom(level, "ruins/sealed_container_" + tier, worldPosition.asLong());
        if (level.getRandom().nextFloat() < DroneKind.memoryChance(tier)) {
            ItemStack memory = new ItemStack(BuiltInRegistries.ITEM.getValue(
                    Singulo.id(DroneKind.rollMemory(tier, level.getRandom()).memoryId)));
            for (int slot = 0; slot < getContainerSize(); slot++) {
                if (getItem(slot).isEmpty()) {
                    setItem(slot, memory);
                    break;
                }
            }
        }
        setChanged();
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putBoolean("sealed", sealed);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        sealed = input.getBooleanOr("sealed", true);
    }
}
