package io.github.zensavan.singulo.machine;

import io.github.zensavan.singulo.registry.SinguloMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;

/**
 * The thermoelectric generator's menu: no slots of its own, only the player's inventory and the
 * generator's values (its two temperatures, rate and buffer).
 */
public class ThermoelectricGeneratorMenu extends SlotRowMenu {
    public static final int D_HOT = 0, D_COLD = 1, D_RATE_X100 = 2, D_ENERGY = 3, D_CAPACITY = 4, COUNT = 5;

    public ThermoelectricGeneratorMenu(int id, Inventory inventory, BlockPos pos, SyncedInts data) {
        super(SinguloMenus.THERMOELECTRIC_GENERATOR.get(), id, pos, 0, data, null,
                ThermoelectricGeneratorBlockEntity.class);
        addPlayerSlots(inventory);
    }

    /** Client side: the position the server wrote. */
    public static ThermoelectricGeneratorMenu client(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        return new ThermoelectricGeneratorMenu(id, inventory, buf.readBlockPos(), SyncedInts.client(COUNT));
    }
}
