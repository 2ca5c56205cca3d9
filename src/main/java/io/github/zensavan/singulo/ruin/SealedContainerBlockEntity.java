package io.github.zensavan.singulo.ruin;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

/**
 * A sealed ruin container: a chest's worth of slots, rolled from the loot table
 * {@code singulo:ruins/sealed_container_<tier>} when it is first opened.
 */
public class SealedContainerBlockEntity extends BlockEntity implements Container {
    /** Slots of the container, one chest's worth. */
    public static final int SIZE = 27;
    private final NonNullList<ItemStack> items;
    private boolean sealed = true;

    public SealedContainerBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.SEALED_CONTAINER.get(), pos, state);
        this.items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
    }

    private static int tier(BlockState state) {
        return state.getBlock() instanceof SealedContainerBlock block ? block.tier() : 1;
    }

    /** Whether the seal is still unbroken, so the loot is not rolled yet. */
    public boolean isSealed() {
        return sealed;
    }

    /** Breaks the seal: rolls the tier's loot into the slots. A broken seal stays broken. */
    void unseal(ServerLevel level) {
        if (!sealed) return;
        sealed = false;
        ResourceKey<LootTable> key = ResourceKey.create(Registries.LOOT_TABLE,
                Singulo.id("ruins/sealed_container_" + tier(getBlockState())));
        LootParams params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(worldPosition))
                .create(LootContextParamSets.CHEST);
        level.getServer().reloadableRegistries().getLootTable(key).fill(this, params, worldPosition.asLong());
        setChanged();
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack taken = ContainerHelper.removeItem(items, slot, amount);
        if (!taken.isEmpty()) setChanged();
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return ContainerHelper.takeItem(items, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    @Override
    public void clearContent() {
        items.clear();
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output, items);
        output.putBoolean("sealed", sealed);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        items.clear();
        ContainerHelper.loadAllItems(input, items);
        sealed = input.getBooleanOr("sealed", true);
    }
}
