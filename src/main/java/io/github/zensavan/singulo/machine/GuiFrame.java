package io.github.zensavan.singulo.machine;

/**
 * Geometry for all machine screens: frame widths, the player inventory block, the power slot
 * and the feature rail.
 */
public final class GuiFrame {
    /**
     * Height of the title strip at the top of the frame.
     */
    public static final int HEADER = 19;
    /**
     * Power slot inset from the frame edge, and its size.
     */
    public static final int POWER_Y = 4;
    public static final int POWER_SIZE = 11;
    /**
     * Feature rail layout: top offset, row pitch, tab size and width, and the row of each tab.
     */
    public static final int RAIL_TOP = 4;
    public static final int RAIL_PITCH = 24;
    public static final int RAIL_TAB = 22;
    public static final int RAIL_WIDTH = 24;
    public static final int RAIL_SETTINGS = 0;
    public static final int RAIL_UPGRADE = 1;
    public static final int RAIL_AUTOMATION = 2;
    public static final int RAIL_HELP = 3;
    public static final int RAIL_ROWS = 4;

    /**
     * Must stay in ascending order: width() returns the first entry that fits.
     */
    private static final int[] WIDTHS = {176, 212, 248};

    private GuiFrame() {
    }

    /**
     * Smallest frame width (176, 212 or 248) that fits {@code wantedWidth}, or the largest one.
     */
    public static int width(int wantedWidth) {
        for (int width : WIDTHS) {
            if (wantedWidth <= width) {
                return width;
            }
        }
        return WIDTHS[WIDTHS.length - 1];
    }

    /**
     * Horizontal offset of the player inventory block (both its 9-wide rows).
     */
    public static int inventoryX(int guiWidth) {
        // 162 is nine 18-pixel slots. The block is centred plus one pixel, so a 176-wide frame
        // gives (176 - 162) / 2 + 1 = 8.
        return (guiWidth - 162) / 2 + 1;
    }

    /**
     * Top of the three main-inventory rows, anchored to the bottom like vanilla.
     */
    public static int inventoryY(int guiHeight) {
        // A 166-high frame puts these rows at 84.
        return guiHeight - 82;
    }

    /**
     * Top of the hotbar row, anchored to the bottom like vanilla.
     */
    public static int hotbarY(int guiHeight) {
        return guiHeight - 24;
    }

    /**
     * The "Inventory" label, directly above the inventory block.
     */
    public static int inventoryLabelY(int guiHeight) {
        return guiHeight - 93;
    }

    /**
     * The engraved rule above the player inventory.
     */
    public static int grooveY(int guiHeight) {
        return guiHeight - 96;
    }

    /**
     * Lowest row a content widget (bar, button) may occupy without crossing the groove.
     */
    public static int contentBottom(int guiHeight) {
        // Two pixels above the groove, so a widget ending here does not touch it.
        return guiHeight - 98;
    }

    /**
     * Left edge of the power slot.
     */
    public static int powerX(int guiWidth) {
        // POWER_Y doubles as the right-hand inset, so a 176-wide frame gives 176 - 4 - 11 = 161.
        return guiWidth - POWER_Y - POWER_SIZE;
    }

    /** Rail x origin. */
    public static int railX(int guiX) {
        return guiX - 1;
    }

    /** Rail y origin for a rail row. */
    public static int railY(int row) {
        // Row 2 gives 4 + 2 * 24 = 52.
        return RAIL_TOP + row * RAIL_PITCH;
    }

    /** Item-slot left edge within a rail tab. */
    public static int railSlotX(int guiX) {
        // Centres an 18-pixel slot in the 24-wide tab, which is an inset of 3.
        return railX(guiX) + (RAIL_WIDTH - 18) / 2;
    }

    /** Item-slot top edge within a rail tab. */
    public static int railSlotY(int row) {
        return railY(row) + 3;
    }
}
