package io.github.zensavan.singulo.machine;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Per-face item rules of a machine, kept relative to its FACING so that turning the block turns
 * its configuration with it.
 *
 * <p>Each face has a mode (0 closed, 1 input, 2 output, 3 input and output) and an eject flag;
 * a master switch arms auto-eject as a whole. The packed form, 3 bits a face (mode | 4 for
 * eject) in face order plus bit 18 for the master switch, is what menus sync and blocks save.
 */
public final class SideConfig {
    /** Bits a face takes in the packed form. */
    private static final int BITS = 3;
    /** The master eject switch in the packed form. */
    private static final int MASTER = 1 << (BITS * 6);

    /** Faces relative to the block's front; the ordinal is the index sent over the wire. */
    public enum Face {
        FRONT, BACK, LEFT, RIGHT, TOP, BOTTOM
    }

    private final int[] modes = new int[6];
    private final boolean[] ejects = new boolean[6];
    private boolean ejectEnabled;

    /** Every face open both ways, no face ejecting and the master switch off. */
    public SideConfig() {
        java.util.Arrays.fill(modes, 3);
    }

    /** Sets one face's mode (0..3) and eject flag. */
    public void set(Face face, int mode, boolean eject) {
        modes[face.ordinal()] = mode & 3;
        ejects[face.ordinal()] = eject;
    }

    public int mode(Face face) {
        return modes[face.ordinal()];
    }

    public boolean eject(Face face) {
        return ejects[face.ordinal()];
    }

    /** Modes 1 and 3 let items in. */
    public boolean canInsert(Face face) {
        return (mode(face) & 1) != 0;
    }

    /** Modes 2 and 3 let items out. */
    public boolean canExtract(Face face) {
        return (mode(face) & 2) != 0;
    }

    public boolean ejectEnabled() {
        return ejectEnabled;
    }

    public void setEjectEnabled(boolean on) {
        ejectEnabled = on;
    }

    /** The whole configuration as one int, for saving and menu sync. */
    public int packed() {
        int packed = ejectEnabled ? MASTER : 0;
        for (Face face : Face.values()) {
            packed |= (modes[face.ordinal()] | (ejects[face.ordinal()] ? 4 : 0)) << (BITS * face.ordinal());
        }
        return packed;
    }

    public void setPacked(int packed) {
        for (Face face : Face.values()) {
            set(face, mode(packed, face), eject(packed, face));
        }
        ejectEnabled = ejectEnabled(packed);
    }

    /** A face's mode read from the packed form, as a screen sees it. */
    public static int mode(int packed, Face face) {
        return (packed >> (BITS * face.ordinal())) & 3;
    }

    public static boolean eject(int packed, Face face) {
        return ((packed >> (BITS * face.ordinal())) & 4) != 0;
    }

    public static boolean ejectEnabled(int packed) {
        return (packed & MASTER) != 0;
    }

    /** The face a world side is on for a block facing {@code facing} (horizontal). */
    public static Face faceOf(Direction facing, Direction side) {
        if (side == Direction.UP) {
            return Face.TOP;
        }
        if (side == Direction.DOWN) {
            return Face.BOTTOM;
        }
        if (side == facing) {
            return Face.FRONT;
        }
        if (side == facing.getOpposite()) {
            return Face.BACK;
        }
        return side == facing.getCounterClockWise() ? Face.LEFT : Face.RIGHT;
    }

    /** The world side a face is on: the inverse of {@link #faceOf}. */
    public static Direction directionOf(Direction facing, Face face) {
        return switch (face) {
            case FRONT -> facing;
            case BACK -> facing.getOpposite();
            case LEFT -> facing.getCounterClockWise();
            case RIGHT -> facing.getClockWise();
            case TOP -> Direction.UP;
            case BOTTOM -> Direction.DOWN;
        };
    }

    /**
     * Pushes as much of one slot as the target takes, spread over its slots; whatever is refused
     * stays in the slot.
     */
    public static void pushOut(ItemStackHandler from, int slot, IItemHandler to) {
        ItemStack stack = from.getStackInSlot(slot);
        if (stack.isEmpty()) {
            return;
        }
        ItemStack rest = ItemHandlerHelper.insertItemStacked(to, stack.copy(), false);
        if (rest.getCount() != stack.getCount()) {
            from.setStackInSlot(slot, rest);
        }
    }

    /** A block whose sides a player may configure through {@code SideConfigPayload}. */
    public interface Holder {
        /** Whether this player may change the configuration. */
        boolean mayConfigure(Player player);

        /** Whether the block has the channel (0 = items; others are block-specific). */
        boolean validChannel(int channel);

        void setEjectEnabled(int channel, boolean on);

        void setSide(int channel, Face face, int mode, boolean eject);
    }
}
