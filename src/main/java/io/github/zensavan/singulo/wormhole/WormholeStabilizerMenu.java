package io.github.zensavan.singulo.wormhole;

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
 * The stabilizer's screen: the two unstable mouths, the exotic matter, the stable mouths, the
 * player's inventory and {@link #DATA} synced values (progress, goal, energy, capacity).
 */
public class WormholeStabilizerMenu extends SlotRowMenu {
    /** The machine's own slots, before the player's. */
    public static final int SLOTS = 4;
    /** Synced values the screen reads. */
    public static final int DATA = 4;

    public WormholeStabilizerMenu(int id, Inventory inventory, BlockPos pos, IItemHandler items, SyncedInts data,
            DeviceMenu.@Nullable Host host) {
        super(SinguloMenus.WORMHOLE_STABILIZER.get(), id, inventory, pos, items, SLOTS, 26, 36, data, host,
                WormholeStabilizerBlockEntity.class);
    }

    /** Client side: the position, then a blank handler. */
    public static WormholeStabilizerMenu client(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        return new WormholeStabilizerMenu(id, inventory, buf.readBlockPos(), new ItemStackHandler(SLOTS),
                SyncedInts.client(DATA), null);
    }
}
