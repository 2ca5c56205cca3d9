/*
 * Holds a chest-sized set of item slots behind the Container interface, filled from one of the
 * mod's loot tables. Subclasses call fillFrom on the server, which rolls the table into the same
 * slot list that menus read and change. saveAdditional and loadAdditional write and read that list
 * along with the block entity's other data.
 */
package io.github.zensavan.singulo.ruin;

import io.github.zensavan.singulo.Singulo;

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
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

/**
 * What the ruins' loot holders share: a chest's worth of slots, used and saved like a chest's,
 * that a loot table of the mod fills.
 */
public abstract class LootContainerBlockEntity extends BlockEntity implements Container {
    /** Slots of the container, one chest's worth. */
    public static final int SIZE = 27;
    /**
     * The list keeps its fixed size: loading and clearing reset slots to empty instead of
     * replacing the list, so indexes 0 to 26 stay valid.
     */
    private final NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);

    protected LootContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Rolls the loot table {@code singulo:<table>} into the slots with {@code seed}, as a chest's loot. */
    protected void fillFrom(ServerLevel level, String table, long seed) {
        ResourceKey<LootTable> key = ResourceKey.create(Registries.LOOT_TABLE, Singulo.id(table));
        // Only the origin, the block's centre, is given, under the chest parameter set.
        LootParams params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(worldPosition))
                .create(LootContextParamSets.CHEST);
        // The rolled stacks are placed into this container's own slots; the same table and seed
        // give the same result.
        level.getServer().reloadableRegistries().getLootTable(key).fill(this, params, seed);
    }

    @Override
    public int getContainerSize() {
        return SIZE;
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
        // The block is marked for saving only when something was actually taken, so an empty slot
        // or zero amount changes nothing.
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
        // Clearing sets every slot to the empty stack without shrinking the list, and does not
        // mark the block changed.
        items.clear();
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output, items);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Cleared first because loadAllItems writes only the slots present in the saved data, so
        // other slots would keep stale stacks.
        items.clear();
        ContainerHelper.loadAllItems(input, items);
    }
}
