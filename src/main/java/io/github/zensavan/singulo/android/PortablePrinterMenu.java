/*
 * Backs the screen for a portable android printer held in one hand, mirroring the item's stored
 * items in a container with five slots per unit. On the server, that container is filled from the
 * item's CONTAINER component and written back through a change listener, and a reference check
 * recopies it whenever the component was replaced elsewhere. ContainerData sends energy, capacity
 * and the next unit to the client. Slot order is per-unit slots, then weapon slots, then the
 * player inventory, with the hotbar slot holding the printer locked.
 */
package io.github.zensavan.singulo.android;

import io.github.zensavan.singulo.compat.ObservableContainer;
import io.github.zensavan.singulo.machine.GuiFrame;
import io.github.zensavan.singulo.registry.SinguloComponents;
import io.github.zensavan.singulo.registry.SinguloMenus;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.core.BlockPos;

public class PortablePrinterMenu extends AbstractContainerMenu {

    /**
     * Layout in screen pixels: each unit adds a row ROW pixels tall below SLOT_Y, with slot
     * columns at the x offsets given.
     */
    public static final int WIDTH = 176;
    public static final int BASE_HEIGHT = 168;
    public static final int ROW = 20;
    public static final int SELECT_X = 6;
    public static final int SELECT_W = 10;
    public static final int MEMORY_X = 20;
    public static final int KIT_X = 40;
    public static final int REPAIR_X = 64;
    public static final int PLATE_X = 84;
    public static final int WEAPON_X = 104;
    public static final int SLOT_Y = 26;

    /**
     * Button 0 prints; button 1 + u selects unit u as the next to print.
     */
    public static final int BUTTON_PRINT = 0;
    public static final int BUTTON_SELECT = 1;

    /**
     * Indices into the synced data, COUNT values in all.
     */
    public static final int D_ENERGY = 0;
    public static final int D_CAPACITY = 1;
    public static final int D_NEXT = 2;
    public static final int COUNT = 3;

    private final Player            player;
    private final InteractionHand   hand;
    /**
     * The stack the menu was opened on; on the server it counts as valid only while the same stack
     * object stays in the hand.
     */
    private final ItemStack         openedPrinter;
    private final int               units;
    private final ObservableContainer contents;
    private final ContainerData     data;

    /**
     * The last CONTAINER component copied in or written out, compared by reference to notice
     * changes made to the item outside this menu.
     */
    private ItemContainerContents   shownContents;

    public PortablePrinterMenu(int id, Inventory inventory, InteractionHand hand) {
        super(SinguloMenus.PORTABLE_PRINTER.get(), id);
        this.player = inventory.player;
        this.hand = hand;
        this.openedPrinter = this.player.getItemInHand(hand);
        this.units = Math.max(1, PortableAndroidPrinterItem.units(this.openedPrinter));
        // Five slots per unit: memory, kit, repair, plate and weapon.
        this.contents = new ObservableContainer(this.units * 5);
        this.refreshContents();
        // Only the server saves edits back into the item; the client container is kept current by
        // slot sync.
        if (!this.player.level().isClientSide()) {
            this.contents.addListener(container -> this.save());
        }

        // The client keeps plain values filled in by sync; the server computes each value live
        // from the held printer and ignores writes.
        this.data = this.player.level().isClientSide() ? new SimpleContainerData(COUNT) : new ContainerData() {
            @Override
            public int get(int index) {
                ItemStack stack = PortablePrinterMenu.this.printer();
                return switch (index) {
                    case D_ENERGY -> PortableAndroidPrinterItem.energy(stack).getEnergyStored();
                    case D_CAPACITY -> PortableAndroidPrinterItem.capacity(stack);
                    // The stored next unit is wrapped into range, so with 3 units a stored 5 reads
                    // as 2 and -1 also reads as 2.
                    default -> Math.floorMod(stack.getOrDefault(SinguloComponents.PRINTER_NEXT.get(), 0), PortablePrinterMenu.this.units);
                };
            }
            @Override
            public void set(int index, int value) {}
            @Override
            public int getCount() {
                return COUNT;
            }
        };

        // Per-unit slots are added before the weapon slots, so the first units * 5 menu slots all
        // belong to the container, which quickMoveStack relies on.
        for (int unit = 0; unit < this.units; unit++) {
            int y = rowY(unit);
            this.addSlot(new Slot(this.contents, PortableAndroidPrinterItem.slot(unit, PortableAndroidPrinterItem.SLOT_MEMORY), MEMORY_X, y) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return AndroidStationBlockEntity.memoryKind(stack) != null;
                }
                @Override
                public int getMaxStackSize() {
                    return 1;
                }
            });
            this.addSlot(new Slot(this.contents, PortableAndroidPrinterItem.slot(unit, PortableAndroidPrinterItem.SLOT_KIT), KIT_X, y) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return AndroidStationBlockEntity.isKit(stack);
                }
                @Override
                public int getMaxStackSize() {
                    return PortableAndroidPrinterItem.MAX_KITS;
                }
            });
            this.addSlot(new Slot(this.contents, PortableAndroidPrinterItem.slot(unit, PortableAndroidPrinterItem.SLOT_REPAIR), REPAIR_X, y) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return RuinAndroid.isRepairKit(stack);
                }
            });
            this.addSlot(new Slot(this.contents, PortableAndroidPrinterItem.slot(unit, PortableAndroidPrinterItem.SLOT_PLATE), PLATE_X, y) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return RuinAndroid.isArmorPlate(stack);
                }
                @Override
                public int getMaxStackSize() {
                    return 1;
                }
            });
        }
        for (int unit = 0; unit < this.units; unit++) {
            this.addSlot(new Slot(this.contents, PortableAndroidPrinterItem.weaponSlot(this.units, unit), WEAPON_X, rowY(unit)) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return RuinAndroid.isWeaponModule(stack);
                }
                @Override
                public int getMaxStackSize() {
                    return 1;
                }
            });
        }

        int height = height(this.units);
        int invX = GuiFrame.inventoryX(WIDTH);
        int invY = GuiFrame.inventoryY(height);
        int hotbarY = GuiFrame.hotbarY(height);
        // For the off hand there is no hotbar slot to lock, so -1 matches no column.
        int held = hand == InteractionHand.MAIN_HAND ? inventory.getSelectedSlot() : -1;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                this.addSlot(new Slot(inventory, column + row * 9 + 9, invX + column * 18, invY + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            // The hotbar slot holding the printer cannot be taken from or placed into while the
            // menu is open.
            boolean here = column == held;
            this.addSlot(new Slot(inventory, column, invX + column * 18, hotbarY) {
                @Override
                public boolean mayPickup(Player player) {
                    return !here;
                }
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return !here;
                }
            });
        }
        this.addDataSlots(this.data);
    }

    /**
     * Builds the client menu from the hand read out of the open buffer.
     */
    public static PortablePrinterMenu client(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
        return new PortablePrinterMenu(id, inventory, buffer.readEnum(InteractionHand.class));
    }

    /**
     * Each unit past the first adds one row; for example, 3 units give 168 + 2 * 20 = 208.
     */
    public static int height(int units) {
        return BASE_HEIGHT + (units - 1) * ROW;
    }

    public static int rowY(int unit) {
        return SLOT_Y + unit * ROW;
    }

    /**
     * The bar sits 8 pixels below the top of the unit's slot row.
     */
    public static int barY(int unit) {
        return SLOT_Y + unit * ROW + 8;
    }

    public int units() {
        return this.units;
    }

    public InteractionHand hand() {
        return this.hand;
    }

    /**
     * Returns EMPTY unless the hand still holds the opened printer's item type. On the server the
     * stack must also be the very object that was opened, while the client accepts any stack of
     * that item.
     */
    public ItemStack printer() {
        ItemStack stack = this.player.getItemInHand(this.hand);
        if (!(this.openedPrinter.getItem() instanceof PortableAndroidPrinterItem) || !stack.is(this.openedPrinter.getItem())) return ItemStack.EMPTY;
        return stack == this.openedPrinter || this.player.level().isClientSide() ? stack : ItemStack.EMPTY;
    }

    /**
     * Copies the item's stored contents into the container only when the component object differs
     * from the one last seen, so unchanged items are not recopied.
     */
    private void refreshContents() {
        ItemContainerContents stored = this.openedPrinter.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY);
        if (this.shownContents != stored) {
            stored.copyInto(this.contents.getItems());
            this.shownContents = stored;
        }
    }

    /**
     * Skipped once the printer has left the hand. The written component is recorded as seen, so
     * the next refresh does not copy it back.
     */
    private void save() {
        if (!this.printer().isEmpty()) {
            this.shownContents = ItemContainerContents.fromItems(this.contents.getItems());
            this.openedPrinter.set(DataComponents.CONTAINER, this.shownContents);
        }
    }

    @Override
    public void broadcastChanges() {
        // The server pulls in outside changes before syncing slots to the client.
        if (!this.player.level().isClientSide()) this.refreshContents();
        super.broadcastChanges();
    }

    public int energy() {
        return this.data.get(D_ENERGY);
    }

    /**
     * Never below 1, even while the synced capacity is still 0.
     */
    public int capacity() {
        return Math.max(1, this.data.get(D_CAPACITY));
    }

    /**
     * Wrapped on the client side too, matching the server getter.
     */
    public int next() {
        return Math.floorMod(this.data.get(D_NEXT), this.units);
    }

    public ItemStack item(int unit, int index) {
        return this.contents.getItem(PortableAndroidPrinterItem.slot(unit, index));
    }

    /**
     * Acts only on the server, and only while the printer is still in hand. A select button stores
     * its unit; for example, button 2 makes unit 1 next. The print button shows the problem key as
     * an overlay message and fails when there is one. Otherwise it closes the menu and deploys
     * from this menu's hand at the spot in front of the player.
     */
    @Override
    public boolean clickMenuButton(Player player, int button) {
        if (!(player instanceof ServerPlayer serverPlayer)) return false;
        ItemStack printer = this.printer();
        if (printer.isEmpty()) return false;

        if (button >= BUTTON_SELECT && button < BUTTON_SELECT + this.units) {
            printer.set(SinguloComponents.PRINTER_NEXT.get(), button - BUTTON_SELECT);
            return true;
        }
        if (button != BUTTON_PRINT) return false;

        String problem = PortableAndroidPrinterItem.problem(printer);
        if (problem != null) {
            serverPlayer.sendOverlayMessage(Component.translatable(problem));
            return false;
        }
        serverPlayer.closeContainer();
        BlockPos spot = PortableAndroidPrinterItem.frontSpot(serverPlayer);
        PortableAndroidPrinterItem.deploy(serverPlayer, this.hand, spot);
        return true;
    }

    /**
     * Ignores clicks once the menu is invalid, and blocks swap actions whose key targets the slot
     * holding the printer, since these would move it out of the hand. The container is refreshed
     * before the click runs, so the click acts on the item's current contents.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void clicked(int slotIndex, int button, ContainerInput action, Player player) {
        int held = this.hand == InteractionHand.OFF_HAND ? Inventory.SLOT_OFFHAND : player.getInventory().getSelectedSlot();
        if (!this.stillValid(player)) return;
        if (action == ContainerInput.SWAP && button == held) return;
        if (!this.player.level().isClientSide()) this.refreshContents();
        super.clicked(slotIndex, button, action, player);
    }

    /**
     * A stack in a container slot moves into the player slots, filling from the end. A stack from
     * the player is sorted by its first matching type, checked as weapon, memory, kit, plate, then
     * repair, and is offered to that slot of each unit in turn until it is used up. A stack that
     * fits no type, or moves nowhere, returns EMPTY.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (!this.stillValid(player)) return ItemStack.EMPTY;
        if (!this.player.level().isClientSide()) this.refreshContents();
        Slot slot = this.slots.get(index);
        if (!slot.hasItem() || !slot.mayPickup(player)) return ItemStack.EMPTY;

        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        int containerSize = this.contents.getContainerSize();
        if (index < containerSize) {
            if (!this.moveItemStackTo(stack, containerSize, this.slots.size(), true)) return ItemStack.EMPTY;
        } else {
            boolean weapon = RuinAndroid.isWeaponModule(stack);
            int kind = weapon ? 0 : AndroidStationBlockEntity.memoryKind(stack) != null ? PortableAndroidPrinterItem.SLOT_MEMORY
                : AndroidStationBlockEntity.isKit(stack) ? PortableAndroidPrinterItem.SLOT_KIT : RuinAndroid.isArmorPlate(stack) ? PortableAndroidPrinterItem.SLOT_PLATE
                : RuinAndroid.isRepairKit(stack) ? PortableAndroidPrinterItem.SLOT_REPAIR : -1;
            if (kind < 0) return ItemStack.EMPTY;
            boolean moved = false;
            for (int unit = 0; unit < this.units && !stack.isEmpty(); unit++) {
                int target = weapon ? PortableAndroidPrinterItem.weaponSlot(this.units, unit) : PortableAndroidPrinterItem.slot(unit, kind);
                moved |= this.moveItemStackTo(stack, target, target + 1, false);
            }
            if (!moved) return ItemStack.EMPTY;
        }
        // A fully moved stack clears the source slot; a partial move only marks the slot changed.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        return copy;
    }

    /**
     * Valid only for the player who opened the menu, while the printer is still in hand.
     */
    @Override
    public boolean stillValid(Player player) {
        return player == this.player && !this.printer().isEmpty();
    }
}
