/*
 * Client screen for a drone port menu. It shows a Cargo, Targets or Shipments page, chosen from a
 * rail, and a side-config popup that holds a rotatable cube. Everything shown is read from the
 * menu's synced value slots, its target, name, distance and dimension lists, and its six ship
 * rows. Actions leave the screen in two ways: inventory button clicks through press(), and
 * SideConfigPayload packets. extractBackground draws the frame and the current page and registers
 * hover areas; extractRenderState then draws the popup and picks one tooltip. Input handlers share
 * several fields with rendering: the list scroll, the cube press and drag fields, the side
 * channel, and the static lastPage.
 */
package io.github.zensavan.singulo.client;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.drone.DroneCrateItem;
import io.github.zensavan.singulo.drone.DronePortBlockEntity;
import io.github.zensavan.singulo.drone.DronePortMenu;
import io.github.zensavan.singulo.drone.FluidCapsuleItem;
import io.github.zensavan.singulo.drone.FluidDronePortBlockEntity;
import io.github.zensavan.singulo.machine.GuiFrame;
import io.github.zensavan.singulo.machine.SideConfig;
import io.github.zensavan.singulo.network.SideConfigPayload;

import java.util.Locale;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Drone Port screen: three pages on the right rail plus a side config popup.
 *
 * <ul>
 *   <li>Cargo: crate slot, arrived and receive areas (tanks on the fluid port),
 *       energy gauge.</li>
 *   <li>Targets: scrollable list showing each saved target's distance + cost,
 *       SEND / CANCEL and AUTO controls.</li>
 *   <li>Shipments: {name | direction | progress bar | phase} per row.</li>
 *   <li>Sides: per-face config on a cube, for items or crates, four modes plus
 *       eject.</li>
 * </ul>
 */
public class DronePortScreen extends FramedScreen<DronePortMenu> {
    /**
     * Owns the inline rename box. While it is editing, named() is false, so the title label, the
     * reset cap and the 13 px header reserve all disappear until the edit is committed or
     * cancelled.
     */
    private final NameEditor names = new NameEditor();
    /** Scroll offset (rows) for the target list. */
    private int scroll;

    // Remembered across opens so the player does not have to re-select the
    // tab they live on.
    private static int lastPage = 0;

    /**
     * Indexed by page number (0 cargo, 1 targets, 2 shipments) through pageOfRow, so it needs one
     * entry for each page the rail can select.
     */
    private static final Panel.Icon[] TAB_ICONS = {Panel.Icon.BOX, Panel.Icon.OUT, Panel.Icon.SPEED};

    public DronePortScreen(DronePortMenu menu, Inventory inventory, net.minecraft.network.chat.Component title) {
        // The frame is 212 wide and 218 tall; every relative offset below (list at 8,22, buttons
        // at y 103, tanks, gauges) is laid out inside that size.
        super(menu, inventory, title, 212, 218);
        this.skin = GuiSkin.android(0xF0A040);
        // Pushes the remembered tab into the menu so a reopened screen starts on the page last
        // picked through clickRail.
        menu.setPage(lastPage);
    }

    /** True while any shipment row is active — the shipments tab gets a dot. */
    private boolean anyShipment() {
        // Six rows, the same count drawShipments walks; phase 0 marks an empty row, so one row in
        // any other phase is enough to light the dot.
        for (int i = 0; i < 6; i++) if (menu.ship(i).phase() != 0) return true;
        return false;
    }

    private String portName() {
        // Returns an empty string when there is no client level or the block at the menu position
        // is not a DronePortBlockEntity; callers treat empty as unnamed.
        var level = minecraft == null ? null : minecraft.level;
        return level != null && level.getBlockEntity(menu.pos()) instanceof DronePortBlockEntity port
                ? port.name() : "";
    }

    /** Resolved display name for a place (custom text, or the address). */
    static net.minecraft.network.chat.Component placeName(String name, net.minecraft.core.BlockPos pos) {
        // An empty name falls back to the translated coordinate line, e.g. "" at (10, 64, -3)
        // shows the place text filled with 10, 64 and -3; any other text is shown literally.
        return name.isEmpty()
                ? net.minecraft.network.chat.Component.translatable(
                        "gui.singulo.drone_port.place", pos.getX(), pos.getY(), pos.getZ())
                : net.minecraft.network.chat.Component.literal(name);
    }

    /** Display name of a partner index (its saved target, or "Elsewhere"). */
    private net.minecraft.network.chat.Component partnerName(int index) {
        // Negative indices and indices past the target list both read as "Elsewhere". Otherwise
        // the name list is read at the same index as the target list, so the two must stay
        // parallel.
        if (index < 0 || index >= menu.targets().size()) {
            return net.minecraft.network.chat.Component.translatable("gui.singulo.drone_port.elsewhere");
        }
        return placeName(menu.names().get(index), menu.targets().get(index));
    }

    /**
     * Needs both conditions: while the editor is open the name is hidden even if one is set.
     */
    private boolean named() { return !names.editing() && !portName().isEmpty(); }

    /** Rectangle of the ↺ reset cap, in absolute screen coordinates. */
    private int[] resetRect() {
        // Absolute coordinates (leftPos/topPos already added), unlike the relative offsets passed
        // to area(); the cap sits at the power column, 4 px below the top, 11x11.
        return new int[] {leftPos + GuiFrame.powerX(imageWidth), topPos + 4, 11, 11};
    }

    /**
     * Extra header height appears only while a custom name is shown, matching when the reset cap
     * is drawn.
     */
    @Override
    protected int headerReserved() { return named() ? 13 : 0; }

    private boolean overName(double mouseX, double mouseY) {
        // Hit box of the title: it starts 2 px above the label baseline, is 11 px tall and spans
        // titleWidth(); clicks here open the editor and hovering shows the rename hint.
        return Panel.inside(mouseX, mouseY,
                leftPos + titleLabelX, topPos + titleLabelY - 2, titleWidth(), 11);
    }

    /**
     * Synced value slot 2 holds the numeric port status used by every status helper below.
     */
    private int portStatus() { return menu.value(2); }

    @Override
    protected Panel.Status status() {
        // Maps the raw status to a panel state: 0 idle, 1 to 4 running, 5 no power, and any other
        // number a warning.
        return switch (portStatus()) {
            case 0 -> Panel.Status.IDLE;
            case 1, 2, 3, 4 -> Panel.Status.RUN;
            case 5 -> Panel.Status.NO_POWER;
            default -> Panel.Status.WARN;   // the remaining statuses name what to fix
        };
    }

    @Override
    protected int statusColor() {
        // Only RUN and IDLE get their own colours; NO_POWER and WARN share the amber.
        return switch (status()) {
            case RUN -> 0xFF5BD07E;
            case IDLE -> 0xFFA3AEB8;
            default -> 0xFFF0B450;
        };
    }

    @Override
    protected net.minecraft.network.chat.Component statusText() {
        // The text key is built from the raw number, e.g. status 5 reads
        // gui.singulo.drone_port.status.5.
        int status = portStatus();
        // The fluid port words statuses 6, 7 and 9 in its own lines.
        if (menu.fluid() && (status == 6 || status == 9 || status == 7)) {
            return net.minecraft.network.chat.Component.translatable(
                    "gui.singulo.fluid_drone_port.status." + status);
        }
        return net.minecraft.network.chat.Component.translatable("gui.singulo.drone_port.status." + status);
    }

    /**
     * Tier of whatever sits in the crate slot (slot 0); drawList uses it for reach checks and to
     * pick which unreachable message to show.
     */
    private int crateTier() { return DroneCrateItem.tier(menu.getSlot(0).getItem()); }

    private int distance(net.minecraft.core.BlockPos target) {
        // Rounded straight-line distance from the port, e.g. an offset of (3, 4, 0) gives distSqr
        // 25 and a distance of 5. Used only when no synced distance covers the row.
        return (int) Math.round(Math.sqrt(target.distSqr(menu.pos())));
    }

    // ---------------------------------------------------------------- layout

    /** True while a shipment is staged (statuses 1..3). */
    private boolean staged() {
        // Status 4 still counts as RUN in status(), but it is not staged, so SEND can be enabled
        // again once it is reached.
        int status = portStatus();
        return status == 1
                || status == 2
                || status == 3;
    }

    private boolean canSend() {
        // Value slot 4 is a send-blocking status: any non-zero value disables SEND, and
        // drawButtons shows that same number as a status line in the SEND tooltip.
        return !staged() && menu.value(4) == 0;
    }

    /** Cancel is possible while staged, but no longer once status 3 is reached. */
    private boolean canCancel() {
        // E.g. status 2 allows cancel, status 3 does not, and statuses outside 1 to 3 never do.
        return staged() && portStatus() != 3;
    }

    private int[] sendRect() {
        // SEND spans x 8 to 56; CANCEL starts 2 px after it at 58, AUTO at 108 and REGISTER at
        // 168, all on the row at y 103 and 14 tall.
        return new int[] {leftPos + 8, topPos + 103, 48, 14};
    }

    private int[] cancelRect() {
        return new int[] {leftPos + 8 + 48 + 2,
                topPos + 103, 48, 14};
    }

    // Rail: row 0 toggles the sides popup, rows 1..3 pick the pages.

    /** Tab page behind a rail row (0 is the sides popup). */
    private static int pageOfRow(int row) { return row - 1; }

    @Override
    protected boolean railUsed(int rail) { return rail == 0 || pageOfRow(rail) >= 0 && pageOfRow(rail) < 3; }
    @Override
    protected boolean railConnected(int rail) {
        // The sides row shows as connected while the popup is open; page rows show it when they
        // match the menu's current page.
        return rail == 0 ? sides.open : pageOfRow(rail) == menu.page();
    }

    @Override
    protected void drawRail(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int rail,
                            int x, int y, boolean lit) {
        // Row 0 draws the sides glyph and stops there; the other rows draw their page icon,
        // accented when it is the current page.
        if (rail == 0) { Panel.sidesIcon(graphics, x, y); return; }
        int page = pageOfRow(rail);
        Panel.icon(graphics, x + 4, y + 4, TAB_ICONS[page],
                page == menu.page() ? skin.accent() : skin.text());
        // A small amber dot on the shipments tab flags that at least one ship row is active.
        if (page == 2 && anyShipment()) {
            graphics.fill(x + 13, y + 1, x + 15, y + 3, 0xFFF0A040);
        }
    }

    @Override
    protected boolean clickRail(int rail, int button) {
        // Row 0 only toggles the popup and leaves the page alone; the other rows change the page
        // and also store it in the static lastPage for the next open.
        if (rail == 0) { sides.open = !sides.open; return true; }
        menu.setPage(pageOfRow(rail));
        lastPage = pageOfRow(rail);
        return true;
    }

    @Override
    protected net.minecraft.network.chat.Component railTooltip(int rail) {
        // Page rows use tab.N with N the page number, e.g. rail 2 reads
        // gui.singulo.drone_port.tab.1.
        return rail == 0
                ? net.minecraft.network.chat.Component.translatable("gui.singulo.sides.button")
                : net.minecraft.network.chat.Component.translatable(
                        "gui.singulo.drone_port.tab." + pageOfRow(rail));
    }

    @Override
    protected java.util.List<Popup> popups() { return java.util.List.of(sides); }

    /**
     * Recomputes the popup placement from the current screen size. It runs before each render and
     * before each click, so hit tests always use the same rectangle that was drawn.
     */
    private void layoutPopups() {
        int contentBottom = GuiFrame.contentBottom(imageHeight);
        int popupY = 80;
        // The popup sits at x offset 96 and y offset 80 and runs from y 80 down to the frame's
        // content bottom.
        sides.layout(leftPos, topPos, 96, popupY, 4, contentBottom - popupY, width, height);
    }

    // ---------------------------------------------------------- side config
    // Side config popup: the port's faces on a rotatable cube, edited per
    // channel (items or crates).

    private static final float CUBE_HALF = 13f;
    private static final int OVERLAY_H = 66;
    /**
     * The only popup this screen returns from popups(), so overPopup covers just this one.
     */
    private final Popup sides = new Popup("drone_port.sides");
    private final SideCube cube = new SideCube();
    /** Cube press in flight (button index, -1 idle) and drag travel. */
    private int cubePress = -1;
    private double pressX, pressY;
    /**
     * Set once the cursor travels more than 3 px from the press point. After that the release
     * rotates instead of clicking a face.
     */
    private boolean cubeDragged;
    /**
     * Chooses which packed config is read (value slot 5 or 7) and is sent with every
     * SideConfigPayload.
     */
    private int sidesChannel = 0;   // 0 = items, 1 = crates

    private float cubeX() { return sides.x + sides.w / 2f; }
    /**
     * Centred across the popup width, with its centre 2 * 13 + 7 = 33 px below the body top so the
     * cube clears the channel tabs.
     */
    private float cubeY() { return sides.bodyY() + CUBE_HALF * 2 + 7; }

    private java.util.List<SideCube.Quad> cubeQuads() {
        // Projects the cube at its current rotation; it is recomputed on release so face picking
        // matches whatever rotation dragging left.
        return cube.visible(cubeX(), cubeY(), CUBE_HALF);
    }

    private int sidesPacked() {
        // Crates read value slot 7 and items value slot 5; SideConfig decodes per-face mode, eject
        // bits and the master flag from this int.
        return menu.value(sidesChannel == 1 ? 7 : 5);
    }

    /** Channel tab rect: ITEMS / CRATES stacked on the overlay's left. */
    private int[] sideTab(int channel) {
        // 13x13 tabs at the body's left: channel 0 at body top + 4, channel 1 at + 19.
        return new int[] {sides.x + 4, sides.bodyY() + 4 + channel * 15, 13, 13};
    }

    // Per-face mode colours share one mapping with the legend.
    private int faceColor(int mode) { return modeColor(mode); }

    /** The modes shown in the legend. */
    private int[] legendModes() {
        // Same four modes that clickFace cycles through with (mode + 1) % 4.
        return new int[] {0, 1, 2, 3};
    }

    private static int modeColor(int mode) {
        // Mode 1 blue, 2 amber, 3 green; mode 0 and any other value grey.
        return switch (mode) {
            case 1 -> 0xFF4A8FE0;
            case 2 -> 0xFFF0A040;
            case 3 -> 0xFF50B870;
            default -> 0xFF9AA2AA;
        };
    }

    /** Master eject switch, top right of the popup body. */
    private int[] masterPos() {
        // 13x13 switch placed 4 px from the popup's right edge (w - 17 + 13 = w - 4).
        return new int[] {sides.x + sides.w - 17, sides.bodyY() + 4, 13, 13};
    }

    /** Legend swatches down the right edge. */
    private int[] legendRect(int row) {
        // 9x9 swatches spaced 11 px apart from body top + 20, so row 3 sits at + 53.
        return new int[] {sides.x + sides.w - 15, sides.bodyY() + 20 + row * 11, 9, 9};
    }

    /** Colour of the crate drawn on the CRATES channel tab (ITEMS gets a box icon). */
    private static final int CRATE_COLOR = 0xFFC8963C;

    private void renderSides(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // The pushed matrix and new stratum draw the popup over the page beneath it; the popMatrix
        // at the end balances the push.
        graphics.pose().pushMatrix();
        graphics.nextStratum();
        sides.draw(graphics, skin, mouseX, mouseY);
        // One snapshot of the packed config serves the cube colours, the eject marks, the master
        // switch and the tooltips in this frame.
        int packed = sidesPacked();
        // One projection per frame, shared by the faces and the hover test.
        var projected = cubeQuads();
        // The cube.draw call below gets this same projection and hover face, colours each face by
        // its mode, marks its eject bit, and labels it with the first character of its translated
        // face name.
        SideConfig.Face hover = cube.pick(projected, mouseX, mouseY);
        // --- channel tabs -------------------------------------------------
        for (int channel = 0; channel < 2; channel++) {
            int[] r = sideTab(channel);
            boolean on = channel == sidesChannel;
            boolean over = Panel.inside(mouseX, mouseY, r[0], r[1], r[2], r[3]);
            // Panel.button returns the press offset, which shifts the glyph down so it moves with
            // the pressed button.
            int down = Panel.button(graphics, skin, r[0], r[1], r[2], r[3],
                    on ? Panel.Press.ON : over ? Panel.Press.HOVER : Panel.Press.NORMAL);
            if (channel == 0) {
                Panel.boxIcon(graphics, r[0] + 2, r[1] + 3 + down, on ? skin.onAccent() : skin.text());
            } else {
                // The crate glyph is built from three fills: a 7x7 body, a 5x5 rim inset by 1 px,
                // and a 1 px strap across the rim.
                int fg = on ? skin.onAccent() : CRATE_COLOR;
                graphics.fill(r[0] + 3, r[1] + 3 + down, r[0] + 10, r[1] + 10 + down, fg);
                graphics.fill(r[0] + 4, r[1] + 4 + down, r[0] + 9, r[1] + 9 + down,
                        on ? skin.accent() : 0xFF6E4E26);                       // box rim
                graphics.fill(r[0] + 4, r[1] + 6 + down, r[0] + 9, r[1] + 7 + down, fg); // strap
            }
        }
        // --- cube ---------------------------------------------------------
        cube.draw(graphics, font, projected,
                side -> faceColor(SideConfig.mode(packed, side)),
                side -> SideConfig.eject(packed, side),
                side -> net.minecraft.network.chat.Component
                        .translatable("gui.singulo.sides.face." + side.name().toLowerCase(Locale.ROOT))
                        .getString().substring(0, 1),
                hover);
        // --- master + legend ----------------------------------------------
        boolean master = SideConfig.ejectEnabled(packed);
        int[] mar = masterPos();
        boolean moverMaster = Panel.inside(mouseX, mouseY, mar[0], mar[1], mar[2], mar[3]);
        // Lit as ON while the packed config's master eject flag is set, otherwise hover or normal.
        int mdown = Panel.button(graphics, skin, mar[0], mar[1], mar[2], mar[3],
                master ? Panel.Press.ON : moverMaster ? Panel.Press.HOVER : Panel.Press.NORMAL);
        Panel.ejectIcon(graphics, mar[0] + 2, mar[1] + 2 + mdown, master ? skin.onAccent() : skin.text());
        int[] modeList = legendModes();
        // One swatch per legend mode, filled with the same colour the cube uses for that mode.
        for (int i = 0; i < modeList.length; i++) {
            int[] l = legendRect(i);
            Panel.inset(graphics, skin, l[0], l[1], l[2], l[3], faceColor(modeList[i]));
        }
        // --- tooltips -----------------------------------------------------
        java.util.List<net.minecraft.network.chat.Component> tip = new java.util.ArrayList<>();
        // Hints are gathered from every hovered part into one list and shown as a single tooltip.
        if (moverMaster) tip.add(net.minecraft.network.chat.Component
                .translatable(master ? "gui.singulo.sides.master_on" : "gui.singulo.sides.master_off"));
        for (int channel = 0; channel < 2; channel++) {
            int[] r = sideTab(channel);
            if (Panel.inside(mouseX, mouseY, r[0], r[1], r[2], r[3])) {
                tip.add(net.minecraft.network.chat.Component.translatable(channel == 0
                        ? "gui.singulo.drone_port.sides.items" : "gui.singulo.drone_port.sides.crates"));
            }
        }
        for (int i = 0; i < modeList.length; i++) {
            int[] l = legendRect(i);
            if (Panel.inside(mouseX, mouseY, l[0], l[1], l[2], l[3])) {
                tip.add(net.minecraft.network.chat.Component.translatable("gui.singulo.sides.mode." + modeList[i]));
            }
        }
        // Hovering a face lists its name, the block next to that side, its mode, its eject bit,
        // the master state and a usage hint.
        if (hover != null) {
            tip.add(net.minecraft.network.chat.Component.translatable(
                    "gui.singulo.sides.face." + hover.name().toLowerCase(Locale.ROOT)));
            var level = net.minecraft.client.Minecraft.getInstance().level;
            if (level != null) {
                net.minecraft.world.level.block.state.BlockState portState = level.getBlockState(menu.pos());
                // Block states without the FACING property are treated as facing north when the
                // hovered face is turned into a world side.
                net.minecraft.core.Direction facing = portState.hasProperty(
                        io.github.zensavan.singulo.machine.AbstractMachineBlock.FACING)
                        ? portState.getValue(io.github.zensavan.singulo.machine.AbstractMachineBlock.FACING)
                        : net.minecraft.core.Direction.NORTH;
                // The neighbour is found by stepping from the port position in the direction
                // SideConfig.directionOf gives for the port's facing and the hovered face.
                net.minecraft.core.BlockPos target = menu.pos().relative(SideConfig.directionOf(facing, hover));
                tip.add(net.minecraft.network.chat.Component.translatable("gui.singulo.sides.adjacent",
                        level.getBlockState(target).getBlock().getName()));
            }
            tip.add(net.minecraft.network.chat.Component.translatable(
                    "gui.singulo.sides.mode." + SideConfig.mode(packed, hover)));
            tip.add(net.minecraft.network.chat.Component.translatable(
                    SideConfig.eject(packed, hover) ? "gui.singulo.sides.eject_on" : "gui.singulo.sides.eject_off"));
            tip.add(net.minecraft.network.chat.Component.translatable(
                    master ? "gui.singulo.sides.master_on" : "gui.singulo.sides.master_off"));
            tip.add(net.minecraft.network.chat.Component.translatable("gui.singulo.sides.hint")
                    .withStyle(style -> style.withColor(0xFF8A949E)));
        }
        // Tooltip lines wrap at 230 px.
        if (!tip.isEmpty()) Panel.tooltip(graphics, font, tip, 230, mouseX, mouseY);
        graphics.pose().popMatrix();
    }

    /** Channel tabs, master switch, then the cube (the press is resolved on
     *  release). */
    private boolean clickSides(double mouseX, double mouseY, int button) {
        // Click order inside the body is channel tabs, then master switch, then cube; the first
        // hit consumes the click.
        for (int channel = 0; channel < 2; channel++) {
            int[] r = sideTab(channel);
            if (Panel.inside(mouseX, mouseY, r[0], r[1], r[2], r[3])) { sidesChannel = channel; return true; }
        }
        int packed = sidesPacked();
        int[] mar = masterPos();
        if (Panel.inside(mouseX, mouseY, mar[0], mar[1], mar[2], mar[3])) {
            // Index 6 addresses the master eject switch.
            ClientPacketDistributor.sendToServer(new SideConfigPayload(menu.pos(), sidesChannel, 6,
                    SideConfig.ejectEnabled(packed) ? 0 : 4));
            return true;
        }
        // The cube hit area is a square with a half-size of 26 (twice CUBE_HALF) around its
        // centre. A press here is only recorded; mouseReleased decides between face click and
        // rotation.
        if (Math.abs(mouseX - cubeX()) < CUBE_HALF * 2 && Math.abs(mouseY - cubeY()) < CUBE_HALF * 2) {
            cubePress = button; pressX = mouseX; pressY = mouseY; cubeDragged = false;
            return true;
        }
        return false;
    }

    /** Face click — left click cycles the face's mode, right click toggles
     *  eject (bit 4). */
    private void clickFace(SideConfig.Face face, int button) {
        // Rebuilds the face's full value from the current packed config and changes one part of
        // it.
        int packed = sidesPacked();
        int mode = SideConfig.mode(packed, face);
        boolean eject = SideConfig.eject(packed, face);
        // Right click (button 1) flips eject; any other button advances the mode, wrapping 3 back
        // to 0.
        if (button == 1) eject = !eject;
        else mode = (mode + 1) % 4;
        // The face ordinal is the payload index (the master switch uses 6); the value is mode plus
        // 4 when eject is set, e.g. mode 2 with eject sends 6.
        ClientPacketDistributor.sendToServer(new SideConfigPayload(menu.pos(), sidesChannel, face.ordinal(),
                mode | (eject ? 4 : 0)));
    }

    @Override
    public void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor graphics,
                                   int mouseX, int mouseY, float partialTick) {
        // The popup is placed before drawing so the overPopup checks during this frame use the
        // current screen size.
        layoutPopups();
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // The popup is drawn after super so it lands above the page and the slots.
        if (sides.open) renderSides(graphics, mouseX, mouseY);
        // Popup bodies take the cursor: no hints from underneath them.
        if (overPopup(mouseX, mouseY)) return;
        graphics.pose().pushMatrix();
        graphics.nextStratum();   // tooltips above the GUI items
        int[] reset = resetRect();
        // Tooltip priority: reset cap first, then the rename hint over the title, then the frame
        // and stat areas, then the standard item tooltip.
        if (named() && Panel.inside(mouseX, mouseY, reset[0], reset[1], reset[2], reset[3])) {
            graphics.setTooltipForNextFrame(font,
                    net.minecraft.network.chat.Component.translatable("gui.singulo.android.rename.reset"),
                    mouseX, mouseY);
        } else if (!names.editing() && overName(mouseX, mouseY)) {
            graphics.setTooltipForNextFrame(font,
                    net.minecraft.network.chat.Component.translatable("gui.singulo.android.rename"),
                    mouseX, mouseY);
        } else if (renderFrameTooltips(graphics, mouseX, mouseY) || renderStatTooltips(graphics, mouseX, mouseY)) {
            // handled by the shared frame hints
        } else {
            this.extractTooltip(graphics, mouseX, mouseY);
        }
        graphics.pose().popMatrix();
    }

    @Override
    public void extractBackground(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The area() calls in the page drawers rebuild the hover regions each frame, so a region
        // from another page never lingers.
        clearStats();   // frame stats register themselves anew each frame
        drawFrame(graphics, mouseX, mouseY);
        // Page 1 is targets and page 2 shipments; any other page value draws the cargo page.
        switch (menu.page()) {
            case 1 -> {
                drawList(graphics, mouseX, mouseY);
                drawButtons(graphics, mouseX, mouseY);
                drawAuto(graphics, mouseX, mouseY);
            }
            case 2 -> drawShipments(graphics);
            default -> drawCargo(graphics);
        }
        // Reset cap for a custom port name.
        if (named()) {
            // Drawn in the background pass so the cap sits under labels and tooltips; its
            // rectangle matches the click test in mouseClicked.
            int[] reset = resetRect();
            boolean over = Panel.inside(mouseX, mouseY, reset[0], reset[1], reset[2], reset[3]);
            int down = Panel.button(graphics, skin, reset[0], reset[1], reset[2], reset[3],
                    over ? Panel.Press.HOVER : Panel.Press.NORMAL);
            // The reset glyph follows the button's press offset.
            NameEditor.drawReset(graphics, reset[0], reset[1] + down, false, 0, skin.text());
        }
    }

    /** CARGO (page 0) — crate slot, arrived and receive areas, energy gauge. */
    private void drawCargo(net.minecraft.client.gui.GuiGraphicsExtractor graphics) {
        int originX = leftPos;
        int originY = topPos;
        // Item shown ghosted in the empty crate slot: a fluid capsule on the fluid port, a packing
        // crate otherwise.
        var crate = new net.minecraft.world.item.ItemStack(
                net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(Singulo.id(
                        menu.fluid() ? "fluid_capsule" : "packing_crate")));
        // Walks the first 22 menu slots; slot 0 gets the ghost treatment and the rest get a frame
        // only while active, so inactive slots leave no empty outline.
        for (int index = 0; index < 22; index++) {
            Slot slot = menu.getSlot(index);
            if (index == 0) {
                // The crate slot shows the expected crate ghosted while empty.
                ghostSlot(graphics, originX + slot.x, originY + slot.y, slot, crate);
                // The crate hint area is registered only while the slot is empty, so it does not
                // compete with the held item's tooltip.
                if (!slot.hasItem()) area(slot.x, slot.y, 16, 16,
                        java.util.List.of(net.minecraft.network.chat.Component.translatable(
                                menu.fluid() ? "gui.singulo.fluid_drone_port.crates"
                                        : "gui.singulo.drone_port.crates")));
            } else if (slot.isActive()) Panel.slot(graphics, skin, originX + slot.x, originY + slot.y);
        }
        // ARRIVED area (18x54) for landed crates, marked with the OUT glyph.
        Panel.icon(graphics, originX + 138, originY + DronePortMenu.ARRIVED_Y + 18 + 4, Panel.Icon.OUT, skin.dim());
        // area() takes offsets relative to leftPos/topPos: this 18x54 region starts 1 px above
        // ARRIVED_Y at x 115.
        area(115, DronePortMenu.ARRIVED_Y - 1, 18, 54,
                java.util.List.of(net.minecraft.network.chat.Component.translatable(
                        menu.fluid() ? "gui.singulo.fluid_drone_port.arrived"
                                : "gui.singulo.drone_port.arrived")));
        // The fluid port swaps the item receive grid for two tanks: send reads value slots 8 and 9
        // and is sized to one capsule, receive reads slots 10 and 11 with the block entity's
        // receive capacity.
        if (menu.fluid()) {
            // Two tanks — send (one capsule load) and receive.
            drawTank(graphics, 30, DronePortMenu.CARGO_Y, 8,
                    9, FluidCapsuleItem.capacityMb(),
                    "gui.singulo.fluid_drone_port.send_tank");
            drawTank(graphics, 150, DronePortMenu.RECEIVE_Y,
                    10, 11,
                    FluidDronePortBlockEntity.receiveCapacity(),
                    "gui.singulo.fluid_drone_port.receive_tank");
        } else {
            // RECEIVE area (54x54) over the incoming slots.
            area(149, DronePortMenu.RECEIVE_Y - 1, 54, 54,
                    java.util.List.of(net.minecraft.network.chat.Component.translatable(
                            "gui.singulo.drone_port.receive")));
        }
        // Value slot 0 is stored energy and slot 1 capacity. A floor of 1 keeps a zero capacity
        // from dividing by zero, e.g. 500 of 2000 fills a quarter of the 52 px gauge.
        int max = Math.max(1, menu.value(1));
        Panel.gauge(graphics, skin, originX + 97, originY + DronePortMenu.ENERGY_Y,
                6, 52, menu.value(0) / (double) max, 0xFF78D2F0);
        area(97, DronePortMenu.ENERGY_Y, 6, 52,
                Panel.energyLines(menu.value(0), max));
    }

    /** Fluid tank card — fill gauge plus fluid and amount tooltip. */
    private void drawTank(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int x, int y,
                          int fluidSlot, int amountSlot, int capacity, String key) {
        int w = 52;
        int h = 52;
        // The tank's fluid and amount come from the two value slots the caller names.
        int fluidId = menu.value(fluidSlot);
        int amount = menu.value(amountSlot);
        int fx = leftPos + x;
        int fy = topPos + y;
        Panel.well(graphics, skin, fx, fy, w, h);
        java.util.List<net.minecraft.network.chat.Component> tip = new java.util.ArrayList<>();
        tip.add(net.minecraft.network.chat.Component.translatable(key));
        // Fluid ids are synced shifted by one so 0 means empty.
        if (fluidId > 0 && amount > 0) {
            var fluid = net.minecraft.core.registries.BuiltInRegistries.FLUID.byId(fluidId - 1);
            // The fraction is clamped to 1, e.g. 4000 in an 8000 tank gives 0.5, a 25 px fill of
            // the 50 px inner height starting at fy + 26, and the glass covers that same band.
            double f = Math.min(1.0, amount / (double) capacity);
            FluidGauge.draw(graphics, fx + 1, fy + 1, w - 2, h - 2, f, fluid);
            int fh = (int) Math.round((h - 2) * Math.min(1.0, f));
            int fy2 = fy + 1 + (h - 2) - fh;
            Panel.glass(graphics, fx + 1, fy2, w - 2, fh);
            tip.add(new net.neoforged.neoforge.fluids.FluidStack(fluid, 1).getHoverName().copy()
                    .withStyle(style -> style.withColor(0xFFDDE6EE)));
        }
        // Amount and capacity are formatted with grouping separators, e.g. 4,000 / 8,000.
        tip.add(net.minecraft.network.chat.Component.translatable(
                "gui.singulo.fluid_drone_port.amount", String.format("%,d", amount), String.format("%,d", capacity))
                .withStyle(style -> style.withColor(0xFF8A949E)));
        area(x, y, w, h, tip);
    }

    /** TARGETS — scroll list with name, DIST, COST, AUTO badge. */
    private void drawList(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int listX = leftPos + 8, listY = topPos + 22;
        int h = 78;
        // The list well is 196x78 at offset (8, 22): exactly six rows of 13 px.
        Panel.well(graphics, skin, listX, listY, 196, h);

        var targets = menu.targets();
        // Clamping here as well as on scroll keeps a shrinking list in range, e.g. 9 targets allow
        // offsets 0 to 3.
        scroll = Mth.clamp(scroll, 0, Math.max(0, targets.size() - 6));
        if (targets.isEmpty()) {
            AndroidStationScreen.fitCentered(graphics, font,
                    net.minecraft.network.chat.Component.translatable("gui.singulo.drone_port.no_targets"),
                    listX + 2, listY + (h - 8) / 2, 192, skin.dim());
            return;
        }
        int tier = crateTier();
        // A scrollbar appears when there are more targets than rows fit.
        int scrollW = targets.size() > 6 ? 5 : 2;
        int rowW = 196 - scrollW;
        for (int i = 0; i < 6; i++) {
            int index = scroll + i;
            if (index >= targets.size()) break;
            var target = targets.get(index);
            int rowY = listY + i * 13;
            // The selected row is the menu's synced selection, not a local click, so the highlight
            // follows the server's response.
            boolean selected = index == menu.selected();
            // Hover is frame-led: a popup body swallows that row's hover.
            boolean over = !overPopup(mouseX, mouseY) && Panel.inside(mouseX, mouseY, listX, rowY, rowW, 13);
            if (selected) graphics.fill(listX + 1, rowY + 1, listX + rowW, rowY + 13 - 1, skin.accent());
            else if (over) graphics.fill(listX + 1, rowY + 1, listX + rowW, rowY + 13 - 1, 0x30FFFFFF);
            int fg = selected ? skin.onAccent() : skin.text();
            // Synced distances, with a local compute for rows not covered yet.
            int dist = index < menu.distances().size() ? menu.distances().get(index) : distance(target);
            int cost = DroneCrateItem.cost(dist);
            // Cross-dimension (wormhole) route: mark the row.
            boolean cross = index < menu.dims().size() && !menu.dims().get(index).isEmpty();
            String distance = dist + "m";
            boolean reachable = DroneCrateItem.canReach(tier, dist);
            // The distance text is right-aligned 2 px inside the row; the name gets the space left
            // of it minus 6 px, after any auto or wormhole glyph has moved it right by 9 px each.
            int right = font.width(distance);
            int nameX = listX + 3;
            if (index == menu.autoTarget()) {
                Panel.autoIconSmall(graphics, nameX, rowY + 3, selected ? skin.onAccent() : 0xFFF0A040);
                nameX += 9;
            }
            if (cross) {
                graphics.text(font, "⦿", nameX, rowY + 3,
                        selected ? skin.onAccent() : 0xFFB48CFF, false);
                nameX += 9;
            }
            AndroidStationScreen.fit(graphics, font, placeName(menu.names().get(index), target), nameX, rowY + 3,
                    listX + rowW - right - 6 - nameX, fg);
            // An unreachable target turns its distance red regardless of selection.
            graphics.text(font, distance, listX + rowW - right - 2, rowY + 3,
                    reachable ? fg : 0xFFF06A6A, false);
            // Rich detail for the row.
            java.util.List<net.minecraft.network.chat.Component> tip = new java.util.ArrayList<>();
            tip.add(placeName(menu.names().get(index), target));
            tip.add(net.minecraft.network.chat.Component.translatable("gui.singulo.drone_port.target",
                    target.getX(), target.getY(), target.getZ()).withStyle(style -> style.withColor(0xFF8A949E)));
            if (cross) {
                tip.add(net.minecraft.network.chat.Component.translatable(
                        "gui.singulo.drone_port.via_wormhole", menu.dims().get(index))
                        .withStyle(style -> style.withColor(0xFFB48CFF)));
            }
            tip.add(net.minecraft.network.chat.Component.translatable("gui.singulo.drone_port.cost", cost));
            if (index == menu.autoTarget()) {
                tip.add(net.minecraft.network.chat.Component.translatable("gui.singulo.drone_port.auto.is_target")
                        .withStyle(style -> style.withColor(0xFFF0A040)));
            }
            // Without a crate (tier 0) the status 6 line is added, otherwise the status 7 line,
            // both in red.
            if (!reachable) {
                tip.add(net.minecraft.network.chat.Component.translatable(tier == 0
                        ? "gui.singulo.drone_port.status.6"
                        : "gui.singulo.drone_port.status.7")
                        .withStyle(style -> style.withColor(0xFFF06A6A)));
            }
            // Hover region per row, relative to the frame, matching the row drawn at listX and
            // rowY.
            area(8, 22 + i * 13,
                    rowW, 13, tip);
        }
        if (targets.size() > 6) {
            // Scroll thumb down the right edge.
            int thumbH = Math.max(6, (h - 2) * 6 / targets.size());
            int thumbY = listY + 1 + (h - 2 - thumbH) * scroll / Math.max(1, targets.size() - 6);
            graphics.fill(listX + 196 - 3, thumbY, listX + 196 - 1, thumbY + thumbH, skin.dim());
        }
    }

    private void drawButtons(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // While the cursor is over the popup no button here shows hover, matching the popup
        // swallowing clicks.
        boolean openPopup = overPopup(mouseX, mouseY);
        int[] send = sendRect();
        Panel.labelButton(graphics, font, skin, send[0], send[1], send[2], send[3],
                net.minecraft.network.chat.Component.translatable("gui.singulo.drone_port.send"),
                !canSend() ? Panel.Press.DISABLED
                        : !openPopup && Panel.inside(mouseX, mouseY, send[0], send[1], send[2], send[3])
                        ? Panel.Press.HOVER : Panel.Press.NORMAL);
        var status = new java.util.ArrayList<net.minecraft.network.chat.Component>();
        int sendStatus = menu.value(4);
        // The cost line (value slot 3) appears only while a target is selected.
        if (menu.selected() >= 0) {
            status.add(net.minecraft.network.chat.Component.translatable("gui.singulo.drone_port.cost",
                    menu.value(3)));
        }
        // A non-zero send status is shown only when nothing is staged; while staged the port
        // status already describes progress.
        if (!staged() && sendStatus != 0) {
            status.add(net.minecraft.network.chat.Component
                    .translatable("gui.singulo.drone_port.status." + sendStatus)
                    .withStyle(style -> style.withColor(0xFFF0B450)));
        }
        area(8, 103,
                48, 14, status);
        int[] cancel = cancelRect();
        Panel.labelButton(graphics, font, skin, cancel[0], cancel[1], cancel[2], cancel[3],
                net.minecraft.network.chat.Component.translatable("gui.singulo.drone_port.cancel"),
                !canCancel() ? Panel.Press.DISABLED
                        : !openPopup && Panel.inside(mouseX, mouseY, cancel[0], cancel[1], cancel[2], cancel[3])
                        ? Panel.Press.HOVER : Panel.Press.NORMAL);
        // The cancel hint area exists only while cancel is possible.
        if (canCancel()) {
            area(cancel[0] - leftPos, cancel[1] - topPos, cancel[2], cancel[3],
                    java.util.List.of(net.minecraft.network.chat.Component.translatable(
                            "gui.singulo.drone_port.cancel.hint")));
        }
    }

    // ---------------------------------------------------------------- AUTO
    // A threshold cycled through DronePortBlockEntity.AUTO_THRESHOLDS
    // (0 = off, -1 = when full).

    /** Shares the button row with SEND and CANCEL, right of CANCEL. */
    private int[] autoRect() {
        // 58x14 at x 108, right after CANCEL.
        return new int[] {leftPos + 8 + 100, topPos + 103, 58, 14};
    }

    private int[] registerRect() {
        int[] auto = autoRect();
        // REGISTER sits 2 px right of AUTO and is 36 wide, ending at frame x 204.
        return new int[] {auto[0] + auto[2] + 2, topPos + 103, 36, 14};
    }

    private void drawAuto(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        boolean openPopup = overPopup(mouseX, mouseY);
        // Clamp the synced index so a stale value stays inside the table.
        int mode = Mth.clamp(menu.value(6), 0,
                DronePortBlockEntity.AUTO_THRESHOLDS.length - 1);
        // Threshold 0 is off, -1 is when full, and any other value is a count or amount limit.
        int threshold = DronePortBlockEntity.AUTO_THRESHOLDS[mode];
        // Thresholds read as item counts on the item port and as amounts on
        // the fluid port.
        net.minecraft.network.chat.MutableComponent label = threshold == 0
                ? net.minecraft.network.chat.Component.translatable("gui.singulo.drone_port.auto.off")
                : threshold == -1
                ? net.minecraft.network.chat.Component.translatable("gui.singulo.drone_port.auto.full")
                : menu.fluid()
                ? net.minecraft.network.chat.Component.translatable("gui.singulo.fluid_drone_port.auto.amount",
                        java.math.BigDecimal.valueOf(FluidDronePortBlockEntity.autoThreshold(mode), 3)
                                .stripTrailingZeros().toPlainString())
                : net.minecraft.network.chat.Component.translatable("gui.singulo.drone_port.auto.count", threshold);
        int[] auto = autoRect();
        boolean overAuto = !openPopup && Panel.inside(mouseX, mouseY, auto[0], auto[1], auto[2], auto[3]);
        // Lit whenever a threshold is set, so hover only shows while AUTO is off.
        Panel.labelButton(graphics, font, skin, auto[0], auto[1], auto[2], auto[3], label,
                threshold != 0 ? Panel.Press.ON
                        : overAuto ? Panel.Press.HOVER : Panel.Press.NORMAL);
        int targetIndex = menu.autoTarget();
        // The synced auto-target index is resolved through partnerName, so an index outside the
        // target list reads as Elsewhere.
        net.minecraft.network.chat.Component targetName = targetIndex >= 0
                ? net.minecraft.network.chat.Component.translatable("gui.singulo.drone_port.auto.target",
                        partnerName(targetIndex))
                : net.minecraft.network.chat.Component.translatable("gui.singulo.drone_port.auto.none");
        net.minecraft.network.chat.MutableComponent autoHint = net.minecraft.network.chat.Component
                .translatable(menu.fluid() ? "gui.singulo.fluid_drone_port.auto.hint"
                        : "gui.singulo.drone_port.auto.hint");
        // The tooltip pairs the hint with the target line: amber when a target is set, grey when
        // none.
        area(auto[0] - leftPos, auto[1] - topPos, auto[2], auto[3], java.util.List.of(
                autoHint,
                targetName.copy().withStyle(style -> style.withColor(targetIndex >= 0 ? 0xFFF0A040 : 0xFF8A949E))));
        // REGISTER is disabled while no target is selected.
        int[] add = registerRect();
        int selected = menu.selected();
        boolean overAdd = !openPopup && Panel.inside(mouseX, mouseY, add[0], add[1], add[2], add[3]);
        // REGISTER is disabled while no target is selected, matching the click check that only
        // sends press(3) with a selection.
        Panel.labelButton(graphics, font, skin, add[0], add[1], add[2], add[3],
                net.minecraft.network.chat.Component.translatable("gui.singulo.drone_port.auto.register"),
                selected < 0 ? Panel.Press.DISABLED : overAdd ? Panel.Press.HOVER : Panel.Press.NORMAL);
        area(add[0] - leftPos, add[1] - topPos, add[2], add[3], java.util.List.of(
                net.minecraft.network.chat.Component.translatable("gui.singulo.drone_port.auto.register.hint"),
                targetName));
    }

    /** SHIPMENTS — six status rows. */
    private void drawShipments(net.minecraft.client.gui.GuiGraphicsExtractor graphics) {
        int listX = leftPos + 8, listY = topPos + 22;
        int h = 80;
        // 196x80 well at offset (8, 22), two px taller than the target list.
        Panel.well(graphics, skin, listX, listY, 196, h);
        boolean any = false;
        int nameW = 64;
        // The name column is 64 px; the bar starts 81 px into the well and is 196 - 81 - 46 = 69
        // px wide, leaving 46 px for the phase text.
        int barX = listX + 13 + nameW + 4;
        int barW = 196 - (barX - listX) - 46;                         // room left for the phase text
        for (int i = 0; i < 6; i++) {
            DronePortMenu.Ship ship = menu.ship(i);
            // Empty rows are skipped but keep their slot, so active rows stay at their fixed
            // position i and gaps can appear between them.
            if (ship.phase() == 0) continue;
            any = true;
            int rowY = listY + 3 + i * 13;
            // Direction 1 is outgoing; any other value is drawn as incoming.
            boolean outgoing = ship.dir() == 1;
            // Direction glyph: amber when sending, green when receiving.
            Panel.icon(graphics, listX + 3, rowY, outgoing ? Panel.Icon.OUT : Panel.Icon.IN,
                    outgoing ? 0xFFF0A040 : 0xFF5BD07E);
            net.minecraft.network.chat.Component name = partnerName(ship.partner());
            AndroidStationScreen.fit(graphics, font, name, listX + 13, rowY, nameW, skin.text());
            // Progress bar with a glass highlight.
            Panel.well(graphics, skin, barX, rowY + 1, barW, 6);
            // Permille is clamped to 0 to 1000 before scaling, e.g. 500 fills round(34.5) = 35 of
            // 69 px.
            int fill = Math.round(barW * Mth.clamp(ship.permille(), 0, 1000) / 1000f);
            if (ship.phase() == 1
                    || ship.phase() == 2) fill = 0;   // phases 1 and 2 show no progress
            if (fill > 0) {
                graphics.fill(barX, rowY + 1, barX + fill, rowY + 7, outgoing ? 0xFFF0A040 : 0xFF5BD07E);
                Panel.glass(graphics, barX, rowY + 1, fill, 6);
            }
            net.minecraft.network.chat.Component phase = net.minecraft.network.chat.Component
                    .translatable("gui.singulo.drone_port.phase." + ship.phase());
            // Phase 6 text is red, phase 1 amber, and the rest dim.
            AndroidStationScreen.fit(graphics, font, phase, barX + barW + 4, rowY, 40,
                    ship.phase() == 6 ? 0xFFF06A6A
                            : ship.phase() == 1 ? 0xFFF0B450 : skin.dim());
            var tip = new java.util.ArrayList<net.minecraft.network.chat.Component>();
            tip.add(net.minecraft.network.chat.Component.translatable(
                    outgoing ? "gui.singulo.drone_port.ship.out" : "gui.singulo.drone_port.ship.in", name));
            tip.add(net.minecraft.network.chat.Component
                    .translatable("gui.singulo.drone_port.phase." + ship.phase())
                    .withStyle(style -> style.withColor(0xFF8A949E)));
            // Only phase 4 adds a percentage line, from integer division, e.g. 537 permille shows
            // 53.
            if (ship.phase() == 4) {
                tip.add(net.minecraft.network.chat.Component.translatable(
                        "gui.singulo.drone_port.ship.progress", ship.permille() / 10));
            }
            // Hover region per row, 196x13 starting 2 px into the well.
            area(8, 24 + i * 13,
                    196, 13, tip);
        }
        // Shown only when all six rows are in phase 0.
        if (!any) AndroidStationScreen.fitCentered(graphics, font,
                net.minecraft.network.chat.Component.translatable("gui.singulo.drone_port.no_ships"),
                listX + 2, listY + (h - 8) / 2, 192, skin.dim());
    }

    /** The drone port's title field is editable. */
    @Override
    protected void extractLabels(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // The title is skipped while editing because the edit box covers that spot; an unnamed
        // port shows its coordinates.
        if (!names.editing()) AndroidStationScreen.fit(graphics, font,
                placeName(portName(), menu.pos()), titleLabelX, titleLabelY, titleWidth(), skin.text());
        graphics.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, skin.text(), false);
    }

    private void press(int id) {
        // Sends the id as an inventory button click for this container; with no game mode the
        // click is dropped.
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    // ---------------------------------------------------------------- input

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling moves the list only on the targets page, inside the list well and not over the
        // popup.
        if (menu.page() == 1
                && !overPopup(mouseX, mouseY)
                && Panel.inside(mouseX, mouseY, leftPos + 8, topPos + 22,
                        196, 78)) {
            // Each event moves one row whatever its magnitude: positive scrollY (wheel up) lowers
            // the offset, and the result is clamped to 0 to size - 6.
            scroll = Mth.clamp(scroll - (int) Math.signum(scrollY), 0,
                    Math.max(0, menu.targets().size() - 6));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        int scanCode = event.scancode();
        int modifiers = event.modifiers();
        // NameEditor results: 1 commit, 2 cancel, 3 consumed.
        return switch (names.key(keyCode, scanCode, modifiers)) {
            case 1 -> { removeWidget(names.commit(menu.containerId)); yield true; }
            case 2 -> { removeWidget(names.cancel()); yield true; }
            case 3 -> true;
            default -> super.keyPressed(event);
        };
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        double mouseX = event.x(), mouseY = event.y(); int button = event.button();
        // The popup's own drag gets the first claim on the gesture.
        if (sides.drag(leftPos, topPos, mouseX, mouseY)) return true;
        if (sides.open && cubePress >= 0) {
            // Dead zone: jittery presses stay a click, a real drag becomes
            // rotation.
            if (Math.abs(mouseX - pressX) + Math.abs(mouseY - pressY) > 3) cubeDragged = true;
            if (cubeDragged) cube.rotate(dragX, dragY);
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        double mouseX = event.x(), mouseY = event.y(); int button = event.button();
        // The popup's release handling runs first, matching the order in mouseDragged.
        if (sides.release()) return true;
        // Only the button that started the cube press resolves it, so a second button released
        // mid-drag is passed on.
        if (sides.open && cubePress >= 0 && button == cubePress) {
            if (!cubeDragged) {
                // Picking re-projects at the release point with the current rotation, so the face
                // under the cursor is the one clicked.
                SideConfig.Face face = cube.pick(cubeQuads(), mouseX, mouseY);
                if (face != null) clickFace(face, button);
            }
            // Clearing the press ends any rotation; later drags ignore the cube until a new press.
            cubePress = -1;
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x(), mouseY = event.y(); int button = event.button();
        // The popup is placed before hit testing so a resize since the last frame cannot shift the
        // target.
        layoutPopups();
        // Clicks on the popup chrome or body never reach the page below; only those at or below
        // the body top go to clickSides.
        if (sides.open
                && (sides.clickChrome(mouseX, mouseY) || sides.contains(mouseX, mouseY))) {
            if (sides.open && mouseY >= sides.bodyY()) clickSides(mouseX, mouseY, button);
            return true;
        }
        if (names.editing()) {
            EditBox box = names.box();
            // While editing, a click outside the box commits the name and is consumed; clicks
            // inside go to super so the box can handle them.
            if (box != null && !box.isMouseOver(mouseX, mouseY)) {
                removeWidget(names.commit(menu.containerId));
                return true;
            }
            return super.mouseClicked(event, doubleClick);
        }
        if (clickFrame(mouseX, mouseY, button)) return true;
        int[] reset = resetRect();
        // The reset cap is tested only while it is drawn (named and not editing).
        if (named() && Panel.inside(mouseX, mouseY, reset[0], reset[1], reset[2], reset[3])) {
            NameEditor.reset(menu.containerId); return true;
        }
        if (overName(mouseX, mouseY)) {
            // The box is laid 2 px left and 3 px above the label and 4 px wider than the title
            // area, seeded with the current name (empty when unnamed).
            EditBox box = names.open(font, leftPos + titleLabelX - 2, topPos + titleLabelY - 3,
                    titleWidth() + 4, portName());
            addRenderableWidget(box); setFocused(box);
            return true;
        }

        // Button ids: 100 + row selects a target, 0 send, 1 cancel, 2 auto, 3 register.
        if (menu.page() != 1) return super.mouseClicked(event, doubleClick);
        int listX = leftPos + 8, listY = topPos + 22;
        // The row comes from the offset inside the list plus the scroll, e.g. scroll 2 and a click
        // 30 px down gives row 2, index 4 and button id 104; clicks below the last target fall
        // through.
        if (Panel.inside(mouseX, mouseY, listX, listY, 196, 78)) {
            int index = scroll + (int) ((mouseY - listY) / 13.0);
            if (index >= 0 && index < menu.targets().size()) { press(100 + index); return true; }
        }
        int[] send = sendRect();
        if (Panel.inside(mouseX, mouseY, send[0], send[1], send[2], send[3])) {
            // Clicks on a disabled SEND or CANCEL are still consumed so they do not reach slots or
            // the frame beneath.
            if (canSend()) press(0);
            return true;
        }
        int[] cancel = cancelRect();
        if (Panel.inside(mouseX, mouseY, cancel[0], cancel[1], cancel[2], cancel[3])) {
            if (canCancel()) press(1);
            return true;
        }
        int[] auto = autoRect();
        // AUTO always sends id 2, with no local check.
        if (Panel.inside(mouseX, mouseY, auto[0], auto[1], auto[2], auto[3])) {
            press(2); return true;
        }
        int[] add = registerRect();
        if (Panel.inside(mouseX, mouseY, add[0], add[1], add[2], add[3])) {
            if (menu.selected() >= 0) press(3);
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }
}
