/*
 * Draws and drives the client console of an android station on top of FramedScreen. Every label,
 * bar and lamp reads the integer values of AndroidStationMenu through menu.value(n), and every
 * press is sent as handleInventoryButtonClick with a small button id. extractBackground draws
 * frames, ghosts, bars and buttons; extractLabels writes text over them; extractRenderState adds
 * hover tooltips; mouseClicked maps the same rectangles back to ids, so a layout change must be
 * made in all four. menu.ruleView() swaps the controls for the rule grid, menu.patrolling() swaps
 * the leader row for patrol buttons, and a NameEditor handles renaming.
 */
package io.github.zensavan.singulo.client;

import io.github.zensavan.singulo.android.AndroidKind;
import io.github.zensavan.singulo.android.AndroidStationBlockEntity;
import io.github.zensavan.singulo.android.AndroidStationMenu;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import org.jspecify.annotations.Nullable;

/**
 * Android station console.
 *
 * <p>Everything shown comes from {@link AndroidStationMenu}'s synced
 * values; every press is an inventory button click sent to the server.
 * Side slots sit on the left, info and controls on the right, with the
 * energy bar in its own column.
 */
public class AndroidStationScreen extends FramedScreen<AndroidStationMenu> {
    /** Panel x offset inside the frame. */
    private static final int INFO_X = 52;

    /** Every panel content row spans this width. */
    private static final int INFO_W = 162;

    /** Mode buttons row. */
    private static final int MODE_Y = 62;

    /**
     * Four mode buttons share the 162-pixel row at a 41-pixel stride; the first three are MODE_W
     * wide and modeW stretches the last so the row ends exactly at INFO_X + INFO_W.
     */
    private static final int MODES = 4;

    private static final int MODE_W = 38;

    /** Patrol button width; patrol buttons share the leader row. */
    private static final int PATROL_W = 52;

    /** Retreat stepper + recall button row. */
    private static final int RETREAT_Y = 82;

    /**
     * The stepper buttons are 16 pixels square: minus at the panel's left edge, plus 92 pixels in,
     * leaving the 74 pixels between them for the threshold label and its hover area.
     */
    private static final int MINUS_X = INFO_X;

    private static final int PLUS_X = INFO_X + 92;

    /**
     * The recall button takes the rest of the row: 110 + 52 = 162 = INFO_W, so it ends flush with
     * the panel's right edge.
     */
    private static final int RECALL_X = INFO_X + 110;

    private static final int RECALL_W = 52;

    /** Energy bar column. */
    private static final int BAR_X = 228;
    /**
     * Unit selector buttons are 12 wide with a 2-pixel gap; nameX shifts the name row right by two
     * of each, 28 pixels, when there are two units.
     */
    private static final int UNIT_W = 12;

    private static final int UNIT_GAP = 2;

    /** Follow-only / escort row; enabled only in follow mode. */
    private static final int ESCORT_Y = 102;

    /**
     * Width of the first escort button; the second is 80 wide at a stride of 82, so the pair spans
     * relative x 52 to 214, the full panel.
     */
    private static final int ESCORT_W = 79;

    /** Leader button row (patrol buttons in patrol mode). */
    private static final int LEADER_Y = 123;

    /** Name row and the status bars below it. */
    private static final int NAME_Y = 22;

    /**
     * The HP and charge bars sit 12 pixels apart below the name row; statBar draws both INFO_W -
     * 12 wide.
     */
    private static final int HP_Y = 37;
    private static final int CHARGE_Y = 49;

    /**
     * The energy gauge starts level with the name row and is 100 pixels tall; its 10-pixel width
     * is repeated in the tooltip hit test.
     */
    private static final int ENERGY_Y = 22;
    private static final int ENERGY_H = 100;

    /** Inline rename editor for the android's name. */
    private final NameEditor names = new NameEditor();

    /**
     * The frame is 248 by 240; the skin is set here so the first frame already has an accent, and
     * extractBackground rebuilds it every frame.
     */
    public AndroidStationScreen(AndroidStationMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 248, 240);
        skin = GuiSkin.android(accent());
    }

    /**
     * Value 7 holds the android kind as an ordinal; a negative or out-of-range value becomes null,
     * so the default accent is used instead of an array index failure.
     */
    private int accent() {
        int k = menu.value(7);
        return accentOf(k >= 0 && k < AndroidKind.values().length ? AndroidKind.values()[k] : null);
    }

    /** Per-kind accent color. */
    static int accentOf(@Nullable AndroidKind k) {
        // No kind gets the same color as BLADE.
        if (k == null) return 0x78E1FF;
        return switch (k) {
            case BLADE   -> 0x78E1FF; // light blue
            case KATANA  -> 0xFF3A54; // red
            case SABER   -> 0xFFC45A; // gold
            case WHIP    -> 0xFF6AC4; // pink
            case AXE     -> 0xFF6E40; // orange
            case BIT     -> 0xB080FF; // purple
            case GUNNER  -> 0x6EF0D2; // teal
            case SPARK   -> 0xF4F25A; // yellow
        };
    }

    /** Status lamp from the synced status code. */
    @Override
    protected Panel.Status status() {
        // Value 4 is the status code; any code not listed, negatives included, shows WARN.
        return switch (menu.value(4)) {
            case 3, 4, 11 -> Panel.Status.RUN;
            case 5, 6, 7, 9 -> Panel.Status.IDLE;
            default -> Panel.Status.WARN;
        };
    }

    /**
     * The lamp color is keyed off status(), so it follows the same grouping of codes.
     */
    @Override
    protected int statusColor() {
        return switch (status()) {
            case RUN -> 0xFF5BD07E;
            case IDLE -> 0xFFF0B450;
            default -> 0xFFF06A6A;
        };
    }

    @Override
    protected Component statusText() {
        // Status 2 formats value 15 with grouping separators in Locale.ROOT, so 12345 reads
        // "12,345" in any locale; status 7 turns the tick delay in value 8 into seconds rounded
        // up, so 21 ticks read 2 and 0 reads 0; every other code picks its key by number.
        int s = menu.value(4);
        int delay = menu.value(8);
        return switch (s) {
            case 2 -> Component.translatable(
                    "gui.singulo.android_station.status." + s,
                    String.format(java.util.Locale.ROOT, "%,d", menu.value(15)));
            case 7 -> Component.translatable(
                    "gui.singulo.android_station.status.waiting", (delay + 19) / 20);
            default -> Component.translatable("gui.singulo.android_station.status." + s);
        };
    }

    // ---- the right-side rule rail -------------------------------------------

    /** Rail entries 0 (the rule editor toggle) and 1. */
    @Override
    protected boolean railUsed(int index) {
        // Only entries 0 and 1 are drawn, and only entry 0 has an icon, a click action and a
        // tooltip.
        return index == 0 || index == 1;
    }

    @Override
    protected boolean railConnected(int index) {
        // Entry 1 always shows as connected; entry 0 only while the rule view is open.
        return index == 1 || menu.ruleView();
    }

    @Override
    protected void drawRail(GuiGraphicsExtractor g, int index, int x, int y, boolean hover) {
        // The gear takes the accent color while the rule view is open and the plain text color
        // otherwise.
        if (index == 0) Panel.gearIcon(g, x + 2, y + 2, menu.ruleView() ? skin.accent() : skin.text());
    }

    @Override
    protected boolean clickRail(int index, int mouseY) {
        // Other entries return false so the caller can handle the click.
        if (index != 0) return false;
        menu.setRuleView(!menu.ruleView());
        return true;
    }

    @Override
    protected Component railTooltip(int index) {
        if (index != 0) return null;
        return Component.translatable(menu.ruleView() ? "gui.singulo.android_station.rules.back"
                : "gui.singulo.android_station.rules");
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The superclass renders first, then the hovered item's tooltip; a frame or stat tooltip
        // ends the method early so none of the console tooltips below are set.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        extractTooltip(g, mouseX, mouseY);
        if (renderFrameTooltips(g, mouseX, mouseY) || renderStatTooltips(g, mouseX, mouseY)) return;
        if (menu.ruleView()) {
            // empty rule cells show the work console's column hints
            if (hoveredSlot != null && !hoveredSlot.hasItem()
                    && hoveredSlot.index >= 14
                    && hoveredSlot.index < 32) {
                // Rule cells are slots 14 through 31 read as four columns, so the column is the
                // offset modulo 4: slot 19 gives (19 - 14) % 4 = 1.
                int col = (hoveredSlot.index - 14) % 4;
                g.setTooltipForNextFrame(font, font.split(Component.translatable(
                        "gui.singulo.route." + WorkConsoleScreen.ROUTE_COL_KEYS[col] + ".hint"), 180), mouseX, mouseY);
            }
            return;
        }
        // the exact energy figure behind the bar
        if (Panel.inside(mouseX, mouseY, leftPos + BAR_X, topPos + ENERGY_Y, 10,
                ENERGY_H)) {
            // Value 0 is the stored energy and value 1 the capacity; the hit box matches the gauge
            // drawn in extractBackground.
            g.setComponentTooltipForNextFrame(font, Panel.energyLines(
                    menu.value(0), menu.value(1)),
                    mouseX, mouseY);
        }
        // Each mode button's hint is keyed by its index 0 to 3, using the same rectangles as the
        // click handler.
        for (int m = 0; m < MODES; m++) {
            if (Panel.inside(mouseX, mouseY, modeX(m), topPos + MODE_Y, modeW(m), 16)) {
                g.setTooltipForNextFrame(font,
                        font.split(Component.translatable("gui.singulo.android_station.mode." + m + ".hint"), 180),
                        mouseX, mouseY);
            }
        }
        if (menu.patrolling()) {
            // In patrol mode the leader row holds three buttons and the escort row becomes the
            // route, slots 6 to 13, whose hint shows only over an empty step.
            for (int i = 0; i < 3; i++) if (Panel.inside(mouseX, mouseY, patrolX(i), topPos + LEADER_Y, PATROL_W, 16))
                g.setTooltipForNextFrame(font, font.split(Component.translatable(PATROL_KEYS[i] + ".hint"), 180), mouseX, mouseY);
            if (hoveredSlot != null && !hoveredSlot.hasItem()
                    && hoveredSlot.index >= 6 && hoveredSlot.index < 14)
                g.setTooltipForNextFrame(font, font.split(Component.translatable("gui.singulo.android_station.route.hint"), 180), mouseX, mouseY);
        }
        // The 11-pixel reset button at the right end of the name row comes first; the rename hint
        // shows only when not editing, over the name minus its last 12 pixels, and only if a kind
        // is present.
        if (named() && Panel.inside(mouseX, mouseY, leftPos + INFO_X + INFO_W - 11, topPos + NAME_Y - 1, 11, 11))
            g.setTooltipForNextFrame(font, Component.translatable("gui.singulo.android.rename.reset"), mouseX, mouseY);
        else if (!names.editing() && Panel.inside(mouseX, mouseY, leftPos + nameX(), topPos + NAME_Y, nameW() - 12, 11) && menu.value(7) >= 0)
            g.setTooltipForNextFrame(font, Component.translatable("gui.singulo.android.rename"), mouseX, mouseY);
        // The hint covers the label between the stepper buttons; with a kind present it appends
        // the current HP and charge, values 5 and 6, in aqua.
        if (Panel.inside(mouseX, mouseY, leftPos + INFO_X + 16, topPos + RETREAT_Y, 74, 16)) {
            java.util.List<net.minecraft.util.FormattedCharSequence> tip = new java.util.ArrayList<>(font.split(
                    Component.translatable("gui.singulo.android_station.retreat.hint"), 180));
            if (menu.value(7) >= 0)
                tip.addAll(font.split(Component.translatable("gui.singulo.android_station.retreat.now",
                        menu.value(5), menu.value(6))
                        .withStyle(net.minecraft.ChatFormatting.AQUA), 180));
            g.setTooltipForNextFrame(font, tip, mouseX, mouseY);
        }
        // While orphaned the button reads link and has no recall hint.
        if (!orphanWaiting() && Panel.inside(mouseX, mouseY, leftPos + RECALL_X, topPos + RETREAT_Y, RECALL_W, 16))
            g.setTooltipForNextFrame(font, font.split(Component.translatable(
                    "gui.singulo.android_station.recall.hint", 64), 180), mouseX, mouseY);
        // Escort and leader tooltips exist only outside patrol mode, matching the rows the
        // background draws.
        if (menu.patrolling()) return;
        for (int m = 0; m < 2; m++) {
            if (Panel.inside(mouseX, mouseY, escortX(m), topPos + ESCORT_Y, escortW(m), 16))
                g.setTooltipForNextFrame(font,
                        font.split(Component.translatable(ESCORT_KEYS[m] + ".hint"), 180), mouseX, mouseY);
        }
        if (Panel.inside(mouseX, mouseY, leftPos + INFO_X, topPos + LEADER_Y, INFO_W, 16)) {
            // Members come from the item in slot 4; with none, the whole row shows the permit hint
            // instead.
            int members = permitMembers();
            if (members > 0) {
                // the leader button also lists the permit members
                java.util.List<net.minecraft.util.FormattedCharSequence> tip = new java.util.ArrayList<>();
                tip.addAll(font.split(Component.translatable(
                        "gui.singulo.android_station.permit.members", members), 180));
                List<io.github.zensavan.singulo.item.ShieldPermitItem.Member> ms =
                        io.github.zensavan.singulo.item.ShieldPermitItem.members(menu.getSlot(4).getItem());
                // At most eight names are listed; with 11 members the tooltip shows eight and a
                // more line carrying 11 - 8 = 3.
                for (int i = 0; i < Math.min(8, ms.size()); i++)
                    tip.add(Component.literal(" \u30fb" + ms.get(i).name())
                            .withStyle(net.minecraft.ChatFormatting.AQUA).getVisualOrderText());
                if (ms.size() > 8)
                    tip.add(Component.translatable("item.singulo.shield_permit.more", ms.size() - 8)
                            .withStyle(net.minecraft.ChatFormatting.GRAY).getVisualOrderText());
                tip.addAll(font.split(Component.translatable(
                        "gui.singulo.android_station.permit.others").withStyle(net.minecraft.ChatFormatting.GOLD), 180));
                tip.addAll(font.split(Component.translatable(
                        "gui.singulo.android_station.leader.hint"), 180));
                g.setTooltipForNextFrame(font, tip, mouseX, mouseY);
            } else g.setTooltipForNextFrame(font,
                    font.split(Component.translatable("gui.singulo.android_station.permit.hint"), 180), mouseX, mouseY);
        }
    }

    // ---- layout helpers ----------------------------------------------------

    /** x of mode button {@code i}. */
    private int modeX(int i) { return leftPos + INFO_X + i * 41; }

    /**
     * The last button takes the rest of the row: 162 - 3 * 41 = 39, one pixel wider than the
     * others.
     */
    private static int modeW(int i) {
        return i == 3 ? INFO_W - i * 41 : MODE_W;
    }

    // ---- patrol: order / night / dwell buttons in the leader row ----
    private static final String[] PATROL_KEYS = {
            "gui.singulo.android_station.patrol.order",
            "gui.singulo.android_station.patrol.night",
            "gui.singulo.android_station.patrol.dwell"};

    /**
     * Button ids sent for the order, night and dwell buttons, index-matched to PATROL_KEYS.
     */
    private static final int[] PATROL_BUTTONS = {13, 14, 15};

    /**
     * Patrol buttons step 55 pixels, at relative x 52, 107 and 162, the last ending at 214.
     */
    private int patrolX(int i) { return leftPos + INFO_X + i * 55; }

    private Component patrolLabel(int i) {
        // Value 13 is a bit set: bit 1 picks back-and-forth over loop and bit 2 turns night on;
        // value 14 is passed as the dwell label's argument.
        int f = menu.value(13);
        return switch (i) {
            case 0 -> Component.translatable(PATROL_KEYS[0]
                    + ((f & 1) != 0 ? ".back_and_forth" : ".loop"));
            case 1 -> Component.translatable(PATROL_KEYS[1]
                    + ((f & 2) != 0 ? ".on" : ".off"));
            default -> Component.translatable(PATROL_KEYS[2], menu.value(14));
        };
    }

    // ---- escort row (follow mode only) -------------------------------------
    private static final String[] ESCORT_KEYS = {
            "gui.singulo.android_station.follow_only",
            "gui.singulo.android_station.escort"};
    /**
     * Ids sent for the two escort buttons, index-matched to ESCORT_KEYS and to the selection held
     * in value 9.
     */
    private static final int[] ESCORT_BUTTONS = {AndroidStationBlockEntity.BUTTON_FOLLOW_ONLY, AndroidStationBlockEntity.BUTTON_ESCORT};

    private int escortX(int i) { return leftPos + INFO_X + i * 82; }
    private static int escortW(int i) { return i == 1 ? 80 : ESCORT_W; }

    /** Members granted by the permit in the permit slot. */
    private int permitMembers() {
        // Labels, background, tooltips and clicks all call this, and each call rereads the member
        // list from the permit stack.
        return io.github.zensavan.singulo.item.ShieldPermitItem.members(menu.getSlot(4).getItem()).size();
    }

    /** The selected leader's display name; the owner when none is picked. */
    private Component leaderName() {
        // Value 10 is a 1-based index into the leader list built from the permit and the owner; 0
        // or any index past the end shows the owner label. ownerId stays null when the client has
        // no loaded station block entity at the menu's position.
        int l = menu.value(10);
        java.util.UUID ownerId = null;
        if (minecraft != null && minecraft.level != null
                && minecraft.level.getBlockEntity(menu.pos()) instanceof AndroidStationBlockEntity station) {
            ownerId = station.owner();
        }
        List<io.github.zensavan.singulo.item.ShieldPermitItem.Member> leads =
                AndroidStationBlockEntity.leaders(menu.getSlot(4).getItem(), ownerId);
        return l > 0 && l <= leads.size() ? Component.literal(leads.get(l - 1).name())
                : Component.translatable("gui.singulo.android_station.leader.owner");
    }

    /** Follow mode is the only mode where the escort row applies. */
    private boolean following() { return menu.value(2) == 2; }

    // ---- unit selection ----------------------------------------------------

    /** The unit the buttons (and the name row) address. */
    private int selected() { return menu.value(11); }

    /**
     * Value 12 counts units; the selector appears only when it is above 1.
     */
    private boolean twoUnits() { return menu.value(12) > 1; }

    /** The name row starts after the unit selector buttons when there are two units. */
    private int nameX() { return INFO_X + (twoUnits() ? 2 * UNIT_W + 2 * UNIT_GAP : 0); }

    /**
     * The width shrinks by whatever nameX shifted, so the row always ends at INFO_X + INFO_W: 162
     * with one unit, 134 with two.
     */
    private int nameW() { return INFO_W - (nameX() - INFO_X); }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Labels use frame-relative coordinates, while the background, tooltip and click code add
        // leftPos and topPos.
        drawLabels(g);
        if (menu.ruleView()) {
            // the rule grid's column labels
            WorkConsoleScreen.routeLabels(g, font, AndroidStationMenu.RULE_COL_X, 36, 19, 52, skin.dim());
            return;
        }
        // The name is not drawn while the editor is open, and 13 pixels are left at the right for
        // the reset button.
        int kind = menu.value(7);
        if (!names.editing())
            fit(g, font, androidName(), nameX(), NAME_Y + 1, nameW() - 13, kind >= 0 ? skin.text() : skin.dim());
        if (twoUnits()) { // the [1][2] unit selector
            for (int u = 0; u < 2; u++)
                fitCentered(g, font, Component.literal(String.valueOf(u + 1)),
                        INFO_X + u * (UNIT_W + UNIT_GAP), NAME_Y + 1, UNIT_W,
                        u == selected() ? skin.onAccent() : skin.text());
        }
        // Value 9 is the escort choice, lighting the matching label in follow mode.
        int sel = menu.value(9);
        if (menu.patrolling()) {
            int f = menu.value(13);
            for (int i = 0; i < 3; i++) {
                // Only the night button lights, and only while bit 2 of the flags is set.
                boolean on = (i == 1 && (f & 2) != 0);
                fitCentered(g, font, patrolLabel(i),
                        INFO_X + i * 55 + 2, LEADER_Y + 4, PATROL_W - 4,
                        on ? skin.onAccent() : skin.text());
            }
            // the 8-step route numbered 1-8 along its row
            for (int i = 0; i < 8; i++) {
                // Empty route steps show their number, spaced 18 pixels apart from INFO_X + 9.
                if (!menu.getSlot(6 + i).hasItem())
                    fitCentered(g, font, Component.literal(String.valueOf(i + 1)), INFO_X + 9 + i * 18, ESCORT_Y + 6, 16, skin.dim());
            }
        } else {
        for (int i = 0; i < 2; i++) {
            // Outside follow mode both labels are dim; in follow mode the chosen one uses the
            // on-accent color.
            int c = !following() ? skin.dim() : (i == sel ? skin.onAccent() : skin.text());
            fitCentered(g, font, Component.translatable(ESCORT_KEYS[i]),
                    INFO_X + i * 82 + 2, ESCORT_Y + 4, escortW(i) - 4, c);
        }
        // Without permit members the row is dim text, and the background draws no button behind
        // it.
        if (permitMembers() > 0)
            fitCentered(g, font, Component.translatable(
                    "gui.singulo.android_station.leader", leaderName()), INFO_X + 2, LEADER_Y + 4, INFO_W - 4, skin.text());
        else
            fit(g, font, Component.translatable(
                    "gui.singulo.android_station.permit.none"), INFO_X, LEADER_Y + 4, INFO_W, skin.dim());
        } // end: escort/leader labels (non-patrol)
        // mode button labels — the active one reads in onAccent
        int mode = menu.value(2);
        // Value 2 is the current mode; an out-of-range mode lights no label.
        for (int i = 0; i < MODES; i++)
            fitCentered(g, font, Component.translatable("gui.singulo.android_station.mode." + i),
                    INFO_X + i * 41 + 2, MODE_Y + 4, modeW(i) - 4, i == mode ? skin.onAccent() : skin.text());
        // The label turns orange when HP, value 5, is above zero but below the threshold in value
        // 3: HP 20 with a threshold of 30 is orange, HP 0 is not.
        boolean retreat = menu.value(7) >= 0 && menu.value(5) > 0
                && menu.value(5) < menu.value(3);
        fitCentered(g, font, Component.translatable("gui.singulo.android_station.retreat",
                menu.value(3)), MINUS_X + 18, RETREAT_Y + 4, 72, retreat ? 0xFFC06A20 : skin.text());
        // an orphaned android's recall button reads "link"
        fitCentered(g, font, Component.translatable(
                orphanWaiting() ? "gui.singulo.android_station.link" : "gui.singulo.android_station.recall"),
                RECALL_X + 2, RETREAT_Y + 4, RECALL_W - 4, orphanWaiting() ? skin.onAccent() : skin.text());
    }

    /**
     * True only when not editing and a name is stored for the selected unit, which is when the
     * reset button is drawn and clickable.
     */
    private boolean named() {
        return !names.editing() && minecraft != null && minecraft.level != null
                && minecraft.level.getBlockEntity(menu.pos()) instanceof AndroidStationBlockEntity station
                && !station.name(selected()).isEmpty();
    }

    /** The stored name if set, else the kind's nickname, else the no-design line. */
    private Component androidName() {
        // Lookup order: the stored name for the selected unit, then the kind's nickname when value
        // 7 is a valid ordinal, then the no-design key.
        int k = menu.value(7);
        if (minecraft != null && minecraft.level != null
                && minecraft.level.getBlockEntity(menu.pos()) instanceof AndroidStationBlockEntity station
                && !station.name(selected()).isEmpty()) return Component.literal(station.name(selected()));
        if (k >= 0 && k < AndroidKind.values().length) return Component.translatable(AndroidKind.values()[k].nicknameKey());
        return Component.translatable("gui.singulo.android_station.no_design");
    }

    /**
     * Status 11 also counts as RUN in status() and lights the recall button.
     */
    private boolean orphanWaiting() {
        return menu.value(4) == 11;
    }

    @Override
    public boolean keyPressed(net.minecraft.client.input.KeyEvent event) {
        int keyCode = event.key();
        int scanCode = event.scancode();
        int modifiers = event.modifiers();
        // 1 commits, 2 cancels, 3 is swallowed by the editor
        return switch (names.key(keyCode, scanCode, modifiers)) {
            // Commit and cancel both return the widget to remove; any other result lets the
            // superclass handle the key, while code 3 keeps it from the superclass.
            case 1 -> { removeWidget(names.commit(menu.containerId)); yield true; }
            case 2 -> { removeWidget(names.cancel()); yield true; }
            case 3 -> true;
            default -> super.keyPressed(event);
        };
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x();
        double my = event.y();
        int button = event.button();
        // While editing, no console button is handled; a click on the box goes to the superclass.
        if (names.editing()) {
            // a click outside the box commits the name and is consumed
            EditBox box = names.box();
            if (box != null && !box.isMouseOver(mx, my)) { removeWidget(names.commit(menu.containerId)); return true; }
            return super.mouseClicked(event, doubleClick);
        }
        // Frame elements, such as the rail, get the click before anything else.
        if (clickFrame(mx, my, button)) return true;
        if (menu.ruleView()) return super.mouseClicked(event, doubleClick); // the rule grid takes slot clicks
        // Reset goes through NameEditor with the container id and consumes the click.
        if (named() && Panel.inside(mx, my, leftPos + INFO_X + INFO_W - 11, topPos + NAME_Y - 1, 11, 11)) { NameEditor.reset(menu.containerId); return true; }
        if (twoUnits() && minecraft != null && minecraft.gameMode != null) {
            for (int u = 0; u < 2; u++) // selector buttons, left of the name row
                if (Panel.inside(mx, my, leftPos + INFO_X + u * (UNIT_W + UNIT_GAP), topPos + NAME_Y - 1, UNIT_W, 11)) {
                    // Selector ids are 10 and 11 for units 1 and 2.
                    minecraft.gameMode.handleInventoryButtonClick(menu.containerId,
                            10 + u);
                    return true;
                }
        }
        // Opening needs a kind; the box sits 2 pixels left of and 3 above the name row and starts
        // with the stored name, or empty when the block entity isn't loaded.
        if (Panel.inside(mx, my, leftPos + nameX(), topPos + NAME_Y, nameW() - 12, 11) && menu.value(7) >= 0) {
            String existing = minecraft != null && minecraft.level != null
                    && minecraft.level.getBlockEntity(menu.pos()) instanceof AndroidStationBlockEntity station
                    ? station.name(selected()) : "";
            EditBox f = names.open(font, leftPos + nameX() - 2, topPos + NAME_Y - 3, nameW(), existing);
            addRenderableWidget(f); setFocused(f); return true;
        }
        if (minecraft != null && minecraft.gameMode != null) {
            // Each matching area overwrites id, so if areas overlap the last check wins; -1 means
            // nothing was hit and the click falls to the superclass. Modes send 0, 1, 2 and then
            // 12 for the fourth, and the stepper sends 3 and 4.
            int id = -1;
            for (int i = 0; i < MODES; i++)
                if (Panel.inside(mx, my, modeX(i), topPos + MODE_Y, modeW(i), 16)) id = i == 3 ? 12 : i;
            if (Panel.inside(mx, my, leftPos + MINUS_X, topPos + RETREAT_Y, 16, 16)) id = 3;
            else if (Panel.inside(mx, my, leftPos + PLUS_X, topPos + RETREAT_Y, 16, 16)) id = 4;
			else if (Panel.inside(mx, my, leftPos + RECALL_X, topPos + RETREAT_Y, RECALL_W, 16))
				// orphaned: button 6; otherwise recall, or button 16 with Shift held
                id = orphanWaiting() ? 6
					: Minecraft.getInstance().hasShiftDown()
						? 16 : 5;
            // In patrol mode the leader row sends 13 to 15; otherwise the escort row sends its two
            // ids, and the leader button sends 9 only while the permit has members.
            if (menu.patrolling()) {
                for (int i = 0; i < 3; i++)
                    if (Panel.inside(mx, my, patrolX(i), topPos + LEADER_Y, PATROL_W, 16)) id = PATROL_BUTTONS[i];
            } else {
                for (int i = 0; i < 2; i++)
                    if (Panel.inside(mx, my, escortX(i), topPos + ESCORT_Y, escortW(i), 16)) id = ESCORT_BUTTONS[i];
                if (permitMembers() > 0 && Panel.inside(mx, my, leftPos + INFO_X, topPos + LEADER_Y, INFO_W, 16)) id = 9;
            }
            if (id >= 0) { minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id); return true; }
        }
        return super.mouseClicked(event, doubleClick);
    }

    // ---- background --------------------------------------------------------

    private static net.minecraft.world.item.ItemStack item(String path) {
        // Builds a fresh stack of the registry item whose id Singulo.id makes from path, for ghost
        // icons.
        return new net.minecraft.world.item.ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(io.github.zensavan.singulo.Singulo.id(path)));
    }

    // dim ghost icons mark each empty side slot
    private static final int[] SIDE_SLOTS = {0, 1, 30, 2, 5, 3, 4, 31};
    /**
     * Ghosts and names are index-matched to SIDE_SLOTS: slot 0 gets the memory blade, slot 4 the
     * shield permit, slot 31 the weapon module.
     */
    private static final String[] SIDE_GHOSTS = {"android_memory_blade", "android_kit", "android_factory_print_unit",
            "android_transfer_upgrade", "android_production_upgrade", "android_repair_kit", "shield_permit",
            "android_weapon_module"};
    private static final String[] SIDE_NAMES = {"gui.singulo.android_station.memory", "gui.singulo.android_station.kit",
            "item.singulo.android_factory_print_unit", "gui.singulo.android_station.upgrade",
            "item.singulo.android_production_upgrade", "gui.singulo.android_station.stock",
            "gui.singulo.android_station.permit", "gui.singulo.android_station.weapon"};

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The skin is rebuilt each frame so the accent follows value 7 as it syncs, and clearStats
        // runs before any statBar call of this frame.
        skin = GuiSkin.android(accent());
        clearStats();
        drawFrame(g, mouseX, mouseY);
        int x = leftPos, y = topPos;
        for (int i = 0; i < SIDE_SLOTS.length; i++) {
            Slot s = menu.getSlot(SIDE_SLOTS[i]);
            ghostSlot(g, x + s.x, y + s.y, s, item(SIDE_GHOSTS[i]));
            // empty slots name what goes in them on hover
            if (!s.hasItem()) {
                // Only empty slots register a name, so a filled slot keeps its item's own tooltip.
                area(s.x, s.y, 16, 16, java.util.List.of(Component.translatable(SIDE_NAMES[i])));
            }
        }
        // Slots 6 to 31 cover both the route and the rule cells; isActive picks whichever set is
        // active.
        for (Slot slot : menu.slots) {
            // slot frames for the route and rule cells, whichever are active
            if (slot.isActive() && slot.index >= 6 && slot.index < 32)
                Panel.slot(g, skin, leftPos + slot.x, topPos + slot.y);
        }
        // Capacity is clamped to at least 1, so a zero capacity draws an empty gauge instead of
        // dividing by zero.
        int maxE = Math.max(1, menu.value(1));
        Panel.gauge(g, skin, leftPos + BAR_X, topPos + ENERGY_Y, 10, ENERGY_H,
                (double) menu.value(0) / maxE, 0xFF78D2F0);
        if (menu.ruleView()) return; // rule view draws no controls
        if (named()) {
            int resetX = leftPos + INFO_X + INFO_W - 11;
            boolean hover = Panel.inside(mouseX, mouseY, resetX, topPos + NAME_Y - 1, 11, 11);
            // The reset glyph's y is offset by the int Panel.button returns for that button.
            NameEditor.drawReset(g, resetX, topPos + NAME_Y - 1 + Panel.button(g, skin, resetX, topPos + NAME_Y - 1, 11, 11,
                    hover ? Panel.Press.HOVER : Panel.Press.NORMAL), false, 0, skin.text());
        }
        if (twoUnits()) for (int u = 0; u < 2; u++) { // the [1][2] selector
            int bx = leftPos + INFO_X + u * (UNIT_W + UNIT_GAP);
            button(g, bx, topPos + NAME_Y - 1, UNIT_W, 11, u == selected(),
                    Panel.inside(mouseX, mouseY, bx, topPos + NAME_Y - 1, UNIT_W, 11));
        }
        // HP and charge bars, zero while the android isn't out
        int st = menu.value(4);
        // Statuses 3 and up show the synced HP and charge, except 7 and 8: status 4 shows the
        // values, status 7 shows zero.
        boolean out = st >= 3 && st != 7 && st != 8;
        int hp = out ? menu.value(5) : 0;
        int charge = out ? menu.value(6) : 0;
        // HP and charge are percentages, so 75 fills three quarters of the bar.
        statBar(g, INFO_X, HP_Y, Panel.Icon.STAR, 0xFFD8506C, INFO_W - 12, hp / 100.0,
                0xFF60C080, List.of(Component.translatable("gui.singulo.android_station.hp").copy().append(" " + hp + "%")));
        statBar(g, INFO_X, CHARGE_Y, Panel.Icon.BOLT, 0xFF78D2F0, INFO_W - 12, charge / 100.0,
                0xFF78D2F0, List.of(Component.translatable("gui.singulo.android_station.charge").copy().append(" " + charge + "%")));
        int mode = menu.value(2);
        for (int i = 0; i < MODES; i++)
            button(g, modeX(i), topPos + MODE_Y, modeW(i), 16, i == mode,
                    Panel.inside(mouseX, mouseY, modeX(i), topPos + MODE_Y, modeW(i), 16));
        // The stepper buttons never light; they only show hover.
        button(g, leftPos + MINUS_X, topPos + RETREAT_Y, 16, 16, false,
                Panel.inside(mouseX, mouseY, leftPos + MINUS_X, topPos + RETREAT_Y, 16, 16));
        Panel.minusIcon(g, leftPos + MINUS_X + 6, topPos + RETREAT_Y + 6, skin.text());
        button(g, leftPos + PLUS_X, topPos + RETREAT_Y, 16, 16, false,
                Panel.inside(mouseX, mouseY, leftPos + PLUS_X, topPos + RETREAT_Y, 16, 16));
        Panel.plusIcon(g, leftPos + PLUS_X + 6, topPos + RETREAT_Y + 6, skin.text());
        button(g, leftPos + RECALL_X, topPos + RETREAT_Y, RECALL_W, 16,
                orphanWaiting(), // lit while orphaned
                Panel.inside(mouseX, mouseY, leftPos + RECALL_X, topPos + RETREAT_Y, RECALL_W, 16));
        if (menu.patrolling()) {
            // flag 4 outlines the route row
            if ((menu.value(13) & 4) != 0)
                g.outline(leftPos + 61 - 2, topPos + 104 - 2,
                        146, 20, 0xFFF06A6A);
            int f = menu.value(13);
            // Only the night button has an on state; order and dwell show hover only.
            boolean[] lit = {false, (f & 2) != 0, false};
            for (int i = 0; i < 3; i++)
                button(g, patrolX(i), topPos + LEADER_Y, PATROL_W, 16, lit[i],
                        Panel.inside(mouseX, mouseY, patrolX(i), topPos + LEADER_Y, PATROL_W, 16));
        } else {
        // escort row — lit in follow mode, greyed otherwise
        int escort = menu.value(9);
        // The chosen escort is value 9; its button lights only in follow mode.
        for (int i = 0; i < 2; i++) {
            boolean on = i == escort;
            boolean hover = Panel.inside(mouseX, mouseY, escortX(i), topPos + ESCORT_Y, escortW(i), 16);
            if (following())
                button(g, escortX(i), topPos + ESCORT_Y, escortW(i), 16, on, hover);
            else // greyed out outside follow mode
                Panel.button(g, skin, escortX(i), topPos + ESCORT_Y, escortW(i), 16, Panel.Press.DISABLED);
        }
        // The leader button is drawn only while the permit has members, the same condition that
        // makes it clickable.
        if (permitMembers() > 0)
            button(g, leftPos + INFO_X, topPos + LEADER_Y, INFO_W, 16, false,
                    Panel.inside(mouseX, mouseY, leftPos + INFO_X, topPos + LEADER_Y, INFO_W, 16));
        } // end: escort/leader buttons (non-patrol)
    }

    private void button(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean on, boolean hover) {
        // On wins over hover, so a lit button looks the same when hovered.
        Panel.button(g, skin, x, y, w, h, on ? Panel.Press.ON : hover ? Panel.Press.HOVER : Panel.Press.NORMAL);
    }

    // overflowing labels scale down to fit on one line
    static void fit(GuiGraphicsExtractor g, net.minecraft.client.gui.Font font, Component c, int x, int y, int max, int color) {
        // Text that fits is drawn as is; wider text is scaled by max / width, so 200 pixels into
        // 100 draws at half size. The y shift of lineHeight * (1 - s) / 2 keeps the smaller line
        // centered on the row, and the pose push and pop limit the scale to this call.
        int w = font.width(c);
        if (w <= max) { g.text(font, c, x, y, color, false); return; }
        float s = max / (float) w;
        g.pose().pushMatrix();
        g.pose().translate(x, y + font.lineHeight * (1 - s) / 2);
        g.pose().scale(s, s);
        g.text(font, c, 0, 0, color, false);
        g.pose().popMatrix();
    }

    static void fitCentered(GuiGraphicsExtractor g, net.minecraft.client.gui.Font font, Component c, int x, int y, int max, int color) {
        // Centering uses the clamped width, so overflowing text starts at x and fit then scales
        // it; 40 pixels of text in a 100-pixel box starts 30 pixels in.
        fit(g, font, c, x + (max - Math.min(font.width(c), max)) / 2, y, max, color);
    }

    private static int statusColor(int status) {
        return switch (status) {
            case 3, 4, 11 -> 0xFF2A8FB8;
            case 5, 6, 7, 9 -> 0xFFC08020;
            default -> 0xFFB05050;
        };
    }
}
