package io.github.zensavan.singulo.machine;

import io.github.zensavan.singulo.multiblock.Blueprints;
import io.github.zensavan.singulo.registry.SinguloMenus;

import java.util.function.IntUnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jspecify.annotations.Nullable;

/**
 * One menu for the devices whose screens only differ in what they draw: the device's own slots
 * (as many as its handler has), the player's inventory, a kind-sized block of synced ints and
 * buttons that the device itself answers through {@link Host}.
 */
public class DeviceMenu extends AbstractContainerMenu {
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
    private final BlockPos pos;
    private final SyncedInts data;
    private final @Nullable Host host;
    private final int deviceSlots;

    public DeviceMenu(int id, Inventory inventory, Kind kind, BlockPos pos, IItemHandler items, SyncedInts data,
            @Nullable Host host) {
        super(SinguloMenus.DEVICE.get(), id);
        this.kind = kind;
        this.pos = pos;
        this.data = data;
        this.host = host;
        this.deviceSlots = items.getSlots();
        for (int slot = 0; slot < deviceSlots; slot++) {
            addSlot(new NotifyingItemSlot(items, slot, 8 + slot * 18, 36));
        }
        addStandardInventorySlots(inventory, 8, 84);
        addDataSlots(data);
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

    public BlockPos pos() {
        return pos;
    }

    public int value(int index) {
        return data.getInt(index);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Only the server has the device; the client menu has no host.
        return host != null && player instanceof ServerPlayer serverPlayer && host.onButton(serverPlayer, id);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        // Device slots go to the player; player stacks go to the first device slot that takes them.
        boolean moved = index < deviceSlots
                ? moveItemStackTo(stack, deviceSlots, slots.size(), true)
                : moveItemStackTo(stack, 0, deviceSlots, false);
        if (!moved) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        return Blueprints.withinMenuReach(player, pos) && player.level().getBlockEntity(pos) instanceof Host;
    }
}
