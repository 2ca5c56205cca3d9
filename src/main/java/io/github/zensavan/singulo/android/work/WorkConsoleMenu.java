package io.github.zensavan.singulo.android.work;

import io.github.zensavan.singulo.machine.GuiFrame;
import io.github.zensavan.singulo.multiblock.Blueprints;
import io.github.zensavan.singulo.registry.SinguloMenus;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

import org.jspecify.annotations.Nullable;

/**
 * The work console's menu. Layout:
 *
 * <pre>
 *   [0]      permit
 *   [1..9]   encoder grid (ghost)     [10] encoder result (ghost)
 *   [11]     recipe card              [12] blank card stock
 *   [13..14] extra samples (ghost)    [15..16] location cards
 *   [17]     procedure item (ghost)   [18] fuel sample (ghost)
 *   [19..45] outbox storage
 *   [46..61] routes, 4 columns of 4
 *   [62..97] player inventory and hotbar
 * </pre>
 *
 * Ghost slots are never picked up or placed into directly; {@link #clicked} copies the carried
 * item into them instead. Encoder slots are only active while the encoder panel is shown, and
 * several of them only in a specific mode.
 */
public class WorkConsoleMenu extends AbstractContainerMenu {

    // ---- GUI layout ---------------------------------------------------------------------------

    /** The frame's measure, and where its inset starts. */
    public static final int WIDTH = 176, HEIGHT = 228, FRAME_INSET = 0;
    /** Pitch of the folder tabs. */
    public static final int TAB_PITCH = 23;
    public static final int PAGE_TABS = 7;

    public static final int PERMIT_X = FRAME_INSET + GuiFrame.railSlotX(WIDTH), PERMIT_Y = 168;

    public static final int RECORD_BODY_H = 88;
    public static final int GRID_X = 32, GRID_Y = 6;
    public static final int RESULT_X = 122, RESULT_Y = 24;
    public static final int BUTTON_X = 190, BUTTON_W = 48, BUTTON_H = 14;
    public static final int MODE_X = BUTTON_X, MODE_Y = 6;
    public static final int ENCODE_X = BUTTON_X, ENCODE_Y = 24;
    public static final int CLEAR_X = BUTTON_X, CLEAR_Y = 42;
    public static final int STOCK_X = BUTTON_X, STOCK_Y = 66, CARD_X = BUTTON_X + 20, CARD_Y = STOCK_Y, ICON_W = 10;
    public static final int CLEAR_CARD_X = BUTTON_X + 38, CLEAR_CARD_Y = STOCK_Y + 1;
    public static final int FUEL_X = 8, FUEL_Y = 24;
    public static final int EXTRA_X = 146, EXTRA_Y = 24;
    public static final int STEPS_X = 8, STEPS_Y = 6, STEPS_W = 110, STEP_H = 9;
    public static final int LOC_A_X = 124, LOC_B_X = 144, LOC_Y = 6;
    public static final int PITEM_X = 167, PITEM_Y = 6;
    public static final int KIND_X = 124, KIND_W = 28, ADD_X = 154, ADD_W = 28, SMALL_Y = 30, SMALL_H = 12;
    public static final int RESULT_PROC_X = 167, RESULT_PROC_Y = 64;

    public static final int INV_X = GuiFrame.inventoryX(WIDTH), INV_Y = GuiFrame.inventoryY(HEIGHT), HOTBAR_Y = GuiFrame.hotbarY(HEIGHT);
    public static final int OUTBOX_X = INV_X, OUTBOX_Y = 35;

    /**
     * Menu slot indices follow the order of the addSlot calls in the constructor, so these
     * constants and that order must change together.
     */
    public static final int SLOT_PERMIT = 0;
    public static final int SLOT_GRID = 1;
    public static final int SLOT_RESULT = 10;
    public static final int SLOT_CARD = 11;
    public static final int SLOT_STOCK = 12;
    public static final int SLOT_EXTRA = 13;
    public static final int SLOT_LOC_A = 15;
    public static final int SLOT_LOC_B = 16;
    public static final int SLOT_PITEM = 17;
    public static final int SLOT_FUEL = 18;
    public static final int SLOT_OUTBOX = 19;
    /** First of the 16 route slots. */
    public static final int SLOT_ROUTE = 46;
    /** First slot of the player's inventory. */
    public static final int OWN = 62;

    /** Route column x positions on the storage page. */
    public static final int ROUTE_X = 24, ROUTE_Y = 37, ROUTE_ROW = 19;
    public static final int[] ROUTE_COL_X = {ROUTE_X, ROUTE_X + 38, ROUTE_X + 90, ROUTE_X + 108};

    /**
     * Button ids form ranges that do not overlap: remove step 10..17, option 20..23, face 30..32,
     * face back 33..35, variant slot 40..48, and quantity adjust from 100 up.
     */
    public static final int BUTTON_ENCODE = 0, BUTTON_CLEAR = 1, BUTTON_CLEAR_CARD = 2, BUTTON_MODE = 3;
    public static final int BUTTON_KIND = 4, BUTTON_ADD = 5, BUTTON_KIND_BACK = 6;
    public static final int BUTTON_REMOVE_STEP = 10, BUTTON_OPTION = 20;
    public static final int BUTTON_FACE = 30, BUTTON_FACE_BACK = 33;
    public static final int BUTTON_VARIANTS = 36, BUTTON_FUEL_FILL = 37;
    public static final int BUTTON_VARIANT_SLOT = 40;
    public static final int BUTTON_ADJUST = 100;

    // The processing section.
    public static final int FUEL_MODE_X = 6, FUEL_MODE_Y = 46, FUEL_MODE_W = 22, FUEL_MODE_H = 11;
    public static final int VARIANTS_X = 32, VARIANTS_Y = 69, VARIANTS_W = 16, VARIANTS_H = 12;
    public static final int FACE_X = 32, FACE_Y = 68, FACE_W = 48, FACE_H = 14, FACE_GAP = 2;
    public static final int OPTION_X = 124, OPTION_Y = 46, OPTION_W = 58, OPTION_H = 12;
    // ------------------------------------------------------------------------------------------

    private final BlockPos pos;
    private final Container encoder;
    private final Player player;
    private final ContainerData mode;
    private boolean showEncoder, showOutbox, showRoutes;
    /** The view the console pushed to this menu. */
    private @Nullable CompoundTag view;
    private int viewVersion;
    private @Nullable CompoundTag lastSentView;

    public WorkConsoleMenu(int id, Inventory inv, BlockPos pos, IItemHandler permitSlot, Container encoder,
            Container outbox, IItemHandler routes, ContainerData mode) {
        super(SinguloMenus.ANDROID_WORK_CONSOLE.get(), id);
        this.pos = pos;
        this.encoder = encoder;
        this.player = inv.player;
        this.mode = mode;
        // Data slot indices are 0 mode, 1 step kind, 2 step option, 3 faces and 4 variant mask;
        // the client builds five entries to match.
        addDataSlots(mode);

        addSlot(new SlotItemHandler(permitSlot, 0, PERMIT_X, PERMIT_Y));

        // The encoder grid is hidden in procedure mode.
        for (int i = 0; i < WorkConsoleBlockEntity.GRID; i++) {
            // Menu slots 1..9 map to encoder indices 0..8, and the position math uses the same
            // numbers as GRID_X and GRID_Y.
            addSlot(new EncoderSlot(encoder, i, GRID_X + (i % 3) * 18, GRID_Y + (i / 3) * 18, false) {
                @Override
                public boolean isActive() {
                    return super.isActive() && mode() != WorkConsoleBlockEntity.MODE_PROCEDURE;
                }
            });
        }
        addSlot(new EncoderSlot(encoder, WorkConsoleBlockEntity.RESULT, RESULT_X, RESULT_Y, false));
        // Encoder index 10 is the recipe card slot at CARD_X and CARD_Y; it is a real item slot,
        // so it holds one card at a time.
        addSlot(new EncoderSlot(encoder, WorkConsoleBlockEntity.CARD, CARD_X, CARD_Y, true));
        // The card stock takes only blank recipe cards, as a full stack.
        addSlot(new EncoderSlot(encoder, WorkConsoleBlockEntity.STOCK, BUTTON_X, CARD_Y, true) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                // A card whose recipe reads as null counts as blank, and only blank cards may be
                // stocked here.
                return RecipeCardItem.isCard(stack) && RecipeData.read(stack, player().level().registryAccess()) == null;
            }

            @Override
            public int getMaxStackSize() {
                // This overrides the card limit of one, so the blank stock can hold a full stack.
                return 64;
            }
        });
        for (int i = 0; i < WorkConsoleBlockEntity.EXTRAS; i++) {
            addSlot(new EncoderSlot(encoder, WorkConsoleBlockEntity.EXTRA + i, EXTRA_X + i * 18, EXTRA_Y, false) {
                @Override
                public boolean isActive() {
                    return super.isActive() && processing();
                }
            });
        }
        for (int i = 0; i < 2; i++) {
            addSlot(new EncoderSlot(encoder, WorkConsoleBlockEntity.LOC_A + i, i == 0 ? LOC_A_X : LOC_B_X, LOC_Y, true) {
                @Override
                public boolean isActive() {
                    return super.isActive() && mode() == WorkConsoleBlockEntity.MODE_PROCEDURE;
                }

                @Override
                public boolean mayPlace(ItemStack stack) {
                    // Location cards fill the two procedure location slots, which take no recipe
                    // cards.
                    return WorkLocationCardItem.isCard(stack);
                }
            });
        }
        addSlot(new EncoderSlot(encoder, WorkConsoleBlockEntity.PITEM, PITEM_X, PITEM_Y, false) {
            @Override
            public boolean isActive() {
                return super.isActive() && mode() == WorkConsoleBlockEntity.MODE_PROCEDURE;
            }
        });
        addSlot(new EncoderSlot(encoder, WorkConsoleBlockEntity.FUEL, FUEL_X, FUEL_Y, false) {
            @Override
            public boolean isActive() {
                return super.isActive() && processing();
            }
        });

        // The storage panel, only active while the outbox is shown.
        for (int i = 0; i < WorkConsoleBlockEntity.OUTBOX_SLOTS; i++) {
            addSlot(new Slot(outbox, i, OUTBOX_X + (i % 9) * 18, OUTBOX_Y + (i / 9) * 18) {
                @Override
                public boolean isActive() {
                    return showOutbox;
                }
            });
        }
        // Each route column accepts only what PathRule allows for it.
        for (int i = 0; i < 16; i++) {
            final int col = i % 4;
            // Slot i sits in column i % 4 and row i / 4. For example, i = 5 gives column 1 at x 62
            // and row 1 at y 56.
            addSlot(new SlotItemHandler(routes, i, ROUTE_COL_X[col], ROUTE_Y + (i / 4) * ROUTE_ROW) {
                @Override
                public boolean isActive() {
                    return showRoutes;
                }

                @Override
                public boolean mayPlace(ItemStack stack) {
                    return PathRule.fits(col, stack);
                }
            });
        }

        // Main inventory indices 9..35 come first and the hotbar 0..8 comes last, so menu slots
        // 89..97 are the hotbar.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inv, col + row * 9 + 9, INV_X + col * 18, INV_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inv, col, INV_X + col * 18, HOTBAR_Y));
        }
    }

    /** Shared policy for every encoder slot - keeps the individual overrides one-liners. */
    private class EncoderSlot extends Slot {
        private final boolean card;

        EncoderSlot(Container container, int slot, int x, int y, boolean card) {
            super(container, slot, x, y);
            this.card = card;
        }

        @Override
        public boolean isActive() {
            return showEncoder;
        }

        @Override
        public boolean mayPickup(Player player) {
            // Only card slots hold real items; ghost slots cannot be picked up.
            return card;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Ghost slots refuse every placement; only clicked writes into them.
            return card && RecipeCardItem.isCard(stack);
        }

        @Override
        public int getMaxStackSize() {
            return card ? 1 : 64;
        }
    }

    private Player player() {
        return player;
    }

    /** Client-side constructor used by the menu type registration. */
    public static WorkConsoleMenu client(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // The container sizes here (1, 18, 27, 16 and 5 data values) must match the server-side
        // containers, or slot and data indices drift apart.
        return new WorkConsoleMenu(id, inv, buf.readBlockPos(), new ItemStackHandler(1),
                new SimpleContainer(WorkConsoleBlockEntity.ENCODER_SLOTS),
                new SimpleContainer(WorkConsoleBlockEntity.OUTBOX_SLOTS),
                new ItemStackHandler(16), new SimpleContainerData(5));
    }

    public int mode() {
        return mode.get(0);
    }

    public boolean processing() {
        return mode() == WorkConsoleBlockEntity.MODE_PROCESSING;
    }

    public int stepKind() {
        return mode.get(1);
    }

    public int variantMask() {
        return mode.get(4);
    }

    public boolean variant(int bit) {
        // This reads one bit of the mask. For example, a mask of 0b101 has bits 0 and 2 set.
        return (variantMask() >> bit & 1) != 0;
    }

    public int faces() {
        return mode.get(3);
    }

    public int stepOption() {
        return mode.get(2);
    }

    /**
     * The result slot counts as a ghost here, but clicked lets it take samples only outside mode
     * 0.
     */
    public boolean isGhost(int slot) {
        // Grid and result, the extra samples, the procedure item and the fuel sample.
        return (slot >= SLOT_GRID && slot <= SLOT_RESULT)
                || (slot >= SLOT_EXTRA && slot < SLOT_LOC_A)
                || slot == SLOT_PITEM
                || slot == SLOT_FUEL;
    }

    /** Container index of an encoder slot. */
    private static int encoderIndex(int slot) {
        // Encoder indices are the menu index minus one. For example, the fuel sample slot 18 maps
        // to encoder index 17.
        return slot - SLOT_GRID;
    }

    public BlockPos pos() {
        return pos;
    }

    /** Which panels of the menu are currently shown, and so which slots are active. */
    public void setVisibility(boolean encoder, boolean outbox, boolean routes) {
        this.showEncoder = encoder;
        this.showOutbox = outbox;
        this.showRoutes = routes;
    }

    /** Whether the console should push the given view - only when it differs from the last one, so a steady machine sends nothing. */
    boolean shouldSend(CompoundTag view) {
        // The first call always sends, because lastSentView starts as null.
        if (view.equals(this.lastSentView)) return false;
        this.lastSentView = view;
        return true;
    }

    /** The console pushed a fresh view; bumping the version marks it as new. */
    void receive(CompoundTag view) {
        this.view = view;
        // The client can compare versions to spot a new view even if the tag is equal to the old
        // one.
        this.viewVersion++;
    }

    public @Nullable CompoundTag view() {
        return view;
    }

    public int viewVersion() {
        return viewVersion;
    }

    @Override
    public void clicked(int slotId, int button, ContainerInput clickType, Player player) {
        // Ghost slots get a copy of the carried item instead of a real pickup/place.
        boolean encoderGrid = slotId >= SLOT_GRID && slotId < SLOT_RESULT;
        // Only the grid and the ghost slots skip the normal pickup and place handling.
        if (!encoderGrid && !isGhost(slotId)) {
            super.clicked(slotId, button, clickType, player);
            return;
        }
        // Outside the grid, ghost slots only take samples outside the default mode.
        boolean processing = mode() != WorkConsoleBlockEntity.MODE_CRAFTING;
        if (!encoderGrid && !processing) return;
        // Other click types, such as swaps, throws and drags, are ignored on ghost slots, so no
        // real item ever moves through them.
        if (clickType == ContainerInput.PICKUP || clickType == ContainerInput.QUICK_MOVE) {
            ItemStack carried = getCarried();
            // A left click outside the default mode keeps the whole carried count; otherwise a single item.
            int grant = processing && button == 0 ? carried.getCount() : 1;
            // The fuel sample slot is never turned into a fluid sample.
            ItemStack liquid = processing && slotId != SLOT_FUEL ? FluidSamples.fromContainer(carried) : ItemStack.EMPTY;
            // A fluid sample taken from the carried container replaces the item itself.
            encoder.setItem(encoderIndex(slotId),
                    carried.isEmpty() ? ItemStack.EMPTY : FluidSamples.liquid(liquid) ? liquid : carried.copyWithCount(grant));
            // The result is recomputed only on the server, where the block entity holds the
            // encoder.
            if (!player.level().isClientSide() && player.level().getBlockEntity(pos) instanceof WorkConsoleBlockEntity be) {
                be.updateResult();
            }
            broadcastChanges();
        }
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Nothing runs unless the block entity is still there and the player may operate it;
        // returning false rejects the button.
        if (!(player.level().getBlockEntity(pos) instanceof WorkConsoleBlockEntity be) || !be.mayOperate(player)) return false;
        if (id == BUTTON_ENCODE) {
            // Tell the player when a procedure's locations have to be recorded again.
            if (!be.encode() && be.mode() == WorkConsoleBlockEntity.MODE_PROCEDURE && !be.procedureLocationsValid()) {
                player.sendOverlayMessage(Component.translatable("tooltip.singulo.procedure_card.record_again"));
            }
        } else if (id == BUTTON_CLEAR) {
            be.clearGrid();
        } else if (id == BUTTON_CLEAR_CARD) {
            be.clearCard();
        } else if (id == BUTTON_MODE) {
            be.cycleMode();
        } else if (id == BUTTON_KIND || id == BUTTON_KIND_BACK) {
            be.cycleStepKind(id == BUTTON_KIND_BACK);
        } else if (id == BUTTON_VARIANTS) {
            be.toggleVariants();
        } else if (id >= BUTTON_VARIANT_SLOT && id < BUTTON_VARIANT_SLOT + WorkConsoleBlockEntity.GRID) {
            be.toggleVariantSlot(id - BUTTON_VARIANT_SLOT);
        } else if (id == BUTTON_FUEL_FILL) {
            be.toggleFuelFill();
        } else if (id >= BUTTON_FACE && id < BUTTON_FACE + 3) {
            be.cycleFace(id - BUTTON_FACE, false);
        } else if (id >= BUTTON_FACE_BACK && id < BUTTON_FACE_BACK + 3) {
            be.cycleFace(id - BUTTON_FACE_BACK, true);
        } else if (id >= BUTTON_OPTION && id < BUTTON_OPTION + 4) {
            // Index order is {+1, -1, +10, -10}. For example, id 22 adjusts the option by +10.
            be.adjustStepOption(new int[] {1, -1, 10, -10}[id - BUTTON_OPTION]);
        } else if (id == BUTTON_ADD) {
            // Tell the player why the step was refused.
            var refusal = be.addStep();
            if (refusal != null) player.sendOverlayMessage(refusal);
            // Push the changed view to the player.
            if (player instanceof ServerPlayer sp) be.sendView(sp, containerId, null);
        } else if (id >= BUTTON_REMOVE_STEP && id < BUTTON_REMOVE_STEP + RecipeData.MAX_STEPS) {
            be.removeStep(id - BUTTON_REMOVE_STEP);
            // Same as add: push the changed view to the player.
            if (player instanceof ServerPlayer sp) be.sendView(sp, containerId, null);
        } else if (id >= BUTTON_ADJUST) {
            // Per-sample quantity: button id = BUTTON_ADJUST + slot * 4 + index of {+1, -1, +10, -10}.
            int slot = (id - BUTTON_ADJUST) / 4;
            // For example, id 153 gives slot 13, the first extra sample, with command 1, which
            // means -1.
            int command = (id - BUTTON_ADJUST) % 4;
            // Ids that land on a slot that is not a ghost are rejected.
            if (!isGhost(slot)) return false;
            be.adjustGhost(encoderIndex(slot), new int[] {1, -1, 10, -10}[command]);
        } else {
            return false;
        }
        return true;
    }

    public void setGrid(Player player, List<ItemStack> grid) {
        if (player.level().getBlockEntity(pos) instanceof WorkConsoleBlockEntity be) {
            be.setGrid(grid);
            broadcastChanges();
        }
    }

    public void setProcess(Player player, List<ItemStack> in, List<ItemStack> out) {
        if (player.level().getBlockEntity(pos) instanceof WorkConsoleBlockEntity be) {
            be.setProcess(in, out);
            broadcastChanges();
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack out = slot.getItem();
        ItemStack result = out.copy();
        // Real item slots, including outbox and routes, send their stack to the player inventory.
        // Filling starts from the end, so the hotbar fills first.
        if (index == SLOT_PERMIT || index == SLOT_CARD || index == SLOT_STOCK || index == SLOT_LOC_A || index == SLOT_LOC_B
                || (index >= SLOT_OUTBOX && index < OWN)) {
            // Returning empty when nothing moved ends the shift-click repeat.
            if (!moveItemStackTo(out, OWN, slots.size(), true)) return ItemStack.EMPTY;
        } else if (index < OWN) {
            // Ghost slots hold no real items to move.
            return ItemStack.EMPTY;
        } else {
            if (RecipeCardItem.isCard(out)) {
                boolean blank = RecipeData.read(out, player.level().registryAccess()) == null;
                // Blank cards go to the stock and recorded cards to the single card slot.
                if (!moveItemStackTo(out, blank ? SLOT_STOCK : SLOT_CARD, blank ? SLOT_STOCK + 1 : SLOT_CARD + 1, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (showRoutes && (WorkLocationCardItem.isCard(out) || AreaCardItem.isCard(out))) {
                // The open route page takes the card; the column rules decide where it fits.
                if (!moveItemStackTo(out, SLOT_ROUTE, OWN, false)) return ItemStack.EMPTY;
            } else if (WorkLocationCardItem.isCard(out) && mode() == WorkConsoleBlockEntity.MODE_PROCEDURE) {
                // Outside the route page, location cards go to the procedure location slots only
                // in mode 2.
                if (!moveItemStackTo(out, SLOT_LOC_A, SLOT_LOC_B + 1, false)) return ItemStack.EMPTY;
            } else if (!moveItemStackTo(out, SLOT_PERMIT, SLOT_PERMIT + 1, false)) {
                return ItemStack.EMPTY;
            }
        }
        // A drained stack clears the slot through setByPlayer; a partial move only marks the slot
        // changed.
        if (out.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return result;
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu closes once the player is out of reach, the console is gone, or the player may
        // no longer operate it.
        return Blueprints.withinMenuReach(player, pos)
                && player.level().getBlockEntity(pos) instanceof WorkConsoleBlockEntity be && be.mayOperate(player);
    }
}
