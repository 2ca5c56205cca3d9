package io.github.zensavan.singulo.machine;

import io.github.zensavan.singulo.item.CatalystHelper;
import io.github.zensavan.singulo.registry.SinguloMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * The menu of a {@link CatalystDeviceBlockEntity}: the catalyst slot, the device's second slot
 * (fuel or permit, by kind), the player's inventory and the device's synced values.
 */
public class CatalystDeviceMenu extends SlotRowMenu {
    /** Menu slots 0 and 1 are the device's; the player's 36 follow. */
    public static final int DEVICE_SLOTS = 2;

    private final CatalystDeviceBlockEntity.Kind kind;

    public CatalystDeviceMenu(int id, Inventory inventory, BlockPos pos, CatalystDeviceBlockEntity.Kind kind,
            IItemHandler items, SyncedInts data) {
        super(SinguloMenus.CATALYST_DEVICE.get(), id, pos, DEVICE_SLOTS, data, null, CatalystDeviceBlockEntity.class);
        this.kind = kind;
        addSlot(new NotifyingItemSlot(items, CatalystDeviceBlockEntity.CATALYST_SLOT, 44, 35) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                // Only catalysts go in the catalyst slot, whatever the handler would take.
                return CatalystHelper.tierOf(stack) > 0 && super.mayPlace(stack);
            }
        });
        addSlot(new NotifyingItemSlot(items, CatalystDeviceBlockEntity.EXTRA_SLOT, 116, 35));
        addPlayerSlots(inventory);
    }

    /** Client side: position and kind as the server wrote them. */
    public static CatalystDeviceMenu client(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        CatalystDeviceBlockEntity.Kind kind = buf.readEnum(CatalystDeviceBlockEntity.Kind.class);
        return new CatalystDeviceMenu(id, inventory, pos, kind, new ItemStackHandler(DEVICE_SLOTS),
                SyncedInts.client(CatalystDeviceBlockEntity.DATA_COUNT));
    }

    public CatalystDeviceBlockEntity.Kind kind() {
        return kind;
    }
}
