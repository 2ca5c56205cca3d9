/*
 * The client view of one android's container, split into four pages: status, gear, decor and
 * patrol log. The current page comes from the menu, and titlebar tabs change it. Each frame runs
 * extractBackground first, which draws the frame, tabs and page body and registers hover regions.
 * Then extractLabels draws the text, and extractRenderState picks at most one tooltip. Values
 * synced from the menu are read by index through menu.value(n), and the entity comes from
 * menu.android(). Actions go back as inventory button clicks with small numeric ids, so the two
 * sides must agree on those ids. The only client-side state is the name editor, the dismantle arm
 * time and the log scroll offset.
 */
package io.github.zensavan.singulo.client;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.android.AndroidMenu;
import io.github.zensavan.singulo.android.AndroidPatrol;
import io.github.zensavan.singulo.android.RuinAndroid;
import io.github.zensavan.singulo.android.work.Chemicals;
import io.github.zensavan.singulo.machine.GuiFrame;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Pixel positions here are relative to the frame's top-left, and leftPos/topPos are added when
 * drawing in screen space. The ids sent by button clicks are: 0 dismantle, 1 follow mode, 2 work
 * toggle, 3 sort, 4 stash, 5 collect, 6 store mode, 10/20 plus side to fill or clear a fluid tank,
 * and 30/40 plus side to fill or clear a chemical tank.
 */
public class AndroidScreen extends FramedScreen<AndroidMenu> {

    // ── Layout ──
    private static final int PORTRAIT_X = 8, PORTRAIT_Y = 22, PORTRAIT_W = 72, PORTRAIT_H = 94;
    private static final int RIGHT_X = 88; // text column left edge

    /**
     * Top-left of the 12x12 dismantle button on the status page; the click test and the drawing
     * both use it.
     */
    private static final int DISMANTLE_X = 172, DISMANTLE_Y = 100;

    // Follow-mode switch on the status page.
    private static final int MODE_X = RIGHT_X, MODE_Y = 60, MODE_W = 78, MODE_H = 14;

    // Page tabs, and the backpack frame on the gear page.
    private static final int TAB = 12, PACK_X_FRAME = 54, PACK_FRAME_W = 114, PACK_FRAME_H = 76;
    /**
     * A gauge is BAR_W wide, and its clear button of width CLEAR_W sits 1px to its right. Gauge
     * cells repeat every TANK_W + TANK_GAP = 59 px, so 55 px covers gauge, gap and clear button.
     */
    private static final int BAR_W = 44, CLEAR_W = 8, TANK_W = 55, TANK_GAP = 4;
    private static final int TANK_Y = 105, TANK_H = 8; // one tank band; with both kinds it is split in two
    /**
     * The four gear-page tool buttons are TOOL_S-square and share the column TOOL_X; each has its
     * own y (sort, stash, collect, store).
     */
    private static final int TOOL_X = 170, SORT_Y = 24, STASH_Y = 36, TOOL_S = 10;
    private static final int COLLECT_Y = 54, STORE_Y = 66;
    /**
     * The log box shows LOG_ROWS entries of LOG_ROW px each (4 × 19 = 76 px) plus a LOG_FOOTER
     * strip for the range counter.
     */
    private static final int LOG_X = RIGHT_X, LOG_Y = 24, LOG_W = 116, LOG_ROW = 19, LOG_ROWS = 4, LOG_FOOTER = 10;

    /** One tank band in the gear page. */
    private record TankRow(boolean chem, int y, int h) {}

    /** The gauge rows for the tanks this android has: fluid above, chemicals below. */
    private List<TankRow> tankRows() {
        // With no android entity the gear page draws no gauges and gives no gauge tooltips or
        // clicks.
        RuinAndroid android = this.menu.android();
        if (android == null) return List.of();
        // A negative fill value marks a tank kind the android lacks; zero still counts as a
        // present, empty tank.
        boolean fluid = android.tankFill(0) >= 0;
        boolean chems = android.chemFill(0) >= 0;
        // With both kinds the 8px band becomes two 6px rows, fluid at 102..108 and chemicals at
        // 110..116. Both are 2px clear of the single-band position.
        if (fluid && chems) return List.of(new TankRow(false, TANK_Y - 3, 6), new TankRow(true, TANK_Y + 5, 6));
        if (fluid) return List.of(new TankRow(false, TANK_Y, TANK_H));
        if (chems) return List.of(new TankRow(true, TANK_Y, TANK_H));
        return List.of();
    }

    /** x of tank {@code side} — tanks are a row of equal cells, side by side. */
    private int tankX(int side) {
        // For example, side 1 gives leftPos + 54 + 1 + 59 = leftPos + 114; side 0 starts one pixel
        // inside the backpack frame.
        return this.leftPos + PACK_X_FRAME + 1 + side * (TANK_W + TANK_GAP);
    }

    private ItemStack tankUpgrade() {
        // Slot 35 holds the tank upgrade; its stack is passed to the capacity functions that build
        // the tank tooltips.
        return this.menu.getSlot(35).getItem();
    }

    /**
     * Keeps the inline rename box; while it is editing, the title, tabs, reset button and click
     * handling all change.
     */
    private final NameEditor names = new NameEditor();
    /**
     * Time in Util.getMillis() when dismantle was first clicked. Zero, set on every tab switch,
     * leaves armed() false.
     */
    private long dismantleArmed;

    public AndroidScreen(AndroidMenu menu, Inventory inventory, Component title) {
        // Frame is 212 wide and 216 tall.
        super(menu, inventory, title, 212, 216);
        this.titleLabelX = 21;
        // Only the starting skin; extractBackground rebuilds it each frame so accent changes
        // appear live.
        this.skin = GuiSkin.android(accent());
    }

    private int accent() {
        RuinAndroid android = this.menu.android();
        // Fallback accent used while the menu has no android entity.
        return android == null ? 0x78E1FF : android.accent();
    }

    private Component name() {
        RuinAndroid android = this.menu.android();
        return android == null ? this.title : android.nickname();
    }

    private boolean named() {
        RuinAndroid android = this.menu.android();
        // Goes false while the name box is open. That hides the reset button and lets the tabs
        // slide back to the right edge during editing.
        return android != null && android.hasCustomName() && !this.names.editing();
    }

    /** Either follow mode: 2 escorts, 9 only follows. */
    private boolean following() {
        // Synced value 3 is the android's work mode; only modes 2 and 9 make the mode box
        // clickable.
        int mode = this.menu.value(3);
        return mode == 2
                || mode == 9;
    }

    /** Follow modes have their own labels; the others use the station's. */
    private Component modeName() {
        int mode = this.menu.value(3);
        if (following()) return Component.translatable(mode == 2
                ? "gui.singulo.android.follow.escort" : "gui.singulo.android.follow.only");
        // Any other mode borrows the station screen's label, keyed by the raw number, so each new
        // mode number needs a matching translation key.
        return Component.translatable("gui.singulo.android_station.mode." + mode);
    }

    private boolean statusPage() { return this.menu.page() == 0; }
    private boolean decorPage() { return this.menu.page() == 2; }
    private boolean gearPage() { return this.menu.page() == 1; }
    private boolean logPage() { return this.menu.page() == 3; }

    private java.util.List<AndroidPatrol.Entry> log() {
        RuinAndroid android = this.menu.android();
        // An empty list with no android keeps scrolling and log rendering free of null checks.
        return android == null ? java.util.List.of() : android.patrolLog();
    }

    private boolean armed() {
        // True for 3 seconds after the first dismantle click; with dismantleArmed at 0 the elapsed
        // time is huge, so it is false.
        return Util.getMillis() - this.dismantleArmed < 3_000;
    }

    // ── Widgets ───────────────────────────────────────────────────────────────

    /** An X in the accent color over a 16px cell, drawn as two diagonals of short dashes. */
    private void builtInCross(GuiGraphicsExtractor graphics, int x, int y) {
        // The push/pop pair leaves the pose stack as it was after the fills.
        graphics.pose().pushMatrix();
        int argb = skin.accent() | 0xFF000000;
        for (int i = 1; i < 15; i++) {
            // Falling diagonal, 2px dashes on each row; the right edge is clamped to the cell. At
            // i = 14 the dash spans x+14..x+16.
            graphics.fill(x + i, y + i, x + i + 2 > x + 16 ? x + 16 : x + i + 2, y + i + 1, argb);
            // Rising diagonal, mirrored; the left edge is clamped to x, so at i = 14 the dash
            // spans x..x+2.
            graphics.fill(x + 15 - i - 1 < x ? x : x + 15 - i - 1, y + i, x + 15 - i + 1, y + i + 1, argb);
        }
        graphics.pose().popMatrix();
    }

    /** One of this mod's items, resolved by its path. For {@code ghostSlot} icons. */
    private static ItemStack item(String path) {
        // Looks the path up in the item registry under this mod's namespace and wraps it in a
        // one-item stack for the ghost icon.
        return new ItemStack(BuiltInRegistries.ITEM.getValue(Singulo.id(path)));
    }

    // ── Reset ───────────────────────────────────────────────────────────────────

    /** The reset button — only while a nameplate exists, or there is nothing to reset. */
    private int[] resetRect() { return new int[] {this.leftPos + GuiFrame.powerX(imageWidth), this.topPos + 4, 11, 11}; }

    /** Four page tabs in the titlebar, in page order; they move left of the reset button while it shows. */
    private int[] tabRect(int page) {
        // Tabs are right-aligned to the reset button when it shows, otherwise to 4px from the
        // frame edge. Unnamed, page 0 sits at x 208 − 4·13 = 156 and page 3 at 195.
        int right = named() ? GuiFrame.powerX(imageWidth) - 2 : imageWidth - 4;
        return new int[] {this.leftPos + right - ((4 - page) * (TAB + 1)), this.topPos + 3, TAB, TAB};
    }

    @Override
    protected int headerReserved() {
        // The name stops where the tabs begin, with a 2px gap.
        return this.imageWidth - 6 - (tabRect(0)[0] - this.leftPos) + 2;
    }

    private boolean overName(double mx, double my) {
        // Hit box for the title: from the label's x across the title width, starting 2px above the
        // label and 11px tall.
        return Panel.inside(mx, my, this.leftPos + this.titleLabelX, this.topPos + this.titleLabelY - 2,
                titleWidth(), 11);
    }

    /**
     * Indexed by page number, in the same order as the tabs and pageIcon cases.
     */
    private static final String[] PAGE_KEYS = {
            "gui.singulo.android.page.status",
            "gui.singulo.android.page.gear",
            "gui.singulo.android.page.decor",
            "gui.singulo.android.page.log",
    };

    private void drawTabs(GuiGraphicsExtractor graphics, int mx, int my) {
        // Pixel icons, one per page, each labeled by its tooltip.
        for (int page = 0; page < 4; page++) {
            int[] rect = tabRect(page);
            boolean on = this.menu.page() == page;
            // A selected tab always draws pressed, whatever the hover state.
            boolean hover = Panel.inside(mx, my, rect[0], rect[1], rect[2], rect[3]);
            // The returned dy is the press offset; adding it to the icon's y makes the icon move
            // with the button face.
            int dy = Panel.button(graphics, skin, rect[0], rect[1], rect[2], rect[3],
                    on ? Panel.Press.ON : hover ? Panel.Press.HOVER : Panel.Press.NORMAL);
            pageIcon(graphics, rect[0], rect[1] + dy, page, on);
            // area takes frame-relative coordinates, hence the subtraction of leftPos/topPos from
            // the screen rect.
            area(rect[0] - this.leftPos, rect[1] - this.topPos, rect[2], rect[3],
                    List.of(Component.translatable(PAGE_KEYS[page])));
        }

        // The reset button only shows while a name is set.
        if (named()) {
            int[] rect = resetRect();
            boolean hover = Panel.inside(mx, my, rect[0], rect[1], rect[2], rect[3]);
            int dy = Panel.button(graphics, skin, rect[0], rect[1], rect[2], rect[3],
                    hover ? Panel.Press.HOVER : Panel.Press.NORMAL);
            // Drawn at the pressed offset so the reset glyph moves with its button.
            NameEditor.drawReset(graphics, rect[0], rect[1] + dy, false, 0, skin.text());
            area(rect[0] - this.leftPos, rect[1] - this.topPos, rect[2], rect[3],
                    List.of(Component.translatable("gui.singulo.android.rename.reset")));
        }
    }

    /** 12px-cell tab icons, one per page. */
    private void pageIcon(GuiGraphicsExtractor graphics, int x, int y, int page, boolean on) {
        // A selected tab draws its whole icon in the on-accent color; otherwise the parts marked
        // dim mix the accent 40% toward a dark gray.
        int fg = on ? skin.onAccent() : skin.text();
        int dim = on ? skin.onAccent() : GuiSkin.mix(skin.accent(), 0xFF3C4350, 0.40f);
        // Icons, by page: 0 is a full heart, 1 a backpack, 2 a pair of glasses, and any other page
        // a page with two text lines.
        switch (page) {
            case 0: heart(graphics, x + 2, y + 2, 1.0f);
                break;
            case 1:
                graphics.fill(x + 3, y + 3, x + 9, y + 10, fg);
                graphics.fill(x + 4, y + 2, x + 8, y + 3, fg);
                graphics.fill(x + 4, y + 4, x + 8, y + 6, on ? skin.accent() : GuiSkin.mix(skin.accent(), 0xFFFFFFFF, 0.30f));
                graphics.fill(x + 5, y + 7, x + 7, y + 8, on ? skin.accent() : 0xFFE9ECF1);
                break;
            case 2:
                graphics.fill(x + 2, y + 3, x + 5, y + 7, dim);
                graphics.fill(x + 7, y + 3, x + 10, y + 7, dim);
                graphics.fill(x + 5, y + 4, x + 7, y + 6, fg);
                graphics.fill(x + 4, y + 7, x + 5, y + 10, dim);
                graphics.fill(x + 7, y + 7, x + 8, y + 10, dim);
                break;
            default: graphics.fill(x + 3, y + 2, x + 9, y + 10, fg);
                graphics.fill(x + 4, y + 3, x + 9, y + 9, on ? skin.accent() : 0xFFE9ECF1);
                graphics.fill(x + 5, y + 4, x + 8, y + 5, dim);
                graphics.fill(x + 5, y + 6, x + 8, y + 7, dim);
                break;
        }
    }

    // ── Input ─────────────────────────────────────────────────────────────────

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        // One row per notch, clamped to the log.
        if (logPage()) {
            // Scrolling up (positive scrollY) moves the view one entry toward the start. The top
            // is clamped to 0..size−4, so a 10-entry log scrolls between 0 and 6.
            logScroll = net.minecraft.util.Mth.clamp(logScroll - (int) Math.signum(scrollY), 0,
                    Math.max(0, log().size() - LOG_ROWS));
            return true;
        }
        return super.mouseScrolled(mx, my, scrollX, scrollY);
    }

    /**
     * Index of the first log entry shown. A tab change resets it, and both scrolling and
     * extractLabels clamp it.
     */
    private int logScroll;

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x(), my = event.y();
        int button = event.button();
        // While renaming, a click outside the box commits the name and removes the widget. A click
        // inside goes to super so the EditBox gets it.
        if (this.names.editing()) {
            EditBox box = this.names.box();
            if (box != null && !box.isMouseOver(mx, my)) {
                removeWidget(this.names.commit(this.menu.containerId));
                return true;
            }
            return super.mouseClicked(event, doubleClick);
        }

        int[] reset = resetRect();
        // The reset hit test only runs while the button is drawn, so its rect cannot steal clicks
        // otherwise.
        if (named() && Panel.inside(mx, my, reset[0], reset[1], reset[2], reset[3])) {
            NameEditor.reset(this.menu.containerId);
            return true;
        }
        for (int page = 0; page < 4; page++) {
            int[] rect = tabRect(page);
            if (Panel.inside(mx, my, rect[0], rect[1], rect[2], rect[3])) {
                // A tab change also drops the log scroll and disarms dismantle, so a dismantle
                // armed on the status page cannot carry over.
                this.menu.setPage(page);
                this.logScroll = 0;
                this.dismantleArmed = 0;
                return true;
            }
        }

        if (overName(mx, my)) {
            RuinAndroid android = this.menu.android();
            // The box starts with the current custom name, or empty when the android has none.
            String initial = android != null && android.hasCustomName() ? android.getCustomName().getString() : "";
            EditBox box = this.names.open(this.font, this.leftPos + this.titleLabelX - 2,
                    this.topPos + this.titleLabelY - 3, titleWidth() + 4, initial);
            // The box is 4px wider than the title and offset to sit over it; it is added as a
            // widget and focused so typing goes to it straight away.
            addRenderableWidget(box);
            setFocused(box);
            return true;
        }
        if (gearPage() && this.minecraft != null && this.minecraft.gameMode != null) {
            // Checks each present tank row on both sides. A click on a gauge with a carried stack
            // sends 10+side for a fluid row or 30+side for a chemical row.
            for (TankRow row : tankRows()) for (int side = 0; side < 2; side++) {
                int x = tankX(side);
                if (Panel.inside(mx, my, x, this.topPos + row.y(), BAR_W, row.h())
                        && !this.menu.getCarried().isEmpty()) {
                    // Clicking a gauge with a carried stack hands it to that tank.
                    this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId,
                            (row.chem() ? 30 : 10) + side);
                    return true;
                }
                // The clear button always consumes the click; without Shift it sends nothing, so
                // it never falls through to the slot handling in super.
                if (Panel.inside(mx, my, x + BAR_W + 1, this.topPos + row.y(), CLEAR_W, row.h())) {
                    // Clearing a tank needs Shift.
                    if (Minecraft.getInstance().hasShiftDown()) {
                        this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId,
                                (row.chem() ? 40 : 20) + side);
                    }
                    return true;
                }
            }
            // The tool column sends 3 for sort, 4 for stash, 5 for collect and 6 for store mode.
            // The press is sent even while the sort/stash buttons are drawn disabled.
            if (Panel.inside(mx, my, this.leftPos + TOOL_X, this.topPos + SORT_Y, TOOL_S, TOOL_S)) {
                this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 3);
                return true;
            }
            if (Panel.inside(mx, my, this.leftPos + TOOL_X, this.topPos + STASH_Y, TOOL_S, TOOL_S)) {
                this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 4);
                return true;
            }
            if (Panel.inside(mx, my, this.leftPos + TOOL_X, this.topPos + COLLECT_Y, TOOL_S, TOOL_S)) {
                this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 5);
                return true;
            }
            if (Panel.inside(mx, my, this.leftPos + TOOL_X, this.topPos + STORE_Y, TOOL_S, TOOL_S)) {
                this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 6);
                return true;
            }
            // Same rect as the work toggle drawn in renderGear; sends id 2.
            if (Panel.inside(mx, my, this.leftPos + 5, this.topPos + 102, 46, 14)) {
                this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 2);
                return true;
            }
        }
        if (statusPage() && this.minecraft != null && this.minecraft.gameMode != null) {
            // The mode box only responds in a follow mode, matching where it is drawn as a button.
            if (following() && Panel.inside(mx, my, this.leftPos + MODE_X, this.topPos + MODE_Y, MODE_W, MODE_H)) {
                this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 1);
                return true;
            }
            if (Panel.inside(mx, my, this.leftPos + DISMANTLE_X, this.topPos + DISMANTLE_Y, 12, 12)) {
                // First click records the time; a second within the armed window sends id 0. A
                // later click re-arms instead of confirming.
                if (armed()) {
                    this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 0);
                } else {
                    this.dismantleArmed = Util.getMillis();
                }
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key(), scanCode = event.scancode(), modifiers = event.modifiers();
        // The name editor turns the key into a code: 1 commits, 2 cancels (both remove the box
        // widget), 3 swallows the key, and anything else goes to normal screen handling.
        switch (this.names.key(key, scanCode, modifiers)) {
            case 1: removeWidget(this.names.commit(this.menu.containerId));
                return true;
            case 2: removeWidget(this.names.cancel());
                return true;
            case 3: return true;

            default: return super.keyPressed(event);
        }
    }

    // ── Render ────────────────────────────────────────────────────────────────

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mx, int my, float delta) {
        // super draws everything and extractTooltip handles slots first; this method adds at most
        // one extra tooltip, in priority order.
        super.extractRenderState(graphics, mx, my, delta);
        this.extractTooltip(graphics, mx, my);
        // Item, stat and carried-stack tooltips take precedence.
        if (this.hoveredSlot != null && this.hoveredSlot.hasItem()
                || renderStatTooltips(graphics, mx, my)
                || !this.menu.getCarried().isEmpty()) return;
        // Rename hint over the title, suppressed while the box is already open.
        if (!this.names.editing() && overName(mx, my)) {
            graphics.setTooltipForNextFrame(this.font, Component.translatable("gui.singulo.android.rename"), mx, my);
            return;
        }
        // Shift over the portrait shows the hair color as a swatch and its hex value.
        RuinAndroid android = this.menu.android();
        if (android != null && Minecraft.getInstance().hasShiftDown()
                && Panel.inside(mx, my, this.leftPos + PORTRAIT_X, this.topPos + PORTRAIT_Y, PORTRAIT_W, PORTRAIT_H)) {
            // The hex label prints the low 24 bits in six digits, e.g. 0x78E1FF shows as #78E1FF.
            int color = AndroidRenderer.Accessories.hairColor(android.kind());
            graphics.setTooltipForNextFrame(this.font, Component.literal("■ ")
                            .withStyle(s -> s.withColor(color))
                            .append(Component.translatable("gui.singulo.android.hair_color", String.format("#%06X", color))
                                    .withStyle(s -> s.withColor(0xFFFFFFFF))), mx, my);
            return;
        }
        if (gearPage()) renderTankTooltips(graphics, mx, my);
    }

    /** What is in the hovered tank, and whether it can be filled right now. */
    private void renderTankTooltips(GuiGraphicsExtractor graphics, int mx, int my) {
        RuinAndroid android = this.menu.android();
        // Only the first matching gauge or clear button shows a tooltip, then the method returns.
        for (TankRow row : android == null ? List.<TankRow>of() : tankRows()) for (int side = 0; side < 2; side++) {
            int x = tankX(side);
            if (Panel.inside(mx, my, x, this.topPos + row.y(), BAR_W, row.h())) {
                List<Component> lines = new ArrayList<>();
                if (row.chem()) {
                    String id = android.chemId(side);
                    // Capacity depends on the tank upgrade in slot 35; the amount is synced value
                    // 13+side for chemicals.
                    int cap = RuinAndroid.chemCapacity(tankUpgrade());
                    lines.add(id.isEmpty()
                            ? Component.translatable("gui.singulo.android.chem.empty", side + 1)
                            : Component.translatable("gui.singulo.android.chem", side + 1,
                                    Chemicals.name(id), this.menu.value(13 + side), cap));
                } else {
                    Fluid fluid = android.tankFluid(side);
                    int cap = RuinAndroid.fluidCapacity(tankUpgrade());
                    lines.add(fluid == null
                            ? Component.translatable("gui.singulo.android.tank.empty", side + 1)
                            : Component.translatable("gui.singulo.android.tank", side + 1,
                                    new FluidStack(fluid, 1).getHoverName(),
                                    this.menu.value(11 + side), cap));
                }
                // The second line is grey: a locked notice while the android is working, otherwise
                // the fill hint for that tank kind.
                lines.add(Component.translatable(this.menu.working() ? "gui.singulo.android.tank.locked"
                        : row.chem() ? "gui.singulo.android.chem.hint" : "gui.singulo.android.tank.hint")
                        .withStyle(ChatFormatting.GRAY));
                graphics.setComponentTooltipForNextFrame(this.font, lines, mx, my);
                return;
            }
            if (Panel.inside(mx, my, x + BAR_W + 1, this.topPos + row.y(), CLEAR_W, row.h())) {
                // Wrapped at 160px because the clear hint is a longer sentence.
                graphics.setTooltipForNextFrame(this.font,
                        this.font.split(Component.translatable("gui.singulo.android.tank.clear"), 160), mx, my);
                return;
            }
        }
    }

    private void section(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
        // Section fill is the skin face tinted 8% toward the accent.
        Panel.inset(graphics, skin, this.leftPos + x, this.topPos + y, w, h,
                GuiSkin.mix(skin.face(), skin.accent(), 0.08f));
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mx, int my, float partialTick) {
        // Follow the unit's accent color live.
        skin = GuiSkin.android(accent());
        // Hover regions are cleared before any area call in this frame.
        clearStats();
        drawFrame(graphics, mx, my);
        AndroidFace.draw(graphics, this.leftPos + 7, this.topPos + 4, accent());
        drawTabs(graphics, mx, my);
        // The gear page has no portrait; renderGear uses the whole width.
        if (gearPage()) {
            renderGear(graphics, mx, my);
            return;
        }
        portrait(graphics, mx, my);
        if (logPage()) {
            // Box height is 4 × 19 + 10 + 4 = 90 px, enough for the rows, the range footer and
            // padding.
            section(graphics, LOG_X - 4, LOG_Y - 4, LOG_W + 4, LOG_ROWS * LOG_ROW + LOG_FOOTER + 4);
            // Dividers between log rows.
            for (int row = 1; row < LOG_ROWS; row++) {
                graphics.fill(this.leftPos + RIGHT_X, this.topPos + LOG_Y + row * LOG_ROW - 2,
                        this.leftPos + RIGHT_X + LOG_W - 6, this.topPos + LOG_Y + row * LOG_ROW - 1, skin.seam());
            }
            return;
        }

        if (decorPage()) {
            section(graphics, RIGHT_X + 2, LOG_Y, 112, 90);
            // Dye hint: a drop icon.
            int dx = 190, dy = 104;
            Panel.icon(graphics, this.leftPos + dx, this.topPos + dy, Panel.Icon.DROP, 0xFFE06AC4);
            graphics.fill(this.leftPos + dx + 1, this.topPos + dy + 4, this.leftPos + dx + 6, this.topPos + dy + 6, 0xFF6AB8E8);
            graphics.fill(this.leftPos + dx + 2, this.topPos + dy + 6, this.leftPos + dx + 5, this.topPos + dy + 7, 0xFF7CD88A);
            area(dx - 1, dy - 1, 9, 10, List.of(Component.translatable("gui.singulo.android.decor.dye")));
            // Parallel to decor slots 36..40 and to the decor.0..4 translation keys; reordering
            // one needs the others changed too.
            String[] ids = {"android_ribbon", "android_cape", "android_bouquet", "android_glasses", "android_apron"};
            for (int i = 0; i < 5; i++) {
                Slot slot = this.menu.getSlot(36 + i);
                ghostSlot(graphics, this.leftPos + slot.x, this.topPos + slot.y, slot, item(ids[i]));
                // Empty decor slots name their accessory.
                if (!slot.hasItem()) {
                    area(slot.x, slot.y, 16, 16, List.of(
                            Component.translatable("gui.singulo.android.decor." + i),
                            Component.translatable("gui.singulo.android.decor." + i + ".hint").withStyle(s -> s.withColor(0xFF8A949E))));
                }
            }
            return;
        }

        renderStatus(graphics, mx, my);
    }

    private void renderStatus(GuiGraphicsExtractor graphics, int mx, int my) {
        int x = this.leftPos, y = this.topPos;

        int hp = this.menu.value(0);
        // maxHp is kept at least 1 so the heart ratio never divides by zero.
        int maxHp = Math.max(1, this.menu.value(1));
        // Ten hearts scale to the ratio. hp 150 of 200 gives 7.5, so seven full hearts, one half
        // and two empty.
        float hearts = 10f * hp / maxHp;
        for (int i = 0; i < 10; i++) heart(graphics, x + RIGHT_X + i * 11, y + 26, Mth.clamp(hearts - i, 0f, 1f));
        area(RIGHT_X, 25, 110, 10,
                List.of(Component.translatable("gui.singulo.android.hp", hp / 10, maxHp / 10)));

        // Synced value 2 is charge in percent, clamped to 0..100.
        int charge = Mth.clamp(this.menu.value(2), 0, 100);
        battery(graphics, x + RIGHT_X, y + 41, charge);
        area(RIGHT_X, 41, 64, 12, List.of(Component.translatable("gui.singulo.android.charge", charge)));

        // In a follow mode the mode box is a button with a chevron; otherwise it is a flat section.
        boolean hover = following() && Panel.inside(mx, my, x + MODE_X, y + MODE_Y, MODE_W, MODE_H);
        // The press offset up only applies to the button form; the flat section gives 0 so the
        // text stays still.
        int up = following() ? Panel.button(graphics, skin, x + MODE_X, y + MODE_Y, MODE_W, MODE_H,
                hover ? Panel.Press.HOVER : Panel.Press.NORMAL) : 0;
        if (!following()) section(graphics, RIGHT_X, MODE_Y, MODE_W, MODE_H);
        // In follow modes 12px are kept free on the right for the chevron, otherwise 4px.
        AndroidStationScreen.fitCentered(graphics, this.font, modeName(),
                x + MODE_X + 2, y + MODE_Y + 3 + up, MODE_W - (following() ? 12 : 4), skin.text());
        if (following()) {
            // Two small arrows facing opposite ways, 8px from the box's right edge; they move with
            // the button press.
            int chevronX = x + MODE_X + MODE_W - 8, chevronY = y + MODE_Y + 4 + up;
            int ink = GuiSkin.mix(skin.accent(), 0xFF2A3040, 0.50f);
            graphics.fill(chevronX, chevronY + 1, chevronX + 5, chevronY + 2, ink);
            graphics.fill(chevronX + 3, chevronY, chevronX + 4, chevronY + 3, ink);
            graphics.fill(chevronX, chevronY + 5, chevronX + 5, chevronY + 6, ink);
            graphics.fill(chevronX + 1, chevronY + 4, chevronX + 2, chevronY + 7, ink);
            area(MODE_X, MODE_Y, MODE_W, MODE_H, List.of(Component.translatable("gui.singulo.android.follow.hint")));
        }

        shield(graphics, x + RIGHT_X + 84, y + MODE_Y + 2, skin.outline());
        // Synced value 5, shown next to the shield as plain text.
        graphics.text(this.font, String.valueOf(this.menu.value(5)), x + RIGHT_X + 97, y + MODE_Y + 3, skin.text(), false);

        area(RIGHT_X + 82, MODE_Y, 28, 14, List.of(Component.translatable("gui.singulo.android.armor")));
        // Repair kit is slot 0, armor plate slot 1, weapon module slot 41; each shows a ghost icon
        // and, while empty, a tooltip naming it.
        Slot repair = this.menu.getSlot(0);
        ghostSlot(graphics, x + repair.x, y + repair.y, repair, item("android_repair_kit"));
        Slot plate = this.menu.getSlot(1);
        ghostSlot(graphics, x + plate.x, y + plate.y, plate, item("android_armor_plate"));
        if (!repair.hasItem()) area(repair.x, repair.y, 16, 16, List.of(Component.translatable("gui.singulo.android.repair")));
        if (!plate.hasItem()) area(plate.x, plate.y, 16, 16, List.of(Component.translatable("gui.singulo.android.plate")));
        Slot weapon = this.menu.getSlot(41);
        ghostSlot(graphics, x + weapon.x, y + weapon.y, weapon, item("android_weapon_module"));
        if (!weapon.hasItem()) area(weapon.x, weapon.y, 16, 16, List.of(Component.translatable("gui.singulo.android.weapon")));

        // Dismantle: the first click arms it, a second within three seconds confirms.
        boolean dHover = Panel.inside(mx, my, x + DISMANTLE_X, y + DISMANTLE_Y, 12, 12);
        // While armed, the button stays pressed and its glyph turns red; the tooltip switches to
        // the confirm text.
        int dUp = Panel.button(graphics, skin, x + DISMANTLE_X, y + DISMANTLE_Y, 12, 12,
                armed() ? Panel.Press.ON : dHover ? Panel.Press.HOVER : Panel.Press.NORMAL);
        int g = x + DISMANTLE_X + 3, h = y + DISMANTLE_Y + 3 + dUp;
        int c = armed() ? 0xFFF06A6A : skin.dim();
        graphics.fill(g, h, g + 2, h + 2, c);
        graphics.fill(g + 4, h, g + 6, h + 2, c);
        graphics.fill(g + 1, h + 1, g + 5, h + 3, c);
        graphics.fill(g + 2, h + 3, g + 4, h + 6, c);
        area(DISMANTLE_X, DISMANTLE_Y, 12, 12,
                List.of(Component.translatable(armed() ? "gui.singulo.android.dismantle.confirm" : "gui.singulo.android.dismantle")));
    }

    private void renderGear(GuiGraphicsExtractor graphics, int mx, int my) {
        int x = this.leftPos, y = this.topPos;

        // Upgrade column, backpack rack, and carried column.
        section(graphics, 5, 21, 46, 76);
        // Frames for the upgrade column (x 5), the backpack rack (x 54) and the carried column (x
        // 182).
        section(graphics, 54, 21, 114, 76);
        section(graphics, 182, 21, 24, 96);
        area(182, 21, 24, 2, List.of(Component.translatable("gui.singulo.android.carry")));

        // Parallel arrays over slots 2, 3, 4, 34 and 35: ghost icon and empty-slot title share
        // index i.
        int[] worn = {2, 3, 4, 34, 35};
        String[] iconId = {"android_battery_upgrade", "android_backpack_upgrade", "android_mining_upgrade", "android_felling_upgrade", "android_tank_upgrade"};
        String[] title = {"gui.singulo.android.battery", "gui.singulo.android.storage", "gui.singulo.android.tools", "gui.singulo.android.tools", "gui.singulo.android.storage"};
        for (int i = 0; i < worn.length; i++) {
            Slot slot = this.menu.getSlot(worn[i]);
            ghostSlot(graphics, x + slot.x, y + slot.y, slot, item(iconId[i]));
            if (!slot.hasItem()) area(slot.x, slot.y, 16, 16, List.of(Component.translatable(title[i])));
        }

        // Cell backgrounds for the active slots 5..33.
        for (Slot slot : this.menu.slots) {
            // The two ranges join into slots 5..33; only active slots get a cell background.
            if (slot.isActive() && (slot.index >= 5 && slot.index < 10 || slot.index >= 10 && slot.index < 34)) {
                Panel.slot(graphics, skin, x + slot.x, y + slot.y);
            }
        }

        // A built-in backpack draws an accent X over the backpack upgrade slot at (10, 51).
        if (this.menu.builtInPack()) {
            builtInCross(graphics, x + 10, y + 51);
            area(10, 51, 16, 16, List.of(Component.translatable("gui.singulo.android.pack.builtin")));
        }
        // Rows the unit does not carry are painted out.
        int packRows = this.menu.packSlots() / 6;
        if (packRows < 4) {
            graphics.fill(x + PACK_X_FRAME + 4 - 1, y + SORT_Y + packRows * 18 - 1,
                    x + PACK_X_FRAME + 4 + 108 - 1, y + SORT_Y + 72 - 1,
                    0xC0000000 | (skin.face() & 0xFFFFFF));
        }
        // With no backpack, a backpack icon sits centered in the rack, and the whole rack area
        // gets the no-pack tooltip.
        if (!this.menu.hasBackpack()) {
            pageIcon(graphics, x + PACK_X_FRAME + 4 + 48, y + SORT_Y + 30, 1, false);
            area(PACK_X_FRAME + 4, SORT_Y, 108, 72,
                    List.of(Component.translatable("gui.singulo.android.pack.none")));
        }

        drawTanks(graphics, mx, my);

        // Sort and stash buttons; disabled while the android is working.
        for (int hub = 0; hub < 2; hub++) {
            int hubX = x + TOOL_X, hubY = y + (hub == 0 ? SORT_Y : STASH_Y);
            boolean hover = Panel.inside(mx, my, hubX, hubY, TOOL_S, TOOL_S);
            int dy = Panel.button(graphics, skin, hubX, hubY, TOOL_S, TOOL_S,
                    this.menu.working() ? Panel.Press.DISABLED : hover ? Panel.Press.HOVER : Panel.Press.NORMAL);
            int dim = this.menu.working() ? skin.dim() : skin.text();
            if (hub == 0) { // sort
                graphics.fill(hubX + 2, hubY + dy + 2, hubX + 8, hubY + dy + 3, dim);
                graphics.fill(hubX + 2, hubY + dy + 4, hubX + 7, hubY + dy + 5, dim);
                graphics.fill(hubX + 2, hubY + dy + 6, hubX + 6, hubY + dy + 7, dim);
            } else { // stash: down to a box
                graphics.fill(hubX + 4, hubY + dy + 2, hubX + 6, hubY + dy + 5, dim);
                graphics.fill(hubX + 3, hubY + dy + 4, hubX + 7, hubY + dy + 5, dim);
                graphics.fill(hubX + 2, hubY + dy + 6, hubX + 8, hubY + dy + 8, dim);
            }
            area(TOOL_X, hub == 0 ? SORT_Y : STASH_Y, TOOL_S, TOOL_S, List.of(Component.translatable(this.menu.working()
                    ? "gui.singulo.android.stash.working"
                    : hub == 0 ? "gui.singulo.android.sort.hint" : "gui.singulo.android.stash.hint")));
        }

        drawCollectButtons(graphics, x, y, mx, my);

        // Work toggle.
        int mine = this.menu.value(7);
        boolean mineHover = Panel.inside(mx, my, x + 5, y + 102, 46, 14);
        // The pickaxe sprite is 9 wide, so x + 23 − 4 centers it in the 46px button; the press
        // offset moves it down.
        pickaxe(graphics, x + 5 + 23 - 4, y + 102 + 3
                + Panel.button(graphics, skin, x + 5, y + 102, 46, 14,
                        mine != 0 ? Panel.Press.ON : mineHover ? Panel.Press.HOVER : Panel.Press.NORMAL),
                mine != 0 ? skin.onAccent() : skin.text());
        area(5, 102, 46, 14, List.of(
                Component.translatable(mine != 0 ? "gui.singulo.android.work.on" : "gui.singulo.android.work.off"),
                Component.translatable("gui.singulo.android.work.hint").withStyle(s -> s.withColor(0xFF8A949E))));
    }

    private void drawCollectButtons(GuiGraphicsExtractor graphics, int x, int y, int mx, int my) {
        // Synced value 9 is the collect toggle; when on, the button is pressed and the icon's top
        // edges are white.
        boolean on = this.menu.value(9) != 0;
        int collectX = x + TOOL_X;
        int collectY = y + COLLECT_Y;
        boolean hover = Panel.inside(mx, my, collectX, collectY, TOOL_S, TOOL_S);
        int dy = Panel.button(graphics, skin, collectX, collectY, TOOL_S, TOOL_S,
                on ? Panel.Press.ON : hover ? Panel.Press.HOVER : Panel.Press.NORMAL);
        int dim = on ? skin.onAccent() : skin.dim();
        int iconY = collectY + dy;
        graphics.fill(collectX + 2, iconY + 2, collectX + 4, iconY + 6, dim);
        graphics.fill(collectX + 6, iconY + 2, collectX + 8, iconY + 6, dim);
        graphics.fill(collectX + 2, iconY + 6, collectX + 8, iconY + 8, dim);
        graphics.fill(collectX + 2, iconY + 2, collectX + 4, iconY + 3, on ? 0xFFFFFFFF : dim);
        graphics.fill(collectX + 6, iconY + 2, collectX + 8, iconY + 3, on ? 0xFFFFFFFF : dim);
        area(TOOL_X, COLLECT_Y, TOOL_S, TOOL_S, List.of(
                Component.translatable(on ? "gui.singulo.android.collect.on" : "gui.singulo.android.collect.off"),
                Component.translatable("gui.singulo.android.collect.hint").withStyle(s -> s.withColor(0xFF8A949E))));

        // Synced value 10 is the store mode. Mode 1 draws a screen-like icon, others draw a box,
        // and mode 2 adds a red slash. The tooltip key uses the raw number.
        int mode = this.menu.value(10);
        int storeX = x + TOOL_X;
        int storeY = y + STORE_Y;
        boolean storeHover = Panel.inside(mx, my, storeX, storeY, TOOL_S, TOOL_S);
        int storeOffset = Panel.button(graphics, skin, storeX, storeY, TOOL_S, TOOL_S,
                storeHover ? Panel.Press.HOVER : Panel.Press.NORMAL);
        int ink = skin.text();
        int storeIconY = storeY + storeOffset;
        if (mode == 1) {
            graphics.fill(storeX + 2, storeIconY + 2, storeX + 8, storeIconY + 6, ink);
            graphics.fill(storeX + 3, storeIconY + 3, storeX + 7, storeIconY + 5, skin.accent() | 0xFF000000);
            graphics.fill(storeX + 4, storeIconY + 6, storeX + 6, storeIconY + 7, ink);
            graphics.fill(storeX + 3, storeIconY + 7, storeX + 7, storeIconY + 8, ink);
        } else {
            graphics.fill(storeX + 2, storeIconY + 3, storeX + 8, storeIconY + 8, ink);      // box
            graphics.fill(storeX + 3, storeIconY + 5, storeX + 7, storeIconY + 7, skin.face());
            graphics.fill(storeX + 4, storeIconY + 4, storeX + 6, storeIconY + 5, skin.accent() | 0xFF000000);
            if (mode == 2) { // a diagonal slash across it
                // Seven 1px steps rising from bottom-left to top-right across the 10px button.
                for (int i = 0; i < 7; i++) {
                    graphics.fill(storeX + 1 + i, storeIconY + 8 - i, storeX + 2 + i, storeIconY + 9 - i, 0xFFF06A6A);
                }
            }
        }
        area(TOOL_X, STORE_Y, TOOL_S, TOOL_S, List.of(
                Component.translatable("gui.singulo.android.store." + mode),
                Component.translatable("gui.singulo.android.store.hint").withStyle(s -> s.withColor(0xFF8A949E))));
    }

    /** Tank gauges: a well with the fill, glass and quarter marks, and a clear button beside each. */
    private void drawTanks(GuiGraphicsExtractor graphics, int mx, int my) {
        RuinAndroid android = this.menu.android();
        // No android means no rows; this also keeps the android reads below from being null.
        for (TankRow row : android == null ? List.<TankRow>of() : tankRows()) {
        int rowY = this.topPos + row.y(), rowH = row.h();
        for (int side = 0; side < 2; side++) {
            int x = tankX(side);
            int wellX = x + BAR_W + 1;
            // The clear button lights up while Shift is held over it.
            boolean hoverClear = Panel.inside(mx, my, wellX, rowY, CLEAR_W, rowH);
            // The clear button stands 1px taller than the gauge on each side. Shift plus hover
            // shows it pressed, matching the Shift rule in mouseClicked.
            Panel.button(graphics, skin, wellX, rowY - 1, CLEAR_W, rowH + 2, hoverClear
                    ? (Minecraft.getInstance().hasShiftDown() ? Panel.Press.ON : Panel.Press.HOVER)
                    : Panel.Press.NORMAL);
            // The X is at most 4 rows tall and fits the row minus 2px; for both 6px and 8px rows
            // it is 4, so widen is 0.
            int crossH = Math.min(4, rowH - 2);
            int cross = hoverClear && Minecraft.getInstance().hasShiftDown() ? 0xFFF06A6A : skin.dim();
            for (int step = 0; step < crossH; step++) {
                int widen = (4 - crossH) / 2;
                graphics.fill(wellX + 2 + widen + step, rowY + 1 + step,
                        wellX + 3 + widen + step, rowY + 2 + step, cross);
                graphics.fill(wellX + 1 + widen + crossH - step, rowY + 1 + step,
                        wellX + 2 + widen + crossH - step, rowY + 2 + step, cross);
            }
            Panel.well(graphics, skin, x, rowY, BAR_W, rowH);
            int filled = 0;
            if (row.chem()) {
                String chemId = android.chemId(side);
                float fill = android.chemFill(side);
                if (!chemId.isEmpty() && fill > 0) {
                    // Fill is capped at 1 and scaled to 44px, with a minimum of 1px so any
                    // positive amount shows. For fill 0.01, 44 × 0.01 rounds to 0, so it becomes
                    // 1.
                    filled = Math.max(1, Math.round(BAR_W * Math.min(1f, fill)));
                    FluidDraw.fillChemical(graphics, chemId, x, rowY, filled, rowH);
                }
            } else {
                Fluid fluid = android.tankFluid(side);
                float fill = android.tankFill(side);
                if (fluid != null && fill > 0) {
                    filled = Math.max(1, Math.round(BAR_W * Math.min(1f, fill)));
                    FluidDraw.fill(graphics, fluid, x, rowY, filled, rowH);
                }
            }
            // The glass, then 25% marks.
            Panel.glass(graphics, x, rowY, filled, rowH);
            // Quarter marks at 11, 22 and 33 px into a 44px gauge, each 1px wide and 2px tall.
            for (int q = 1; q < 4; q++) graphics.fill(x + BAR_W * q / 4, rowY, x + BAR_W * q / 4 + 1, rowY + 2, 0x80FFFFFF);
        }
        }
    }

    /** The portrait on the left: a tinted backdrop with stars and the android itself. */
    private void portrait(GuiGraphicsExtractor graphics, int mx, int my) {
        int x = this.leftPos + PORTRAIT_X, y = this.topPos + PORTRAIT_Y;
        Panel.inset(graphics, skin, x - 1, y - 1, PORTRAIT_W + 2, PORTRAIT_H + 2, skin.face());
        // Backdrop gradient from 88% to 70% light gray over the accent, top to bottom.
        graphics.fillGradient(x, y, x + PORTRAIT_W, y + PORTRAIT_H,
                GuiSkin.mix(skin.accent(), 0xFFF3F5F7, 0.88f), GuiSkin.mix(skin.accent(), 0xFFF3F5F7, 0.70f));
        // Five stars with positions spread by modular steps: x offsets 0, 23, 46, 7, 30 and y
        // offsets 0, 37, 14, 51, 28.
        for (int i = 0; i < 5; i++) star(graphics, x + 6 + (i * 23) % 62, y + 8 + (i * 37) % 60, GuiSkin.mix(skin.accent(), 0xFFF3F5F7, 0.50f));

        RuinAndroid android = this.menu.android();
        if (android != null) {
            // The renderer is told it is drawing inside a GUI for the duration of this call.
            AndroidRenderer.inGui = true;
            try {
                // The entity is drawn at scale 32 inside the portrait, minus 2px margins and the
                // 16px plate strip at the bottom; it turns to follow the mouse.
                InventoryScreen.extractEntityInInventoryFollowsMouse(
                        graphics, x + 2, y + 2, x + PORTRAIT_W - 2, y + PORTRAIT_H - 18, 32, 0.0625f, mx, my, android);
            } finally {
                AndroidRenderer.inGui = false;
            }
        }
        // White plate at the bottom of the portrait, behind the speech line.
        int plateY = y + PORTRAIT_H - 16;
        // Two overlapping fills give the plate 1px cut corners.
        graphics.fill(x + 3, plateY, x + PORTRAIT_W - 3, plateY + 14, 0xFFFFFFFF);
        graphics.fill(x + 2, plateY + 1, x + PORTRAIT_W - 2, plateY + 13, 0xFFFFFFFF);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mx, int my) {
        // Label coordinates here are frame-relative. The title is hidden while the edit box covers
        // it.
        if (!this.names.editing()) {
            AndroidStationScreen.fit(graphics, this.font, name(), this.titleLabelX, this.titleLabelY, titleWidth(), skin.text());
        }
        graphics.text(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, skin.text(), false);

        // The gear page has no speech plate and no page text.
        if (gearPage()) return;

        if (logPage()) {
            java.util.List<AndroidPatrol.Entry> log = log();
            if (log.isEmpty()) for (int i = 0; i < 2; i++) {
                AndroidStationScreen.fit(graphics, this.font, Component.translatable("gui.singulo.android.log.empty." + i),
                        RIGHT_X, LOG_Y + 4 + i * 11, 108, skin.dim());
            }
            // Keep the scroll valid if the log shrank.
            this.logScroll = net.minecraft.util.Mth.clamp(this.logScroll, 0, Math.max(0, log.size() - LOG_ROWS));
            // Stops at four rows or at the end of the log, whichever comes first.
            for (int row = 0; row < LOG_ROWS && row + this.logScroll < log.size(); row++) {
                AndroidPatrol.Entry entry = log.get(row + this.logScroll);
                int ry = LOG_Y + row * LOG_ROW;
                // Upper line: the entry's time text followed by its block coordinates, dimmed.
                AndroidStationScreen.fit(graphics, this.font, entry.when().copy().append("  " + entry.pos().getX() + ", " + entry.pos().getY() + ", " + entry.pos().getZ()), RIGHT_X, ry, 108, skin.dim());
                // Lower line: the description, in normal text for kind 0 and in red for any other
                // kind.
                AndroidStationScreen.fit(graphics, this.font, entry.describe(), RIGHT_X, ry + 9, 108,
                        entry.kind() == 0 ? skin.text() : 0xFFB04040);
            }
            // Shown range when the log has more entries than rows.
            if (log.size() > LOG_ROWS) {
                // Range text is 1-based. With logScroll 2 and ten entries it reads "3-6 / 10".
                MutableComponent range = Component.literal((this.logScroll + 1) + "-"
                        + Math.min(log.size(), this.logScroll + LOG_ROWS) + " / " + log.size());
                // Capped at 40px and right-aligned to the divider lines' end.
                int width = Math.min(this.font.width(range), 40);
                AndroidStationScreen.fit(graphics, this.font, range,
                        RIGHT_X + LOG_W - 6 - width, LOG_Y + LOG_ROWS * LOG_ROW, 40, skin.dim());
            }
            speech(graphics, Component.translatable("gui.singulo.android.log.speech"), skin.text());
            return;
        }

        if (decorPage()) {
            speech(graphics, Component.translatable("gui.singulo.android.decor.speech"), skin.text());
            return;
        }

        int hp = this.menu.value(0), maxHp = this.menu.value(1);
        int stall = this.menu.value(8);
        // Synced value 8 is the stall reason. 0, or any index past the key table, falls back to
        // the mood line.
        if (stall > 0 && stall < RuinAndroid.STALL_KEYS.length) {
            speech(graphics, Component.translatable("gui.singulo.android.stall." + RuinAndroid.STALL_KEYS[stall]), 0xFFC0392B);
        } else {
            speech(graphics, Component.translatable(speechKey(hp, maxHp)), skin.text());
        }
    }

    private void speech(GuiGraphicsExtractor graphics, Component text, int color) {
        // Speech text is centered in a 64px line inside the portrait's bottom plate.
        AndroidStationScreen.fitCentered(graphics, this.font, text, 12, 103, 64, color);
    }

    /** A speech line for the current state, rotated every five seconds. */
    private String speechKey(int hp, int maxHp) {
        String mood;
        int count;
        // Synced value 4 selects the mood; count must equal the number of numbered translation
        // keys for that mood.
        switch (this.menu.value(4)) {
            case 1 -> { mood = "low_power"; count = 3; }
            case 2, 3, 4 -> { mood = "charging"; count = 3; }
            case 5 -> { mood = "retreat"; count = 2; }
            case 6 -> { mood = "charging_follow"; count = 2; }
            default -> {
                // In the default state, alert (synced value 6) wins over hurt, which means under
                // half health (hp·2 < maxHp), and idle comes last.
                if (this.menu.value(6) != 0) {
                    mood = "alert";
                    count = 6;
                } else if (hp * 2 < maxHp) {
                    mood = "hurt";
                    count = 3;
                } else {
                    mood = "idle";
                    count = 10;
                }
            }
        }
        return "gui.singulo.android.say." + mood + "."
                + Math.floorMod(Util.getMillis() / 5_000L + this.menu.containerId * 7L, count);
    }

    /** Battery gauge: five cells of 20% each. */
    private void battery(GuiGraphicsExtractor graphics, int x, int y, int charge) {
        // Rounded dark body 60×12 with a 4px terminal nub on the right, and a highlight strip and
        // dark well inside.
        int c = 0xFF2A3F66;
        graphics.fill(x + 1, y, x + 59, y + 12, c);
        graphics.fill(x, y + 1, x + 60, y + 11, c);
        graphics.fill(x + 60, y + 3, x + 63, y + 9, c);
        graphics.fill(x + 63, y + 4, x + 64, y + 8, c);
        graphics.fill(x + 61, y + 4, x + 62, y + 5, 0xFF8FB4E8);
        graphics.fill(x + 2, y + 1, x + 58, y + 2, 0xFF4A6496);
        graphics.fill(x + 2, y + 2, x + 58, y + 10, 0xFF16223A);
        // Under 20% the cells switch from blue to a pink-red gradient.
        boolean low = charge < 20;
        int full = low ? 0xFFFFA8C0 : 0xFFA8E2FF;
        int empty = low ? 0xFFF0607E : 0xFF3A8FE0;
        int lit = 0;
        for (int i = 0; i < 5; i++) {
            // Each cell covers 20%; charge 50 gives cell 2 a value of 0.5, so it is 5px lit, and
            // the loop stops at cell 3.
            float cell = charge / 20f - i;
            if (cell <= 0) break;
            int cx = x + 3 + i * 11;
            // Partial cells are at least 2px so a small charge stays visible; the corner pixels
            // are then trimmed to round them.
            lit = Math.max(2, Math.round(10 * Math.min(1f, cell)));
            graphics.fillGradient(cx, y + 3, cx + lit, y + 9, full, empty);
            graphics.fill(cx + 1, y + 4, cx + Math.max(2, lit - 1), y + 5, 0xB0FFFFFF);
            graphics.fill(cx, y + 3, cx + 1, y + 4, 0xFF16223A);
            graphics.fill(cx + lit - 1, y + 3, cx + lit, y + 4, 0xFF16223A);
            graphics.fill(cx, y + 8, cx + 1, y + 9, 0xFF16223A);
            graphics.fill(cx + lit - 1, y + 8, cx + lit, y + 9, 0xFF16223A);
        }
        // A small white sparkle on the top-left corner.
        graphics.fill(x + 3, y - 1, x + 4, y + 2, 0xFFFFFFFF);
        graphics.fill(x + 2, y, x + 5, y + 1, 0xFFFFFFFF);
    }

    private static void star(GuiGraphicsExtractor graphics, int x, int y, int color) {
        // Plus shape with a 3×3 center, 5px across.
        graphics.fill(x + 2, y, x + 3, y + 5, color);
        graphics.fill(x, y + 2, x + 5, y + 3, color);
        graphics.fill(x + 1, y + 1, x + 4, y + 4, color);
    }

    private static void heart(GuiGraphicsExtractor graphics, int x, int y, float fraction) {
        // 9x8 heart, one row per int, bit 8 is the left column.
        int[] shape = {0b011000110, 0b111101111, 0b111111111, 0b111111111, 0b011111110, 0b001111100, 0b000111000, 0b000010000};
        int color = 0xFFD8506C, dim = 0xFFD4D0D6;
        for (int dy = 0; dy < shape.length; dy++) for (int dx = 0; dx < 9; dx++) {
            // Skips pixels outside the heart mask; bit 8 − dx is the column, so dx 0 is the
            // leftmost.
            if ((shape[dy] >> (8 - dx) & 1) == 0) continue;
            // Columns left of round(fraction × 9) are colored, with a light highlight on row 1. A
            // half heart (0.5) rounds 4.5 up to 5 columns.
            graphics.fill(x + dx, y + dy, x + dx + 1, y + dy + 1, dx < Math.round(fraction * 9) ? (dy == 1 && (dx == 1 || dx == 2) ? 0xFFF4C0CC : color) : dim);
        }
    }

    private static void shield(GuiGraphicsExtractor graphics, int x, int y, int color) {
        // Outer shield in the given color, narrowing over three steps to a point 11px down, with a
        // white inner face.
        graphics.fill(x, y, x + 9, y + 7, color);
        graphics.fill(x + 1, y + 7, x + 8, y + 9, color);
        graphics.fill(x + 3, y + 9, x + 6, y + 11, color);
        graphics.fill(x + 2, y + 1, x + 7, y + 6, 0xFFFFFFFF);
        graphics.fill(x + 3, y + 6, x + 6, y + 8, 0xFFFFFFFF);
    }

    private static void pickaxe(GuiGraphicsExtractor graphics, int x, int y, int color) {
        // Each string is one pixel row; x marks a filled pixel: a 9-wide curved head over a 1px
        // handle.
        Panel.sprite(graphics, x, y, new String[] {".xxxxxxx.", "x...x...x", "....x....", "....x....", "....x....", "....x....", "....x...."}, color);
    }
}
