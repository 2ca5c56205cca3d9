package io.github.zensavan.singulo.machine;

import io.github.zensavan.singulo.registry.SinguloMenus;

import java.util.function.IntUnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jspecify.annotations.Nullable;

/**
 * One menu for the devices whose screens only differ in what they draw: the device's own slots
 * (as many as its handler has), the player's inventory, a kind-sized block of synced ints and
 * buttons that the device itself answers through {@link Host}.
 */
public class DeviceMenu extends SlotRowMenu {
    /** Which device the menu shows; the kind fixes how many ints are synced. */
    public enum Kind {
        FLUID_PUMP(7),
        JET_FORGE(25),
        WORMHOLE_MOUTH(12);

        private final int dataCount;

        Kind(int dataCount) {
            this.dataCount = dataCount;
        }

        /** The number of synced ints the screen of this kind reads. */
        public int dataCount() {
            return dataCount;
        }
    }

    /** The device behind the menu; it answers the screen's buttons on the server. */
    public interface Host {
        /** Handles button {@code id}; true when the press changed something. */
        boolean onButton(ServerPlayer player, int id);
    }

    private final Kind kind;

    public DeviceMenu(int id, Inventory inventory, Kind kind, BlockPos pos, IItemHandler items, SyncedInts data,
            @Nullable Host host) {
        super(SinguloMenus.DEVICE.get(), id, inventory, pos, items, items.getSlots(), 8, 18, data, host, Host.class);
        this.kind = kind;
    }

    /** Client side: the position and kind come first, then a blank handler of the device's size. */
    public static DeviceMenu client(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        Kind kind = buf.readEnum(Kind.class);
        int slots = buf.readVarInt();
        return new DeviceMenu(id, inventory, kind, pos, new ItemStackHandler(slots), SyncedInts.client(kind.dataCount()),
                null);
    }

    /**
     * Opens the menu for {@code self}: {@code data} is read live for each synced index, and the
     * client learns the position, kind and slot count.
     */
    public static void open(ServerPlayer player, BlockEntity self, Kind kind, IItemHandler items, IntUnaryOperator data,
            Host host) {
        BlockPos pos = self.getBlockPos();
        player.openMenu(new SimpleMenuProvider(
                (id, inventory, p) -> new DeviceMenu(id, inventory, kind, pos, items,
                        SyncedInts.server(kind.dataCount(), data), host),
                self.getBlockState().getBlock().getName()), buf -> {
                    buf.writeBlockPos(pos);
                    buf.writeEnum(kind);
                    buf.writeVarInt(items.getSlots());
                });
    }

    public Kind kind() {
        return kind;
    }
}
