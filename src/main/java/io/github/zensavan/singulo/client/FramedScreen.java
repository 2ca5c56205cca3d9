package io.github.zensavan.singulo.client;

import io.github.zensavan.singulo.machine.GuiFrame;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Container screen that draws its own {@link Panel} frame: header with title, optional status chip
 * and power button, up to four side tabs, the player inventory, stat rows and popups.
 */
public abstract class FramedScreen<M extends AbstractContainerMenu> extends AbstractContainerScreen<M> {

    /** The skin used to draw this screen. */
    protected GuiSkin skin = GuiSkin.STANDARD;

    FramedScreen(M menu, Inventory inventory, Component title, int imageWidth, int imageHeight) {
        super(menu, inventory, title, imageWidth, imageHeight);
        this.titleLabelX = 8;
        this.titleLabelY = 6;
        this.inventoryLabelX = GuiFrame.inventoryX(imageWidth);
        this.inventoryLabelY = GuiFrame.inventoryLabelY(imageHeight);
    }

    /** Whether to draw the inventory groove, label and the player's 3x9 + hotbar slots. */
    protected boolean hasInventory() {
        return true;
    }

    /** Whether the side tab {@code dir} (0-3) is shown. */
    protected boolean railUsed(int dir) {
        return false;
    }

    /** Whether the side tab {@code dir} is drawn as connected. */
    protected boolean railConnected(int dir) {
        return false;
    }

    /** Draw the tab's content at {@code px,py}. */
    protected void drawRail(GuiGraphicsExtractor g, int dir, int px, int py, boolean hovered) {
    }

    /** Handle a tab click; true if consumed. */
    protected boolean clickRail(int dir, int button) {
        return false;
    }

    /** The item for a registry id, or empty for a negative id. */
    protected static ItemStack loadedCatalyst(int itemId) {
        return itemId < 0 ? ItemStack.EMPTY : new ItemStack(BuiltInRegistries.ITEM.byId(itemId));
    }

    /**
     * The loaded catalyst readout: a 16x2 progress box ({@code progress} 0-1000) below the item
     * position; when {@code hovered} is set the item itself is drawn dimmed.
     */
    protected void drawLoadedCatalyst(GuiGraphicsExtractor g, int ix, int iy, int itemId, int progress, boolean hovered) {
        ItemStack stack = loadedCatalyst(itemId);
        Panel.well(g, skin, ix, iy + 19, 16, 2);
        // With nothing loaded, only the empty well is drawn.
        if (stack.isEmpty()) {
            return;
        }
        // Progress is clamped to 0-1000 and scaled to 16 px, so the bar can't overrun its box. For
        // example, 500 gives 8 px and 31 gives round(0.496) = 0.
        int filled = Math.round(16f * Math.min(1000, Math.max(0, progress)) / 1000f);
        if (filled > 0) {
            g.fill(ix, iy + 19, ix + filled, iy + 21, 0xFFF0B450);
            Panel.glass(g, ix, iy + 19, filled, 2);
        }
        if (hovered) {
            g.pose().pushMatrix();
            g.item(stack, ix, iy);
            // The overlay goes in the next stratum so it lands on top of the item drawn just
            // before.
            g.nextStratum();
            // Keeps the skin fill's RGB and replaces its alpha with 0x80, so the item shows
            // through half-dimmed in the skin's colour.
            g.fill(ix, iy, ix + 16, iy + 16, 0x80000000 | (skin.fill() & 0x00FFFFFF));
            g.pose().popMatrix();
        }
    }

    /**
     * Tooltip lines for the loaded-item readout, or {@code null} when nothing is loaded.
     * {@code progress} is 0-1000; {@code stocked} adds the eject hint line.
     */
    protected @Nullable List<Component> loadedCatalystLines(int itemId, int progress, boolean stocked) {
        ItemStack stack = loadedCatalyst(itemId);
        if (stack.isEmpty()) {
            return null;
        }
        List<Component> lines = new ArrayList<>();
        // Converts 0-1000 to a rounded percentage; 455 becomes 46.
        lines.add(Component.translatable("gui.singulo.catalyst.loaded", stack.getHoverName(), Math.round(progress / 10f)));
        lines.add(Component.translatable("gui.singulo.catalyst.loaded_hint")
            .withStyle(s -> s.withColor(0xFF8AA49E)));
        if (stocked) {
            lines.add(Component.translatable("gui.singulo.catalyst.eject_hint")
                .withStyle(s -> s.withColor(0xFF8AA49E)));
        }
        return lines;
    }

    /** Tooltip for a side tab, or {@code null} for none. */
    protected @Nullable Component railTooltip(int dir) {
        return null;
    }

    /** On/off state, or {@code null} when the screen has no power button. */
    protected @Nullable Boolean powered() {
        return null;
    }

    /** Called when the power button is clicked. */
    protected void togglePower() {
    }

    protected List<Component> powerTooltip() {
        // Comparing against TRUE makes a null state read as off instead of throwing on unboxing.
        return List.of(Component.translatable(Boolean.TRUE.equals(powered())
            ? "gui.singulo.power.on" : "gui.singulo.power.off"));
    }

    /** Pixels reserved at the right-hand end of the header. */
    protected int headerReserved() {
        return 0;
    }

    /** The status chip drawn in the header, or {@code null}. */
    protected Panel.@Nullable Status status() {
        return null;
    }

    protected Component statusText() {
        return Component.empty();
    }

    protected int statusColor() {
        return 0xFFA3AEB8;
    }

    protected List<Component> statusTooltip() {
        return List.of();
    }

    // ------------------------------------------------------------------
    // Popups
    // ------------------------------------------------------------------

    /** The popups of this screen. Empty by default. */
    protected List<Popup> popups() {
        return List.of();
    }

    /** Whether any popup contains {@code (mx,my)} in screen coordinates. */
    protected boolean overPopup(double mx, double my) {
        for (Popup p : popups()) {
            if (p.contains(mx, my)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a popup covers the point; coordinates are relative to the GUI. */
    public boolean popupBlocksGuiInput(double relativeX, double relativeY) {
        // Adds the GUI origin because popups test screen coordinates.
        return overPopup(leftPos + relativeX, topPos + relativeY);
    }

    @Override
    protected boolean isHovering(int x, int y, int w, int h, double mx, double my) {
        // Nothing under a popup counts as hovered.
        return !overPopup(mx, my) && super.isHovering(x, y, w, h, mx, my);
    }

    /** Horizontal inset of the frame within {@link #imageWidth}. */
    protected int frameInset() {
        return 0;
    }

    protected int frameX() {
        return leftPos + frameInset();
    }

    protected int frameWidth() {
        return imageWidth - 2 * frameInset();
    }

    /** Screen rects drawn outside the frame; clicks on them don't count as clicks outside. */
    protected List<int[]> outsideAreas() {
        return List.of();
    }

    /** Right edge of the header status area. */
    protected int headerRight() {
        int pw = frameWidth();
        // With a power button, the header stops 4 px left of it; otherwise it stops 6 px short of
        // the frame's right edge.
        int end = powered() != null ? GuiFrame.powerX(pw) - 4 : pw - 6;
        // The frame inset is added back, so the result is relative to leftPos, not to the frame.
        return frameInset() + end - headerReserved();
    }

    /** Left edge of the status chip, or headerRight if none. */
    private int statusLeft() {
        // The status chip takes the 19 px just left of headerRight.
        return status() == null ? headerRight() : headerRight() - 19;
    }

    /** Title label width, bounded by the status chip. */
    protected int titleWidth() {
        // Leaves a 4 px gap between the title and the chip, or headerRight when there is no chip.
        return statusLeft() - 4 - titleLabelX;
    }

    private int[] railRect(int dir) {
        // Every tab shares the same x; only y depends on dir. The rect is 23x22 in screen
        // coordinates.
        return new int[] {
            frameX() + GuiFrame.railX(frameWidth()), topPos + GuiFrame.railY(dir),
            23, 22
        };
    }

    private int[] powerRect() {
        // The power button is an 11x11 square, 4 px below the top of the GUI.
        return new int[] { frameX() + GuiFrame.powerX(frameWidth()), topPos + 4, 11, 11 };
    }

    /** Paints the side tabs, frame body, header, inventory slots and power button. */
    protected void drawFrame(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int fx = frameX(), fy = topPos, fw = frameWidth();
        // Unconnected tabs go behind the body, connected ones in front of it.
        for (int dir = 0; dir < 4; dir++) {
            if (railUsed(dir) && !railConnected(dir)) {
                drawRailTab(g, dir, mouseX, mouseY);
            }
        }
        Panel.frame(g, skin, fx, fy, fw, imageHeight);
        Panel.header(g, skin, fx, fy, fw);
        for (int dir = 0; dir < 4; dir++) {
            if (railUsed(dir) && railConnected(dir)) {
                drawRailTab(g, dir, mouseX, mouseY);
            }
        }
        if (hasInventory()) {
            Panel.groove(g, skin, fx + 7, topPos + GuiFrame.grooveY(imageHeight), fw - 14);
            int ix = fx + GuiFrame.inventoryX(fw), iy = topPos + GuiFrame.inventoryY(imageHeight);
            // Slot s goes to column s % 9 and row s / 9 on an 18 px pitch, so s = 10 lands at
            // column 1, row 1.
            for (int s = 0; s < 9 * 3; s++) {
                Panel.slot(g, skin, ix + (s % 9) * 18, iy + (s / 9) * 18);
            }
            for (int s = 0; s < 9; s++) {
                Panel.slot(g, skin, ix + s * 18, topPos + GuiFrame.hotbarY(imageHeight));
            }
        }
        Boolean on = powered();
        if (on != null) {
            int[] r = powerRect();
            Panel.power(g, skin, r[0], r[1], r[2], on, Panel.inside(mouseX, mouseY, r[0], r[1], r[2], r[3]));
        }
    }

    /** A side tab and its content. */
    private void drawRailTab(GuiGraphicsExtractor g, int dir, int mouseX, int mouseY) {
        int[] r = railRect(dir);
        boolean hovered = Panel.inside(mouseX, mouseY, r[0], r[1], r[2], r[3]);
        boolean connected = railConnected(dir);
        // Only unconnected tabs get the hover highlight.
        Panel.railTab(g, skin, r[0], r[1], connected, hovered && !connected, topPos, imageHeight);
        // Content sits 1 px further right on a connected tab than on an unconnected one.
        drawRail(g, dir, r[0] + (connected ? 3 : 2), r[1] + 3, hovered);
    }

    /** Title, status chip and inventory label. */
    protected void drawLabels(GuiGraphicsExtractor g) {
        // The title is fitted to the width left of the status chip.
        AndroidStationScreen.fit(g, font, title, titleLabelX, titleLabelY, titleWidth(), skin.text());
        Panel.Status st = status();
        if (st != null) {
            Panel.chip(g, skin, headerRight(), 4, st, statusColor());
        }
        if (hasInventory()) {
            g.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, skin.text(), false);
        }
    }

    // ------------------------------------------------------------------
    // Info stats: hover regions with tooltips.
    // ------------------------------------------------------------------

    private record Stat(int x, int y, int w, int h, List<Component> tooltip) {
    }

    private final List<Stat> stats = new ArrayList<>();
    /** Row pitch shared by all stat panels. */
    protected static final int STAT_PITCH = 11;

    /** Top of the content box below the header. */
    protected int contentTop() {
        return 18;
    }

    /** Bottom of the content box: the inventory groove, or the bottom of the frame. */
    protected int contentEnd() {
        return hasInventory() ? GuiFrame.grooveY(imageHeight) : imageHeight - 2;
    }

    /** Vertical start that centers a block of {@code height} inside the content box. */
    protected int centeredY(int height) {
        // The +1 puts an odd leftover pixel above the block. With top 18, end 80 and height 31,
        // the result is 18 + 32 / 2 = 34.
        return contentTop() + (contentEnd() - contentTop() - height + 1) / 2;
    }

    /** First row of a centered panel of {@code rows} {@link #STAT_PITCH} rows. */
    protected int statsTop(int rows) {
        // The trailing 3 px of the last row's pitch are not counted, so 4 rows centre a 41 px
        // block.
        return centeredY(rows * STAT_PITCH - 3);
    }

    /** Removes all registered hover regions. */
    protected void clearStats() {
        // Every stat, statBar and area call appends, so without clearing the list grows on each
        // draw and stale regions stay hoverable.
        stats.clear();
    }

    /** Icon + text at GUI-relative (x, y), registering its hover region. */
    protected void stat(GuiGraphicsExtractor g, int x, int y, Panel.Icon icon, int iconColor,
                        String text, int color, List<Component> tooltip) {
        Panel.icon(g, leftPos + x, topPos + y, icon, iconColor);
        g.text(font, text, leftPos + x + 10, topPos + y, color, false);
        // The region starts 1 px above the text, is 10 px high, and spans the 10 px icon plus the
        // text width.
        stats.add(new Stat(leftPos + x, topPos + y - 1, 10 + font.width(text), 10, tooltip));
    }

    /** Icon + progress bar at GUI-relative (x, y), registering its hover region. */
    protected void statBar(GuiGraphicsExtractor g, int x, int y, Panel.Icon icon, int iconColor,
                           int barWidth, double fraction, int fillColor, List<Component> tooltip) {
        Panel.icon(g, leftPos + x, topPos + y, icon, iconColor);
        int bx = leftPos + x + 11, by = topPos + y + 1;
        Panel.well(g, skin, bx, by, barWidth, 5);
        // The fraction is clamped to 0-1 before scaling; a 40 px bar at 0.33 fills 13 px.
        int filled = (int) Math.round(barWidth * Math.max(0.0, Math.min(1.0, fraction)));
        if (filled > 0) {
            g.fill(bx, by, bx + filled, by + 5, fillColor);
            Panel.glass(g, bx, by, filled, 5);
        }
        // The region covers the icon, the 11 px offset to the bar, and the bar itself.
        stats.add(new Stat(leftPos + x, topPos + y - 1, 12 + barWidth, 10, tooltip));
    }

    /** Pure hover hotspot (no drawing). */
    protected void area(int x, int y, int w, int h, List<Component> tooltip) {
        // Unlike stat and statBar, the given y is used as-is, with no 1 px lift.
        stats.add(new Stat(leftPos + x, topPos + y, w, h, tooltip));
    }

    /** Draw the tooltip of the first stat under the cursor. */
    protected boolean renderStatTooltips(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        for (Stat s : stats) {
            // Regions with an empty tooltip are skipped, so an overlapping region further on can
            // still show. The first match in insertion order wins.
            if (!s.tooltip().isEmpty()
                && Panel.inside(mouseX, mouseY, s.x(), s.y(), s.w(), s.h())) {
                Panel.tooltip(g, font, s.tooltip(), 200, mouseX, mouseY);
                return true;
            }
        }
        return false;
    }

    /** A slot that shows {@code stack} dimmed while the real slot is empty. */
    protected void ghostSlot(GuiGraphicsExtractor g, int sx, int sy, Slot s, ItemStack stack) {
        Panel.slot(g, skin, sx, sy);
        if (!s.hasItem() && !stack.isEmpty()) {
            // Draw the item, then dim it with an overlay in the next stratum.
            g.pose().pushMatrix();
            g.item(stack, sx, sy);
            g.nextStratum();
            g.fill(sx, sy, sx + 16, sy + 16, 0xA0000000 | (skin.fill() & 0x00FFFFFF));
            g.pose().popMatrix();
        }
    }

    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        drawLabels(g);
    }

    /** Header hovers (clipped title, status chip, power, side tabs). */
    protected boolean renderFrameTooltips(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int lx = leftPos, ty = topPos;
        // Clipped title: the full name on hover.
        if (Panel.inside(mouseX, mouseY, lx + titleLabelX, ty + titleLabelY - 1, titleWidth(), 10)
                && font.width(title) > titleWidth()) {
            Panel.tooltip(g, font, List.of(title), 200, mouseX, mouseY);
            return true;
        }
        // The hover rect runs from the chip's left edge to headerRight and is 11 px high, matching
        // the chip at y 4.
        if (status() != null && Panel.inside(mouseX, mouseY, lx + statusLeft(), ty + 4, headerRight() - statusLeft(), 11)) {
            List<Component> tt = new ArrayList<>();
            tt.add(statusText().copy().withStyle(s -> s.withColor(statusColor())));
            tt.addAll(statusTooltip());
            Panel.tooltip(g, font, tt, 200, mouseX, mouseY);
            return true;
        }
        int[] pw = powerRect();
        if (powered() != null && Panel.inside(mouseX, mouseY, pw[0], pw[1], pw[2], pw[3])) {
            Panel.tooltip(g, font, powerTooltip(), 200, mouseX, mouseY);
            return true;
        }
        for (int dir = 0; dir < 4; dir++) {
            int[] r = railRect(dir);
            if (railUsed(dir) && Panel.inside(mouseX, mouseY, r[0], r[1], r[2], r[3])) {
                Component tip = railTooltip(dir);
                // A tab with no tooltip doesn't stop the search; later tabs are still tested.
                if (tip != null) {
                    g.setTooltipForNextFrame(font, tip, mouseX, mouseY);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // Frame clicks are tested first; a consumed click never reaches the container's slot
        // handling.
        return clickFrame(click.x(), click.y(), click.button()) || super.mouseClicked(click, doubled);
    }

    /** Power + side tab clicks. */
    protected boolean clickFrame(double mouseX, double mouseY, int button) {
        int[] pw = powerRect();
        if (powered() != null && Panel.inside(mouseX, mouseY, pw[0], pw[1], pw[2], pw[3])) {
            togglePower();
            return true;
        }
        for (int dir = 0; dir < 4; dir++) {
            int[] r = railRect(dir);
            // If clickRail returns false, later tabs are tried and then the default handling runs.
            if (railUsed(dir) && Panel.inside(mouseX, mouseY, r[0], r[1], r[2], r[3]) && clickRail(dir, button)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the point is on a shown side tab. */
    private boolean onRail(double mouseX, double mouseY) {
        for (int dir = 0; dir < 4; dir++) {
            int[] r = railRect(dir);
            if (railUsed(dir) && Panel.inside(mouseX, mouseY, r[0], r[1], r[2], r[3])) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean hasClickedOutside(double mouseX, double mouseY, int left, int top) {
        // Points on a shown tab or an open popup count as inside the GUI even though they lie
        // outside the image rect.
        if (!super.hasClickedOutside(mouseX, mouseY, left, top) || onRail(mouseX, mouseY) || overPopup(mouseX, mouseY)) {
            return false;
        }
        // Clicks on outside-painted rects belong to the screen.
        for (int[] a : outsideAreas()) {
            // Each area is {x, y, w, h} in screen coordinates.
            if (Panel.inside(mouseX, mouseY, a[0], a[1], a[2], a[3])) {
                return false;
            }
        }
        return true;
    }

    /** Screen rects drawn outside the frame: side tabs, open popups and outside areas. */
    public List<Rect2i> extraAreas() {
        List<Rect2i> areas = new ArrayList<>();
        for (int dir = 0; dir < 4; dir++) {
            if (railUsed(dir)) {
                int[] r = railRect(dir);
                // Tab rects are enlarged by 2 px in width and height; popup rects below only by 1.
                areas.add(new Rect2i(r[0], r[1], r[2] + 2, r[3] + 2));
            }
        }
        for (Popup p : popups()) {
            // Closed popups add no area.
            if (p.open) {
                areas.add(new Rect2i(p.x, p.y, p.w + 1, p.h + 1));
            }
        }
        for (int[] r : outsideAreas()) {
            areas.add(new Rect2i(r[0], r[1], r[2] + 2, r[3] + 2));
        }
        return areas;
    }
}
