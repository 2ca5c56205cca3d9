package io.github.zensavan.singulo.machine;

import io.github.zensavan.singulo.multiblock.Blueprints;
import io.github.zensavan.singulo.registry.SinguloMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * The thermoelectric generator's menu: no slots of its own, only the player's inventory and the
 * generator's values (its two temperatures, rate and buffer).
 */
public class ThermoelectricGeneratorMenu extends AbstractContainerMenu {
    public static final int D_HOT = 0, D_COLD = 1, D_RATE_X100 = 2, D_ENERGY = 3, D_CAPACITY = 4, COUNT = 5;

    private final BlockPos pos;
    private final SyncedInts data;

    public ThermoelectricGeneratorMenu(int id, Inventory inventory, BlockPos pos, SyncedInts data) {
        super(SinguloMenus.THERMOELECTRIC_GENERATOR.get(), id);
        this.pos = pos;
        this.data = data;
        addStandardInventorySlots(inventory, 8, 84);
        addDataSlots(data);
    }

    /** Client side: the position the server wrote. */
    public static ThermoelectricGeneratorMenu client(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        return new ThermoelectricGeneratorMenu(id, inventory, buf.readBlockPos(), SyncedInts.client(COUNT));
    }

    public BlockPos pos() {
        return pos;
    }

    public int value(int index) {
        return data.getInt(index);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Nothing to move into: the generator has no slots.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return Blueprints.withinMenuReach(player, pos)
                && player.level().getBlockEntity(pos) instanceof ThermoelectricGeneratorBlockEntity;
    }
}
