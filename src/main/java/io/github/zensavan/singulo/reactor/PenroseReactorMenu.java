package io.github.zensavan.singulo.reactor;

import io.github.zensavan.singulo.machine.DeviceMenu;
import io.github.zensavan.singulo.machine.SlotRowMenu;
import io.github.zensavan.singulo.machine.SyncedInts;
import io.github.zensavan.singulo.registry.SinguloMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jspecify.annotations.Nullable;

/**
 * The reactor's screen: its feed slots, the player's inventory and {@link #DATA} synced values
 * (spin, efficiency, stored and maximum energy, mass eaten, output limit, dark matter).
 */
public class PenroseReactorMenu extends SlotRowMenu {
    /** The machine's own slots, before the player's. */
    public static final int SLOTS = 9;
    /** Synced values the screen reads. */
    public static final int DATA = 15;

    public PenroseReactorMenu(int id, Inventory inventory, BlockPos pos, IItemHandler items, SyncedInts data,
            DeviceMenu.@Nullable Host host) {
        super(SinguloMenus.PENROSE_REACTOR.get(), id, inventory, pos, items, SLOTS, 8, 18, data, host,
                PenroseReactorBlockEntity.class);
    }

    /** Client side: the position, then a blank handler. */
    public static PenroseReactorMenu client(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        return new PenroseReactorMenu(id, inventory, buf.readBlockPos(), new ItemStackHandler(SLOTS),
                SyncedInts.client(DATA), null);
    }
}
