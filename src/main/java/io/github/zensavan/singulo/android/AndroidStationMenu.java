/*
 * Builds the android station's container menu and answers its server-side actions. The constructor
 * adds slots in a fixed order: the station slots from the item handler, then the route cards, the
 * rule grid, the print unit and weapon slots, then the 27 inventory and 9 hotbar slots, and
 * finally registers the synced ints. The route and rule slots turn on and off by reading the
 * synced mode and the local ruleView flag each time they are asked. Rename, button presses and
 * stillValid each fetch the block entity at pos again and require that the player may operate it.
 */
package io.github.zensavan.singulo.android;

import io.github.zensavan.singulo.android.work.PathRule;
import io.github.zensavan.singulo.android.work.WorkLocationCardItem;
import io.github.zensavan.singulo.machine.GuiFrame;
import io.github.zensavan.singulo.machine.SyncedInts;
import io.github.zensavan.singulo.multiblock.Blueprints;
import io.github.zensavan.singulo.registry.SinguloMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * The android station's menu: the station's own slots, the patrol route cards,
 * the path rule grid and the player inventory. Route cards are only active while
 * patrolling with the rule board hidden; the rule slots only while the rule
 * board is shown.
 */
public class AndroidStationMenu extends AbstractContainerMenu {

    // --- Layout ---------------------------------------------------------------
    public static final int WIDTH = 248;
    public static final int HEIGHT = 240;
    public static final int MEMORY_X = 18, MEMORY_Y = 24;
    public static final int KIT_X = 8, KIT_Y = 46;
    public static final int PRINT_UNIT_X = 28, PRINT_UNIT_Y = 46;
    public static final int UPGRADE_X = 8, UPGRADE_Y = 68;
    public static final int PRODUCTION_X = 28, PRODUCTION_Y = 68;
    public static final int STOCK_X = 8, STOCK_Y = 90, WEAPON_X = 28, WEAPON_Y = 90;
    public static final int PERMIT_X = GuiFrame.railSlotX(WIDTH), PERMIT_Y = GuiFrame.railSlotY(1);
    public static final int ROUTE_X = 61, ROUTE_Y = 104;
    public static final int RULE_Y = 36, RULE_ROW = 19;
    /** x of each rule column. */
    public static final int[] RULE_COL_X = {66, 106, 146, 164};
    /**
     * Inventory placement comes from the GuiFrame helpers applied to this menu's width and height,
     * so a change to WIDTH or HEIGHT moves the player slots with it.
     */
    public static final int INV_X = GuiFrame.inventoryX(WIDTH), INV_Y = GuiFrame.inventoryY(HEIGHT), HOTBAR_Y = GuiFrame.hotbarY(HEIGHT);

    private final BlockPos pos;
    private final SyncedInts data;
    /**
     * The isActive checks of the route and rule slots read this field on whichever side this menu
     * instance lives, so changing it swaps which of the two slot groups can be used.
     */
    private boolean ruleView; // rule board shown

    /**
     * Keep the order of addSlot calls in step with quickMoveStack, which treats menu indices below
     * AndroidStationBlockEntity.SLOTS as station slots and everything after them as player slots.
     */
    public AndroidStationMenu(int containerId, Inventory playerInv, BlockPos pos, IItemHandler items, SyncedInts data) {
        super(SinguloMenus.ANDROID_STATION.get(), containerId);
        this.pos = pos;
        this.data = data;

        // Station slots.
        addSlot(new SlotItemHandler(items, AndroidStationBlockEntity.SLOT_MEMORY, MEMORY_X, MEMORY_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return AndroidStationBlockEntity.memoryKind(stack) != null;
            }
        });
        addSlot(new SlotItemHandler(items, AndroidStationBlockEntity.SLOT_KIT, KIT_X, KIT_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return AndroidStationBlockEntity.isKit(stack);
            }
        });
        addSlot(new SlotItemHandler(items, AndroidStationBlockEntity.SLOT_UPGRADE, UPGRADE_X, UPGRADE_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return AndroidStationBlockEntity.isTransferUpgrade(stack);
            }
        });
        addSlot(new SlotItemHandler(items, AndroidStationBlockEntity.SLOT_REPAIR_STOCK, STOCK_X, STOCK_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return RuinAndroid.isRepairKit(stack); // the station's repair stock
            }
        });
        addSlot(new SlotItemHandler(items, AndroidStationBlockEntity.SLOT_PERMIT, PERMIT_X, PERMIT_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return AndroidStationBlockEntity.isPermit(stack);
            }
        });
        addSlot(new SlotItemHandler(items, AndroidStationBlockEntity.SLOT_PRODUCTION, PRODUCTION_X, PRODUCTION_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return AndroidStationBlockEntity.isProductionUpgrade(stack);
            }
        });

        // Patrol route cards.
        for (int i = 0; i < AndroidStationBlockEntity.ROUTE_SLOTS; i++) {
            // Route cards sit in one row, 18 pixels apart; for example, card i = 2 lands at x = 61
            // + 36 = 97, y = 104.
            addSlot(new SlotItemHandler(items, AndroidStationBlockEntity.SLOT_ROUTE + i, ROUTE_X + i * 18, ROUTE_Y) {
                @Override public boolean mayPlace(ItemStack stack) {
                    return WorkLocationCardItem.isCard(stack);
                }
                @Override public boolean isActive() {
                    // The mode is read from synced data on every call, so these slots appear or
                    // vanish as the station's mode changes without rebuilding the menu.
                    return AndroidStationMenu.this.patrolling() && !AndroidStationMenu.this.ruleView;
                }
            });
        }
        // Pathfinding rules as 4 columns.
        for (int i = 0; i < 16; i++) {
            // Slot i goes to column i % 4 and row i / 4; for example, i = 6 gives column 2 and row
            // 1, so x = 146 and y = 36 + 19 = 55. The captured col also picks which rule kind
            // PathRule.fits accepts in that column.
            final int col = i % 4;
            addSlot(new SlotItemHandler(items, AndroidStationBlockEntity.SLOT_RULES + i, RULE_COL_X[col], RULE_Y + i / 4 * RULE_ROW) {
                @Override public boolean mayPlace(ItemStack stack) { return PathRule.fits(col, stack); }
                @Override public boolean isActive() { return AndroidStationMenu.this.ruleView; }
            });
        }

        // --- Shared ---------------------------------------------------------------
        addSlot(new SlotItemHandler(items, AndroidStationBlockEntity.SLOT_PRINT_UNIT, PRINT_UNIT_X, PRINT_UNIT_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return AndroidStationBlockEntity.isPrintUnit(stack);
            }
        });
        addSlot(new SlotItemHandler(items, AndroidStationBlockEntity.SLOT_WEAPON, WEAPON_X, WEAPON_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return RuinAndroid.isWeaponModule(stack);
            }
        });
        // Player inventory and hotbar.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices start at 9 to skip the hotbar; for example, row 1, col 3 is
                // inventory index 21, drawn at INV_X + 54, INV_Y + 18.
                addSlot(new Slot(playerInv, 9 + col + row * 9, INV_X + col * 18, INV_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInv, col, INV_X + col * 18, HOTBAR_Y));
        }

        // Registering the synced ints is what lets value() on the client see the server's current
        // numbers.
        addDataSlots(data);
    }

    /** Client-side factory; the synced state arrives via {@link #data} as it changes. */
    public static AndroidStationMenu client(int containerId, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        // The block position is read from the opening buffer. The handler starts blank and sized
        // to the station's slot count, and its contents are filled in by normal slot syncing.
        return new AndroidStationMenu(
            containerId, playerInv, buf.readBlockPos(),
            new ItemStackHandler(AndroidStationBlockEntity.SLOTS), SyncedInts.client(AndroidStationBlockEntity.COUNT));
    }

    /** A synced value by index. */
    public int value(int index) {
        // Indices are the station's D_ constants, such as D_MODE.
        return data.getInt(index);
    }

    /** Whether the rule board is showing (swaps slot activity). */
    public boolean ruleView() { return ruleView; }

    /** Shows or hides the rule board on this side only. */
    public void setRuleView(boolean ruleView) { this.ruleView = ruleView; }

    /** Whether the station is patrolling, which enables the route card slots. */
    public boolean patrolling() { return value(AndroidStationBlockEntity.D_MODE) == 3; }

    public BlockPos pos() {
        return pos;
    }

    /** Renames the station's android if the player may operate the station. */
    public void rename(Player player, String nickname) {
        // Quietly does nothing when the block at pos is no longer a station or the player may not
        // operate it.
        if (player.level().getBlockEntity(pos) instanceof AndroidStationBlockEntity station
            && station.mayOperate(player)) {
            station.rename(nickname);
        }
    }

    /**
     * Button 16 recalls the androids of all nearby stations; every other button
     * is passed to the station as a press.
     */
    @Override
    public boolean clickMenuButton(Player player, int button) {
        // Refuses every button when the station is gone or the player lacks permission, so no
        // press or recall runs in that case.
        if (!(player.level().getBlockEntity(pos) instanceof AndroidStationBlockEntity station)
            || !station.mayOperate(player)) {
            return false;
        }
        // The recalled counts from all nearby stations are summed and reported to the player as
        // one overlay total.
        if (button == AndroidStationBlockEntity.BUTTON_RECALL_ALL) {
            int recalled = 0;
            for (AndroidStationBlockEntity peer : AndroidStationBlockEntity.nearby(
                player.level(), pos, AndroidStationBlockEntity.RECALL_ALL_RANGE, player)) {
                recalled += peer.recallAll();
            }
            player.sendOverlayMessage(
                Component.translatable("gui.singulo.android_station.recall_all.done", recalled));
            return true;
        }
        // Any other button number is passed through unchecked; the station decides what it means.
        station.press(button);
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        int toolSlots = AndroidStationBlockEntity.SLOTS;
        if (index < toolSlots) {
            // Station items go to the player slots with the reverse flag set, so filling starts
            // from the last slot, which is the hotbar.
            if (!moveItemStackTo(stack, toolSlots, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(stack, 0, toolSlots, false)) {
            return ItemStack.EMPTY;
        }
        // An emptied source is cleared through setByPlayer; a partly moved stack only marks the
        // slot as changed.
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // A copy taken before the move is returned, while the EMPTY returns above tell the caller
        // that nothing could be moved.
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        // Reach, the station's presence and permission are all checked again each time, so losing
        // any one of them closes the menu.
        return Blueprints.withinMenuReach(player, pos)
            && player.level().getBlockEntity(pos) instanceof AndroidStationBlockEntity station
            && station.mayOperate(player);
    }
}
