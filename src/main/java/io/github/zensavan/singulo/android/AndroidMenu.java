package io.github.zensavan.singulo.android;

import io.github.zensavan.singulo.machine.GuiFrame;
import io.github.zensavan.singulo.machine.SyncedInts;
import io.github.zensavan.singulo.registry.SinguloMenus;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The android's container menu: a status page (repair kit, armor plate,
 * weapon module), a gear page (battery, backpack, mining/felling tools, tank,
 * carry slots and the backpack slots 10-33), a decorations page for the
 * accessories, and a log page. Server and client share the same slot layout.
 */
public class AndroidMenu extends AbstractContainerMenu {
    public static final int WIDTH = 212;
    public static final int HEIGHT = 216;
    // Slot and widget layout.
    public static final int REPAIR_X = 96, REPAIR_Y = 98;
    public static final int PLATE_X = 118, PLATE_Y = 98;
    public static final int WEAPON_X = 140;
    public static final int DISMANTLE_X = 172, DISMANTLE_Y = 100;
    public static final int UPGRADE_X = 20;
    public static final int BATTERY_Y = 24, BACKPACK_Y = 51, MINING_Y = 78;
    public static final int MINING_X = 10, FELLING_X = 30;
    public static final int BACKPACK_X = 10, TANK_X = 30;
    public static final int PACK_X = 58, PACK_Y = 24;
    public static final int CARRY_X = 186, CARRY_Y = 24;
    public static final int WORK_X = 5, WORK_Y = 102, WORK_W = 46, WORK_H = 14;
    /**
     * Both positions come from the frame helpers, so the player grid follows WIDTH and HEIGHT when
     * those change.
     */
    public static final int INV_X = GuiFrame.inventoryX(WIDTH), INV_Y = GuiFrame.inventoryY(HEIGHT);
    public static final int HOTBAR_Y = GuiFrame.hotbarY(HEIGHT);

    /** Pages; only the active page's slots are active. */
    public static final int PAGE_STATUS = 0;
    public static final int PAGE_GEAR = 1;
    /** Decorations page: the five accessory slots. */
    public static final int PAGE_DECOR = 2;
    public static final int PAGE_LOG = 3;
    public static final int PAGES = 4;

    /** The decoration grid: column and row of each accessory part's slot. */
    public static final int DECOR_X = 96, DECOR_Y = 34, DECOR_STEP = 28;
    /**
     * Indexed by accessory part as {column, row}; part 2 sits at column 1, row 2, which is x 96 +
     * 28 = 124 and y 34 + 2 * 28 = 90.
     */
    private static final int[][] DECOR_AT = {
        {0, 0}, {0, 1}, {1, 2}, {1, 0}, {0, 2}};

    public static int decorX(int i) { return DECOR_X + DECOR_AT[i][0] * DECOR_STEP; }
    public static int decorY(int i) { return DECOR_Y + DECOR_AT[i][1] * DECOR_STEP; }

    // Synced data: status bars + state readouts.
    public static final int D_HP = 0;          // health ×10
    public static final int D_MAX_HP = 1;      // max health ×10
    public static final int D_CHARGE = 2;      // charge fraction ×100
    /**
     * Mode 2 with no escort chosen is sent as the separate value 9, so the client can tell the two
     * apart.
     */
    public static final int D_MODE = 3;        // mode id; mode 2 without escort reads as 9
    public static final int D_STATE = 4;       // state id
    public static final int D_ARMOR = 5;       // armor value
    public static final int D_ALERT = 6;       // alert on
    public static final int D_WORK = 7;        // work order enabled
    public static final int D_STALL = 8;       // work stall reason id
    public static final int D_COLLECT = 9;     // auto-collect on
    public static final int D_STORE = 10;      // store mode
    // Per-tank readouts: stored amounts of tanks 0 and 1.
    public static final int D_FLUID = 11;      // fluid, tanks 0-1
    public static final int D_CHEMICAL = 13;   // chemical, tanks 0-1
    /**
     * One past the last readout index; it must grow with any new readout, or the server supplier's
     * extra cases are never synced.
     */
    public static final int COUNT = 15;

    // Button ids (clickMenuButton).
    public static final int BUTTON_DISMANTLE = 0;
    public static final int BUTTON_ESCORT = 1;
    public static final int BUTTON_WORK = 2;
    public static final int BUTTON_SORT = 3;
    /** Requests a stash run. */
    public static final int BUTTON_STASH = 4;
    public static final int BUTTON_COLLECT = 5;
    public static final int BUTTON_STORE = 6;

    // Tank container buttons (ids 10 + slot, 20 + slot, 30 + slot, 40 + slot).
    public static final int BUTTON_TANK_USE = 10;
    public static final int BUTTON_TANK_CLEAR = 20;
    public static final int BUTTON_CHEM_USE = 30;
    public static final int BUTTON_CHEM_CLEAR = 40;

    private final @Nullable RuinAndroid android;
    private final Container items;
    private final SyncedInts data;
    private int page = PAGE_STATUS;

    /** Server side: bound to the android's own inventory. */
    public AndroidMenu(int id, Inventory inv, RuinAndroid android) {
        // Fractions are scaled and rounded to ints for syncing; 12.34 health reads as 123, and a
        // charge fraction of 0.456 reads as 46.
        this(id, inv, android, android.inventory(), SyncedInts.server(COUNT,
                i -> switch (i) {
                    case D_HP -> Math.round(android.getHealth() * 10f);
                    case D_MAX_HP -> Math.round(android.getMaxHealth() * 10f);
                    case D_CHARGE -> Math.round(100 * android.chargeFraction());
                    case D_MODE -> android.mode() == 2 && !android.escort() ? AndroidStationBlockEntity.MODE_FOLLOW_ONLY : android.mode();
                    case D_STATE -> android.state();
                    case D_ARMOR -> android.getArmorValue();
                    case D_ALERT -> android.alert() ? 1 : 0;
                    case D_WORK -> android.workEnabled() ? 1 : 0;
                    case D_STALL -> android.stall();
                    case D_COLLECT -> android.collects() ? 1 : 0;
                    case D_STORE -> android.storeMode();
                    case D_FLUID, D_FLUID + 1 -> android.storedFluid(i - D_FLUID);
                    case D_CHEMICAL, D_CHEMICAL + 1 -> android.storedChemical(i - D_CHEMICAL);
                    default -> 0;
                }));
    }

    /** Client side: a detached container. */
    public static AndroidMenu client(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // The entity may not be loaded on the client; the menu then runs with a null android, and
        // checks that need it fall back to their null branches.
        int entityId = buf.readVarInt();
        RuinAndroid android = inv.player.level().getEntity(entityId) instanceof RuinAndroid a
                ? a : null;
        // 42 matches the server-side menu slots 0-41, so both sides build the same layout.
        return new AndroidMenu(id, inv, android,
                new SimpleContainer(42), SyncedInts.client(COUNT));
    }

    private AndroidMenu(int id, Inventory inv, @Nullable RuinAndroid android, Container items, SyncedInts data) {
        // Slots are added so that each menu slot index equals its container index for 0-41;
        // quickMoveStack's ranges and playerStart rely on that order.
        super(SinguloMenus.ANDROID.get(), id);
        this.android = android;
        this.items = items;
        this.data = data;
        // Status page: repair kits and the armor plate.
        addSlot(new PageSlot(items, 0, REPAIR_X, REPAIR_Y,
                PAGE_STATUS, 64) {
            @Override public boolean mayPlace(ItemStack stack) {
                return RuinAndroid.isRepairKit(stack);
            }
        });
        addSlot(new PageSlot(items, 1, PLATE_X, PLATE_Y, PAGE_STATUS, 1) {
            @Override public boolean mayPlace(ItemStack stack) {
                return RuinAndroid.isArmorPlate(stack);
            }
        });
        // Gear page: battery upgrades.
        addSlot(new PageSlot(items, 2, UPGRADE_X, BATTERY_Y,
                PAGE_GEAR, 2) {
            @Override public boolean mayPlace(ItemStack stack) {
                return !working() && RuinAndroid.isBatteryUpgrade(stack);
            }
        });
        addSlot(new PageSlot(items, 3, BACKPACK_X, BACKPACK_Y, PAGE_GEAR, 1) {
            @Override public boolean mayPlace(ItemStack stack) {
                return !working() && RuinAndroid.isBackpackUpgrade(stack) && !builtInPack();
            }
            // Example: if the last used pack slot is 11, the carried pack must give 12 or more
            // slots before this one can be taken.
            @Override public boolean mayPickup(Player player) {
                // The pack comes off only when it's empty, or when the
                // carried pack still has room for every used slot.
                return !working() && (packEmpty()
                        || RuinAndroid.backpackSlots(player.containerMenu.getCarried())
                        > lastUsedPackSlot());
            }
        });
        addSlot(new PageSlot(items, 4, MINING_X, MINING_Y,
                PAGE_GEAR, 1) {
            @Override public boolean mayPlace(ItemStack stack) {
                // The mining slot checks the felling slot (34), and the felling slot checks the
                // mining slot (4), so the same tool item can't sit in both.
                return !working() && toolFits(stack, 34);
            }
        });
        for (int i = 0; i < 5; i++) {
            addSlot(new PageSlot(items, 5 + i,
                    CARRY_X, CARRY_Y + i * 18, PAGE_GEAR, 64));
        }
        // Backpack slots: only as many as the pack provides take items.
        for (int i = 0; i < 24; i++) {
            // Six columns by four rows; pack slot 7 lands at x 58 + 18 = 76, y 24 + 18 = 42.
            addSlot(new PageSlot(items, 10 + i,
                    PACK_X + (i % 6) * 18, PACK_Y + (i / 6) * 18, PAGE_GEAR, 64) {
                @Override public boolean mayPlace(ItemStack stack) {
                    // Pack slot n (container 10 + n) takes items only while n is below the live
                    // slot count; items already beyond that count can still be taken out.
                    return !working() && getContainerSlot() - 10 < packSlots();
                }
            });
        }
        // Felling tool, beside the mining tool.
        addSlot(new PageSlot(items, 34, FELLING_X, MINING_Y, PAGE_GEAR, 1) {
            @Override public boolean mayPlace(ItemStack stack) {
                return !working() && toolFits(stack, 4);
            }
        });
        // Tank upgrade.
        addSlot(new PageSlot(items, 35, TANK_X, BACKPACK_Y, PAGE_GEAR, 1) {
            @Override public boolean mayPlace(ItemStack stack) {
                return !working() && RuinAndroid.isTankUpgrade(stack)
                        && (RuinAndroid.fluidCapacity(stack) > 0
                            || RuinAndroid.chemCapacity(stack) > 0);
            }
            @Override public boolean mayPickup(Player player) {
                // The tank comes off only once the tanks are empty.
                return !working() && (android == null || android.tanksEmpty());
            }
        });
        // Decorations page: one accessory slot per part.
        for (int p = 0; p < AndroidAccessoryItem.PARTS; p++) {
            // Copied to a final local so the anonymous slot can capture it.
            final int part = p;
            addSlot(new PageSlot(items, 36 + p,
                    decorX(p), decorY(p), PAGE_DECOR, 1) {
                @Override public boolean mayPlace(ItemStack stack) {
                    return AndroidAccessoryItem.isAccessory(stack, part);
                }
            });
        }
        // Weapon module slot.
        addSlot(new PageSlot(items, 41, WEAPON_X, PLATE_Y,
                PAGE_STATUS, 1) {
            @Override public boolean mayPlace(ItemStack stack) {
                return RuinAndroid.isWeaponModule(stack);
            }
        });

        // Player inventory + hotbar.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inv, col + row * 9 + 9,
                        INV_X + col * 18, INV_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inv, col, INV_X + col * 18, HOTBAR_Y));
        }
        addDataSlots(data);
    }

    /** A slot on one page, with its own stack-size cap. */
    private class PageSlot extends Slot {
        private final int slotPage;
        private final int limit;

        PageSlot(Container items, int index, int x, int y, int slotPage, int limit) {
            super(items, index, x, y);
            this.slotPage = slotPage;
            this.limit = limit;
        }

        /**
         * Slots on other pages stay in the menu but are inactive.
         */
        @Override public boolean isActive() {
            return page == slotPage;
        }

        @Override public int getMaxStackSize() {
            return limit;
        }

        /** Gear-page slots lock while the android is working. */
        private boolean locked() {
            // Subclasses that override mayPlace or mayPickup skip this check, which is why they
            // test working() themselves.
            return slotPage == PAGE_GEAR && android != null && android.isWorking();
        }

        @Override public boolean mayPickup(Player player) {
            return !locked() && super.mayPickup(player);
        }

        @Override public boolean mayPlace(ItemStack stack) {
            return !locked() && super.mayPlace(stack);
        }
    }

    // --- Accessors ----------------------------------------------------------

    public @Nullable RuinAndroid android() {
        return android;
    }

    public int value(int index) {
        return data.getInt(index);
    }

    public int page() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    /** Whether any backpack slots are live. */
    public boolean hasBackpack() {
        return packSlots() > 0;
    }

    /** Live backpack slots: all of them with a built-in pack, else the worn
     * pack's count. */
    public int packSlots() {
        return builtInPack() ? 24
                : RuinAndroid.backpackSlots(items.getItem(3));
    }

    /** The highest pack slot that still holds an item (-1 when none). */
    public int lastUsedPackSlot() {
        // Returns a pack-relative index 0-23, not a container index.
        for (int i = 24 - 1; i >= 0; i--) {
            if (!items.getItem(10 + i).isEmpty()) return i;
        }
        return -1;
    }

    /** Whether the android has a built-in pack, which takes no backpack upgrade. */
    public boolean builtInPack() {
        return android != null && android.builtInPack();
    }

    /** The android is busy working: gear slots lock until it's idle. */
    public boolean working() {
        return android != null && android.isWorking();
    }

    /** Whether every backpack slot is empty. */
    public boolean packEmpty() {
        for (int i = 0; i < 24; i++) {
            if (!items.getItem(10 + i).isEmpty()) return false;
        }
        return true;
    }

    /** Renames the android, for players allowed to operate it. */
    public void rename(Player player, String name) {
        if (android != null && android.mayOperate(player)) android.rename(name);
    }

    // --- Server-side handlers ----------------------------------------------

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // With no android, as on a client that couldn't find it, every button is refused.
        if (android == null || !android.mayOperate(player)) return false;
        if (id == BUTTON_DISMANTLE) {
            android.dismantle();
            player.closeContainer();
            return true;
        }
        // Outside mode 2 the escort button matches nothing below and returns false.
        if (id == BUTTON_ESCORT && android.mode() == 2) {
            android.chooseEscort(!android.escort());
            return true;
        }
        if (id == BUTTON_WORK) {
            android.setWorkEnabled(!android.workEnabled());
            return true;
        }
        if (id == BUTTON_COLLECT) {
            android.setCollect(!android.collects());
            return true;
        }
        if (id == BUTTON_STORE) {
            android.cycleStoreMode();
            return true;
        }
        if (id == BUTTON_SORT) {
            return android.sortCarry();
        }
        if (id == BUTTON_STASH) {
            // A refusal is shown as is; otherwise the android goes and the menu closes.
            Component ack = android.requestStash();
            player.sendOverlayMessage(ack != null ? ack : Component.translatable("gui.singulo.android.stash.going"));
            if (ack == null) player.closeContainer();
            return ack == null;
        }
        // Ids 10 and 11 address tanks 0 and 1.
        if (id >= BUTTON_TANK_USE && id < BUTTON_TANK_USE + 2) {
            return android.useTankContainer(player, id - BUTTON_TANK_USE);
        }
        if (id >= BUTTON_TANK_CLEAR && id < BUTTON_TANK_CLEAR + 2) {
            return android.clearTank(id - BUTTON_TANK_CLEAR);
        }
        if (id >= BUTTON_CHEM_USE && id < BUTTON_CHEM_USE + 2) {
            return android.useChemContainer(player, id - BUTTON_CHEM_USE);
        }
        if (id >= BUTTON_CHEM_CLEAR && id < BUTTON_CHEM_CLEAR + 2) {
            return android.clearChem(id - BUTTON_CHEM_CLEAR);
        }
        return false;
    }

    /** A tool fits unless the other tool slot already holds the same item. */
    private boolean toolFits(ItemStack stack, int other) {
        if (!RuinAndroid.isToolUpgrade(stack)) return false;
        ItemStack existing = items.getItem(other);
        return existing.isEmpty() || existing.getItem() != stack.getItem();
    }

    @Override
    public void clicked(int slot, int dragType, ContainerInput inputType, Player player) {
        // The end of a drag (header 2) goes through the cargo inventory's
        // drag handling.
        if (inputType == ContainerInput.QUICK_CRAFT
                && getQuickcraftHeader(dragType) == 2
                && items instanceof AndroidCargoInventory cargo) {
            cargo.addByDrag(() -> super.clicked(slot, dragType, inputType, player));
            return;
        }
        super.clicked(slot, dragType, inputType, player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack result = stack.copy();
        // Menu slots are 0-41; the player's 27 inventory and 9 hotbar slots follow at 42-77.
        int playerStart = 42; // menu slots before the player inventory
        // Reverse order fills from the end, so the hotbar is tried before the main inventory.
        if (index < playerStart) {
            // Menu slots move into the player inventory.
            if (!moveItemStackTo(stack, playerStart, slots.size(), true)) return ItemStack.EMPTY;
        } else if (RuinAndroid.isToolUpgrade(stack) && (moveItemStackTo(stack, 4, 5, false)
                || moveItemStackTo(stack, 34, 35, false))) {
            // Tools go to the mining or felling slot.
        } else if (RuinAndroid.isTankUpgrade(stack) && moveItemStackTo(stack, 35, 36, false)) {
            // Tank upgrades go to the tank slot.
        } else if (RuinAndroid.isWeaponModule(stack) && moveItemStackTo(stack, 41, 42, false)) {
            // Weapon modules go to the weapon slot.
        } else if (stack.getItem() instanceof AndroidAccessoryItem acc && moveItemStackTo(stack, 36 + acc.part(), 36 + acc.part() + 1, false)) {
            // Accessories go to their part's slot.
        } else if (moveItemStackTo(stack, 0, 5, false)
                || moveItemStackTo(stack, 5, 34, false)) {
            // Everything else tries the single slots, then carry and backpack.
        } else {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        // The copy taken before moving is returned, reporting what the slot held.
        return result;
    }

    @Override
    public boolean stillValid(Player player) {
        // && binds tighter than ||: a null android is always valid; otherwise it must be alive,
        // within 8 blocks (8 squared is 64) and operable by this player.
        return android == null
                || android.isAlive() && android.distanceToSqr(player) < 64 && android.mayOperate(player);
    }
}
