/*
 * Client screen for a dye station where the player picks a colour on an HSV wheel, a 16-step
 * brightness slider or a hex text box, then asks for it to be applied to the item in slot 5 using
 * ink from five dye slots. The screen stores hue, saturation and value as its state and derives
 * RGB from them on demand through rgb(). Every edit goes through send(), which forwards a changed
 * colour to the server as a menu button click with bit 0x1000000 set; button 0 requests the apply.
 * containerTick pulls the menu's synced colour back in, but not during a drag or when it matches
 * what was sent or shown.
 */
package io.github.zensavan.singulo.client;

import io.github.zensavan.singulo.dye.RgbDyeStationBlockEntity;
import io.github.zensavan.singulo.dye.RgbDyeStationMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.lwjgl.glfw.GLFW;

public class RgbDyeStationScreen extends FramedScreen<RgbDyeStationMenu> {
    /**
     * The wheel is a 32 by 32 grid of 2-pixel cells, so it spans 64 pixels, the size hard-coded in
     * pickWheel, overWheel and the drawing code.
     */
    private static final int CELLS = 32;
    private static final int CELL = 2;
    /**
     * The brightness slider has 16 discrete steps of 4 pixels each over the same 64-pixel height.
     */
    private static final int STEPS = 16;
    /**
     * Indexed by ink channel 0 to 4, in the same order as menu slots 0 to 4, menu.ink(c) and the
     * cost array.
     */
    private static final int[] INK_COLORS = {0xFFD83A3A, 0xFF4CB04C, 0xFF3A62D8, 0xFFF2F2F2, 0xFF2A2A30};
    private static final Item[] DYES = {Items.RED_DYE, Items.GREEN_DYE, Items.BLUE_DYE, Items.WHITE_DYE, Items.BLACK_DYE};

    private float hue;
    private float sat;
    private float val;
    /**
     * Last colour sent to or received from the server; -1 matches no masked 24-bit colour, and the
     * constructor replaces it at once through syncFrom.
     */
    private int sent = -1;
    /**
     * Set while a drag that started on the wheel or slider is in progress; they keep the gesture
     * alive outside the control's bounds and hold off server sync.
     */
    private boolean dragWheel;
    private boolean dragSlider;
    private EditBox hex;

    public RgbDyeStationScreen(RgbDyeStationMenu menu, Inventory inventory, Component component) {
        super(menu, inventory, component, 212, 194);
        syncFrom(menu.color());
    }

    @Override
    protected void init() {
        super.init();
        this.hex = new EditBox(this.font, this.leftPos + 124, this.topPos + 44, 64, 12,
                Component.translatable("gui.singulo.rgb_dye_station.hex"));
        // Seven characters fit a leading '#' plus six hex digits.
        this.hex.setMaxLength(7);
        this.hex.setValue(this.hexText());
        // The filter accepts partial input, including an empty box, so the user can erase and
        // retype; only complete values are acted on below.
        this.hex.setFilter(text -> text.matches("#?[0-9A-Fa-f]{0,6}"));
        this.hex.setResponder(text -> {
            String digits = text.startsWith("#") ? text.substring(1) : text;
            // Only a full six-digit value is parsed, which always fits in an int. The focus check
            // keeps text written by refreshHex, which only writes while the box is unfocused, from
            // being parsed and sent again.
            if (digits.length() == 6 && this.hex.isFocused()) {
                this.setFromRgb(Integer.parseInt(digits, 16));
                this.send();
            }
        });
        addRenderableWidget(this.hex);
    }

    private String hexText() {
        return String.format("#%06X", this.rgb());
    }

    private void refreshHex() {
        // Leaves the box alone while it is focused so colour changes never overwrite what the user
        // is typing; hex is still null when the constructor's syncFrom call reaches this.
        if (this.hex != null && !this.hex.isFocused()) {
            this.hex.setValue(this.hexText());
        }
    }

    /**
     * Adopts a colour from the server; recording it as sent stops send() from echoing it straight
     * back.
     */
    private void syncFrom(int rgb) {
        this.setFromRgb(rgb);
        this.sent = rgb;
        this.refreshHex();
    }

    /**
     * RGB to HSV conversion. Example: 0xFF8000 gives r=1, g≈0.502, b=0, so val=1, sat=1, h=0.502
     * and hue≈0.084. For greys delta is 0 and hue keeps its old value, so the knob keeps its angle
     * when saturation drops to zero.
     */
    private void setFromRgb(int rgb) {
        float r = ((rgb >> 16) & 0xFF) / 255f;
        float g = ((rgb >> 8) & 0xFF) / 255f;
        float b = (rgb & 0xFF) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float delta = max - min;
        this.val = max;
        // Black has max 0, so saturation is forced to 0 instead of dividing by zero.
        this.sat = max <= 0f ? 0f : delta / max;
        if (delta > 0f) {
            float h = max == r ? (g - b) / delta : max == g ? 2f + (b - r) / delta : 4f + (r - g) / delta;
            this.hue = Mth.positiveModulo(h / 6f, 1f);
        }
    }

    private int rgb() {
        // Masked to 24 bits so the value can be compared with sent and formatted as six hex
        // digits.
        return Mth.hsvToRgb(this.hue, this.sat, this.val) & 0xFFFFFF;
    }

    /**
     * Refreshes the hex box first so it follows wheel and slider changes, then sends only when the
     * colour differs from the last one sent, so a drag that stays in one cell sends nothing more.
     */
    private void send() {
        this.refreshHex();
        int rgb = this.rgb();
        if (rgb != this.sent && this.minecraft != null && this.minecraft.gameMode != null) {
            this.sent = rgb;
            // The 0x1000000 bit keeps every colour id distinct from 0, the apply button id, even
            // for black.
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 0x1000000 | rgb);
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        int synced = this.menu.color();
        // Adopts the menu's colour only when no drag is active and the value differs from both the
        // last sent colour and the one shown, so the server echoing this screen's own change does
        // nothing.
        if (!this.dragWheel && !this.dragSlider && synced != this.sent && synced != this.rgb()) {
            this.syncFrom(synced);
        }
    }

    /**
     * Maps the pointer to a grid cell, clamped to the grid, and takes that cell's hue and
     * saturation. Example: a pointer at leftPos+40, topPos+30 gives col 15, row 4. A press off the
     * disc returns false so the click can reach other handlers.
     */
    private boolean pickWheel(double mouseX, double mouseY) {
        float half = 64 / 2f;
        float cx = this.leftPos + 10 + half;
        float cy = this.topPos + 22 + half;
        float[] hs;
        int col = Mth.floor((mouseX - (cx - half)) / CELL);
        int row = Mth.floor((mouseY - (cy - half)) / CELL);
        col = Mth.clamp(col, 0, CELLS - 1);
        row = Mth.clamp(row, 0, CELLS - 1);
        hs = cellHueSat(col, row);
        if (hs == null && !this.dragWheel) {
            return false;
        }
        if (hs == null) {
            // Dragging outside the wheel keeps full saturation along the pointer's direction
            double angle = Math.atan2((float) (mouseY - cy), (float) (mouseX - cx));
            this.hue = Mth.positiveModulo((float) (angle / (Math.PI * 2)), 1f);
            this.sat = 1f;
        } else {
            this.hue = hs[0];
            this.sat = hs[1];
        }
        this.send();
        return true;
    }

    private void pickSlider(double mouseY) {
        // Each 4-pixel band is one step and the top is brightest: 30 pixels below the slider top
        // gives step 7 and val = 1 - 7/15 ≈ 0.533; clamping pins drags above or below the slider
        // at 1 or 0.
        int step = Mth.floor((mouseY - this.topPos - 22.0) / 4.0);
        step = Mth.clamp(step, 0, STEPS - 1);
        this.val = 1f - step / (float) (STEPS - 1);
        this.send();
    }

    /**
     * Maps a cell centre to u and v in [-1, 1] around the wheel centre and returns null outside
     * the unit circle. Hue is the angle, with screen y pointing down; saturation is the radius
     * scaled by 1.04 and capped at 1 so the outermost cells reach full saturation. Example: col 0,
     * row 16 gives u≈-0.969, v≈0.031, r≈0.969 and saturation 1.
     */
    private static float[] cellHueSat(int col, int row) {
        float u = (col + 0.5f) / CELLS * 2f - 1f;
        float v = (row + 0.5f) / CELLS * 2f - 1f;
        float r = (float) Math.sqrt(u * u + v * v);
        if (r > 1f) {
            return null;
        }
        float hue = Mth.positiveModulo((float) (Math.atan2(v, u) / (Math.PI * 2)), 1f);
        return new float[]{hue, Math.min(1f, r * 1.04f)};
    }

    /**
     * These hit boxes repeat the offsets used in extractBackground, so moving a control means
     * changing both.
     */
    private boolean overWheel(double mouseX, double mouseY) {
        return Panel.inside(mouseX, mouseY, this.leftPos + 10, this.topPos + 22, 64, 64);
    }

    private boolean overSlider(double mouseX, double mouseY) {
        return Panel.inside(mouseX, mouseY, this.leftPos + 80, this.topPos + 22, 8, 64);
    }

    private boolean overApply(double mouseX, double mouseY) {
        return Panel.inside(mouseX, mouseY, this.leftPos + 124, this.topPos + 24, 42, 16);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        event.scancode();
        event.modifiers();
        // While the hex box is focused, Enter commits by unfocusing and rewriting the box as
        // #RRGGBB, and every other key except Escape goes to the box and is consumed so typing
        // cannot trigger screen key bindings; Escape falls through to the default handling.
        if (this.hex != null && this.hex.isFocused()) {
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                this.hex.setFocused(false);
                this.refreshHex();
                return true;
            }
            if (key != GLFW.GLFW_KEY_ESCAPE) {
                this.hex.keyPressed(event);
                return true;
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        // Any click away from a focused hex box unfocuses it and restores the formatted colour.
        if (this.hex != null && this.hex.isFocused() && !this.hex.isMouseOver(mouseX, mouseY)) {
            this.hex.setFocused(false);
            this.refreshHex();
        }
        // The wheel is tried first; a press inside its square but off the disc is not consumed.
        if (button == 0 && overWheel(mouseX, mouseY) && pickWheel(mouseX, mouseY)) {
            this.dragWheel = true;
            return true;
        }
        if (button == 0 && overSlider(mouseX, mouseY)) {
            this.dragSlider = true;
            pickSlider(mouseY);
            return true;
        }
        if (button == 0 && overApply(mouseX, mouseY) && canApply()
                && this.minecraft != null && this.minecraft.gameMode != null) {
            // send() runs before button 0 so the server holds the current colour when the apply
            // request arrives.
            send();
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 0);
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        double mouseX = event.x();
        double mouseY = event.y();
        event.button();
        // Drags are routed by the flag set on press, not by the pointer position, so a gesture
        // keeps controlling its widget after leaving it.
        if (this.dragWheel) {
            pickWheel(mouseX, mouseY);
            return true;
        }
        if (this.dragSlider) {
            pickSlider(mouseY);
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        event.x();
        event.y();
        event.button();
        // Clearing both flags ends any drag and lets containerTick resume syncing.
        this.dragSlider = false;
        this.dragWheel = false;
        return super.mouseReleased(event);
    }

    /**
     * Checks locally, for the button state, that slot 5 holds an item and that each of the five
     * inks covers RgbDyeStationBlockEntity.cost for the current colour.
     */
    private boolean canApply() {
        if (this.menu.getSlot(5).getItem().isEmpty()) {
            return false;
        }
        int[] cost = RgbDyeStationBlockEntity.cost(this.rgb());
        for (int c = 0; c < 5; c++) {
            if (this.menu.ink(c) < cost[c]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        this.drawFrame(graphics, mouseX, mouseY);

        int ox = this.leftPos;
        int oy = this.topPos;
        int wx = ox + 10;
        int wy = oy + 22;
        int size = 64;
        Panel.well(graphics, this.skin, wx - 2, wy - 2, size + 4, size + 4);
        // Cells are drawn at the current brightness, so the wheel darkens as the slider moves.
        for (int row = 0; row < CELLS; row++) {
            for (int col = 0; col < CELLS; col++) {
                float[] hs = cellHueSat(col, row);
                if (hs == null) {
                    continue;
                }
                int color = 0xFF000000 | Mth.hsvToRgb(hs[0], hs[1], this.val);
                graphics.fill(wx + col * CELL, wy + row * CELL, wx + (col + 1) * CELL, wy + (row + 1) * CELL, color);
            }
        }
        float half = size / 2f;
        float angle = this.hue * 2f * (float) Math.PI;
        // Inverse of cellHueSat: dividing by 1.04 puts a saturation of 1 at radius 32/1.04 ≈ 30.8
        // pixels rather than at the very edge.
        int kx = wx + Math.round(half + (float) Math.cos(angle) * this.sat * half / 1.04f);
        int ky = wy + Math.round(half + (float) Math.sin(angle) * this.sat * half / 1.04f);
        // Three nested squares form the knob: a black border, a white ring and a centre in the
        // current colour.
        graphics.fill(kx - 3, ky - 3, kx + 3, ky + 3, 0xFF000000);
        graphics.fill(kx - 2, ky - 2, kx + 2, ky + 2, 0xFFFFFFFF);
        graphics.fill(kx - 1, ky - 1, kx + 1, ky + 1, 0xFF000000 | this.rgb());

        int slx = ox + 80;
        int slw = 8;
        Panel.well(graphics, this.skin, slx - 1, wy - 1, slw + 2, size + 2);
        float stepPx = size / (float) STEPS;
        // 16 bands of the current hue and saturation, 4 pixels each, brightest at the top.
        for (int step = 0; step < STEPS; step++) {
            float v = 1f - step / (float) (STEPS - 1);
            int color = 0xFF000000 | Mth.hsvToRgb(this.hue, this.sat, v);
            graphics.fill(slx, wy + Math.round(step * stepPx), slx + slw, wy + Math.round((step + 1) * stepPx), color);
        }
        // The marker snaps to the nearest step: val 0.533 gives round(0.467 * 15) = 7 and a marker
        // 28 pixels down.
        int sy = wy + Math.round(Math.round((1f - this.val) * (STEPS - 1)) * stepPx);
        graphics.fill(slx - 3, sy - 1, slx + slw + 3, sy + Math.round(stepPx) + 1, 0xFF000000);
        graphics.fill(slx - 2, sy, slx + slw + 2, sy + Math.round(stepPx), 0xFFFFFFFF);
        graphics.fill(slx, sy + 1, slx + slw, sy + Math.round(stepPx) - 1, 0xFF000000 | Mth.hsvToRgb(this.hue, this.sat, this.val));

        Slot target = this.menu.getSlot(5);
        ghostSlot(graphics, ox + target.x, oy + target.y, target, new ItemStack(Items.LEATHER_CHESTPLATE));

        boolean applyReady = this.canApply();
        Panel.labelButton(graphics, this.font, this.skin, ox + 124, oy + 24, 42, 16,
                Component.translatable("gui.singulo.rgb_dye_station.apply"),
                !applyReady ? Panel.Press.DISABLED : overApply(mouseX, mouseY) ? Panel.Press.HOVER : Panel.Press.NORMAL);

        int pvx = ox + 172;
        int pvy = oy + 24;
        Panel.well(graphics, this.skin, pvx - 1, pvy - 1, 18, 18);
        graphics.fill(pvx, pvy, pvx + 16, pvy + 16, 0xFF000000 | this.rgb());
        graphics.fill(pvx, pvy, pvx + 16, pvy + 1, 0x40FFFFFF);

        for (int c = 0; c < 5; c++) {
            Slot slot = this.menu.getSlot(c);
            ghostSlot(graphics, ox + slot.x, oy + slot.y, slot, new ItemStack(DYES[c]));
            int bx = ox + slot.x;
            int by = oy + slot.y + 19;
            Panel.well(graphics, this.skin, bx - 1, by - 1, 18, 6);
            // A full bar of 16 pixels stands for 64 ink units, so 40 units fill 10 pixels.
            int fill = Math.round(16f * this.menu.ink(c) / 64f);
            if (fill > 0) {
                graphics.fill(bx, by, bx + fill, by + 4, INK_COLORS[c]);
                graphics.fill(bx, by, bx + fill, by + 1, GuiSkin.mix(INK_COLORS[c], 0xFFFFFFFF, 0.4f));
            }
            int need = RgbDyeStationBlockEntity.cost(this.rgb())[c];
            if (need > 0) {
                // The cost marker uses the same scale and is capped at the bar's 16 pixels.
                int tick = Math.round(16f * need / 64f);
                graphics.fill(bx, by + 3, Math.min(bx + 16, bx + tick), by + 4, 0xFFFFE070);
            }
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        this.extractTooltip(graphics, mouseX, mouseY);
        // Tooltip areas are checked in a fixed order and the first match wins; the ink areas match
        // the wells drawn under each dye slot.
        if (overApply(mouseX, mouseY)) {
            graphics.setComponentTooltipForNextFrame(this.font, this.applyTooltip(), mouseX, mouseY);
            return;
        }
        if (Panel.inside(mouseX, mouseY, this.leftPos + 172, this.topPos + 24, 16, 16)) {
            graphics.setTooltipForNextFrame(this.font, Component.literal(String.format("#%06X", this.rgb())), mouseX, mouseY);
            return;
        }
        if (overWheel(mouseX, mouseY)) {
            graphics.setTooltipForNextFrame(this.font, Component.translatable("gui.singulo.rgb_dye_station.wheel"), mouseX, mouseY);
            return;
        }
        if (overSlider(mouseX, mouseY)) {
            graphics.setTooltipForNextFrame(this.font, Component.translatable("gui.singulo.rgb_dye_station.brightness"), mouseX, mouseY);
            return;
        }
        for (int c = 0; c < 5; c++) {
            Slot slot = this.menu.getSlot(c);
            if (Panel.inside(mouseX, mouseY, this.leftPos + slot.x - 1, this.topPos + slot.y + 18, 18, 6)) {
                graphics.setTooltipForNextFrame(this.font, Component.translatable("gui.singulo.rgb_dye_station.ink." + c, this.menu.ink(c), 64), mouseX, mouseY);
                return;
            }
        }
    }

    /**
     * Lists only inks the current colour uses, grey when enough is stored and red when short, then
     * warns if slot 5 is empty.
     */
    private List<Component> applyTooltip() {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("gui.singulo.rgb_dye_station.cost"));
        int[] cost = RgbDyeStationBlockEntity.cost(this.rgb());
        for (int c = 0; c < 5; c++) {
            if (cost[c] <= 0) {
                continue;
            }
            boolean enough = this.menu.ink(c) >= cost[c];
            int color = enough ? 0xFFC8C8C8 : 0xFFFF6060;
            lines.add(Component.translatable("gui.singulo.rgb_dye_station.cost." + c, cost[c]).withStyle(s -> s.withColor(color)));
        }
        if (this.menu.getSlot(5).getItem().isEmpty()) {
            lines.add(Component.translatable("gui.singulo.rgb_dye_station.no_target").withStyle(s -> s.withColor(0xFFFF9A50)));
        }
        return lines;
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        AndroidStationScreen.fit(graphics, this.font, this.title, this.titleLabelX, this.titleLabelY, this.titleWidth(), this.skin.text());
        graphics.text(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, this.skin.text(), false);
    }
}
