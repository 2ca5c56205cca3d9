/*
 * Draws the shared screen of three cosmic machines, choosing the instrument picture from menu
 * value 0 and reading every reading from synced menu values. Each frame, extractBackground first
 * calls clearStats, then draws the frame, works out one animation time, calls the drawing method
 * for that kind, and draws the two port buttons last. The drawing methods register panel-relative
 * tooltip areas through area, stat and statBar. extractRenderState shows these only when
 * renderFrameTooltips reports that no frame tooltip was drawn. portX and portY set the button
 * positions for both drawPorts and mouseClicked, so what is drawn and what is clickable line up,
 * and a click sends the port index to the server as a menu button id.
 */
package io.github.zensavan.singulo.client;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.cosmic.CosmicMenu;
import io.github.zensavan.singulo.energy.EnergyText;
import io.github.zensavan.singulo.energy.ItemCharging;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Screen shared by the cosmic machines. The menu's kind value picks what the
 * instrument well shows: a fluid reservoir (0), an energy accumulator (1) or
 * the spindle (anything else). Two I/O port buttons sit below the well.
 */
public final class CosmicScreen extends FramedScreen<CosmicMenu> {
    /**
     * Well origin and height, relative to the panel's top-left corner; the fill calls add leftPos
     * and topPos, but area calls take these values as they are.
     */
    private static final int WELL_X = 14;
    private static final int WELL_Y = 24;
    private static final int WELL_W = 84;
    private static final int WELL_H = 78;
    /**
     * Left edge of the stat rows drawn beside the reservoir and accumulator wells.
     */
    private static final int STAT_X = 108;

    /**
     * Accent colour; its low 24 bits are also reused with a varying alpha for the reservoir's
     * sweep lines.
     */
    private static final int GRAVITY = 0xFF8FE8FF;
    /** Colour of the flowing thread and the spool spokes. */
    private static final int THREAD = 0xFFFFEBC0;

    /**
     * Energy gauge position; BAR_H matches WELL_H, so the gauge spans the full well height.
     */
    private static final int BAR_X = 190;
    private static final int BAR_Y = 24;
    private static final int BAR_H = 78;
    /**
     * Side length of each square port button, used both for drawing and for the click hit box.
     */
    private static final int PORT_SIZE = 14;

    /**
     * Prefixes every key, so tr("state.0") looks up "gui.singulo.cosmic.state.0" with any format
     * arguments passed along.
     */
    private static Component tr(String key, Object... args) {
        return Component.translatable("gui.singulo.cosmic." + key, args);
    }

    /**
     * The panel is 212 by 206 pixels; the skin is set after super returns.
     */
    public CosmicScreen(CosmicMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 212, 206);
        this.skin = GuiSkin.COSMIC;
    }

    private int kind() {
        return menu.value(0);
    }

    /** Whether the current machine kind is doing work. */
    private boolean active() {
        // Each kind tests the value its own drawing treats as the reading: stored fluid (6) for
        // kind 0, stored energy (2) for kind 1, and the running flag (10) for the spindle.
        return switch (kind()) {
            case 0 -> menu.value(6) > 0;
            case 1 -> menu.value(2) > 0;
            default -> menu.value(10) != 0;
        };
    }

    /**
     * Game time is taken modulo one day and divided by 20, giving seconds in the range 0 to 1200,
     * so animations jump once a day. For example, game time 24050 with partial tick 0.5 gives 50.5
     * / 20 = 2.525. With no level loaded, the result is partialTick / 20.
     */
    private float time(float partialTick) {
        long day = minecraft != null && minecraft.level != null
                ? minecraft.level.getGameTime() % 24_000L : 0L;
        return (day + partialTick) / 20f;
    }

    /**
     * Smoothstep: the input is clamped to 0..1, then 3t² − 2t³ is returned; 0.25 maps to 0.15625
     * and 0.5 stays at 0.5.
     */
    private static float smooth(float value) {
        float t = Mth.clamp(value, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    @Override
    protected Panel.Status status() {
        // Menu value 1 is the machine state: 0 means running or idle depending on active(), 2
        // means idle, and any other number, including 1, means broken.
        return switch (menu.value(1)) {
            case 0 -> active()
                    ? Panel.Status.RUN : Panel.Status.IDLE;
            case 2 -> Panel.Status.IDLE;
            default -> Panel.Status.BROKEN;
        };
    }

    @Override
    protected int statusColor() {
        // Mirrors the branches of status(), so the colour always follows the same state choice.
        return switch (menu.value(1)) {
            case 0 ->
                    active() ? 0xFF5BD07E : 0xFFA3AEB8;
            case 2 -> 0xFFA3AEB8;
            default -> 0xFFF06A6A;
        };
    }

    @Override
    protected Component statusText() {
        // The key is built straight from the state number, so each possible state needs its own
        // "state.N" translation.
        return tr("state." + menu.value(1));
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Tooltip areas are cleared before any drawing method registers this frame's areas.
        clearStats();
        drawFrame(g, mouseX, mouseY);
        // A single time value is computed per frame and handed to whichever instrument is drawn.
        float t = time(partialTick);
        switch (kind()) {
            case 0 -> drawReservoir(g, t);
            case 1 -> drawAccumulator(g, t);
            default -> drawSpindle(g, t);
        }
        // Ports are drawn after the instrument, so they sit on top of it.
        drawPorts(g, mouseX, mouseY);
    }

    /** A left click on a port button sends that port's index to the server. */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDoublePress) {
        double mouseX = event.x();
        double mouseY = event.y();
        // Only a left click with a game mode present is handled; anything else, or a click outside
        // both ports, falls through to the superclass.
        if (event.button() == 0 && minecraft != null && minecraft.gameMode != null) {
            for (int i = 0; i < 2; i++) {
                if (Panel.inside(mouseX, mouseY, leftPos + portX(i), topPos + portY(), PORT_SIZE, PORT_SIZE)) {
                    // The loop index doubles as the button id (0 for left, 1 for right); returning
                    // true consumes the click.
                    minecraft.gameMode.handleInventoryButtonClick(menu.containerId, i);
                    minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1f));
                    return true;
                }
            }
        }
        return super.mouseClicked(event, isDoublePress);
    }

    /**
     * The centre depends on kind (148 for the accumulator, 134 for the reservoir, 164 otherwise).
     * The left port starts 23 px before the centre and the right port 9 px after it. For kind 1
     * this gives ports at 125..139 and 157..171.
     */
    private int portX(int index) {
        int center = kind() == 1 ? 148
                : kind() == 0 ? 134 : 164;
        return center + (index == 0 ? -23 : 9);
    }

    private int portY() {
        return kind() == 1 ? 88
                : kind() == 0 ? 82 : 92;
    }

    /** The two port mode buttons with a small indicator between them. */
    private void drawPorts(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int y = topPos + portY();
        int left = portX(0);
        int right = portX(1);
        // Midpoint between the left port's right edge and the right port's left edge; for kind 1,
        // (125 + 14 + 157) / 2 = 148, the kind's centre.
        int gauge = leftPos + (left + PORT_SIZE + right) / 2;
        g.fill(gauge - 4, y + 3, gauge + 4, y + 11, 0xFF3A3650);
        g.fill(gauge - 2, y + 5, gauge + 2, y + 9, GRAVITY);
        for (int i = 0; i < 2; i++) {
            int x = leftPos + portX(i);
            // Port modes come from menu values 12 and 13: 0 shows IN, 1 shows OUT, and any other
            // value shows IN_OUT.
            int mode = menu.value(12 + i);
            boolean hovered = Panel.inside(mouseX, mouseY, x, y, PORT_SIZE, PORT_SIZE);
            // Panel.button returns a vertical offset that is added to the icon's y, so the icon
            // moves with the pressed look.
            int yOffset = Panel.button(g, skin, x, y, PORT_SIZE, PORT_SIZE,
                    hovered ? Panel.Press.HOVER : Panel.Press.NORMAL);
            Panel.icon(g, x + 3, y + 3 + yOffset,
                    mode == 0 ? Panel.Icon.IN
                            : mode == 1 ? Panel.Icon.OUT
                            : Panel.Icon.IN_OUT,
                    mode == 0 ? GRAVITY
                            : mode == 1 ? 0xFFF0B450
                            : 0xFFFFFFFF);
            // The tooltip names the side and passes the mode's own translated name as an argument.
            area(portX(i), portY(), PORT_SIZE, PORT_SIZE, List.of(
                    tr("port." + (i == 0 ? "left" : "right"), tr("port.mode." + mode)),
                    tr("port.click")));
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The item tooltip always renders; stat tooltips render only when renderFrameTooltips
        // returns false.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        this.extractTooltip(g, mouseX, mouseY);
        if (!renderFrameTooltips(g, mouseX, mouseY)) {
            renderStatTooltips(g, mouseX, mouseY);
        }
    }

    private void well(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        Panel.well(g, skin, leftPos + x, topPos + y, w, h);
        // The skin's well is covered by an opaque fill the same size, so instruments draw on a
        // solid backdrop.
        g.fill(leftPos + x, topPos + y, leftPos + x + w, topPos + y + h, 0xFF060814);
    }

    /** Vertical energy gauge on the right edge, with its tooltip area. */
    private void energyBar(GuiGraphicsExtractor g, double fraction, List<Component> tip) {
        Panel.gauge(g, skin, leftPos + BAR_X, topPos + BAR_Y, 6, BAR_H, fraction, 0xFF78D2F0);
        // The tooltip area reaches one pixel past the 6 px gauge on every side.
        area(BAR_X - 1, BAR_Y - 1, 8, BAR_H + 2, tip);
    }

    private static String number(int value) {
        // Locale.ROOT with %,d always groups digits with commas, whatever the player's locale:
        // 1234567 becomes "1,234,567".
        return String.format(Locale.ROOT, "%,d", value);
    }

    private static String exactEnergy(long value) {
        return String.format(Locale.ROOT, "%,d", value);
    }

    /** Truncates a display string to the available pixel width. */
    private String fit(Component text, int maxWidth) {
        // Text that fits is returned unchanged. Otherwise it is cut to maxWidth minus the ellipsis
        // width, and the ellipsis is appended so the result still fits.
        String raw = text.getString();
        if (font.width(raw) <= maxWidth) {
            return raw;
        }
        return font.plainSubstrByWidth(raw, maxWidth - font.width("…")) + "…";
    }

    // =====================================================================
    //  The fluid reservoir
    // =====================================================================

    private void drawReservoir(GuiGraphicsExtractor g, float t) {
        int stored = menu.value(6);
        // Capacity is clamped to at least 1 so that the fill ratios below never divide by zero.
        int capacity = Math.max(1, menu.value(7));
        // The fluid id is sent shifted up by one, so 0 means no fluid; the registry is only
        // consulted while something is stored.
        Fluid fluid = stored > 0 && menu.value(11) > 0
                ? BuiltInRegistries.FLUID.byId(
                        menu.value(11) - 1)
                : null;
        Component name = fluid != null
                ? new FluidStack(fluid, 1).getHoverName()
                : tr("empty");
        Component amount = tr("amount", number(stored), number(capacity));

        int wellX = WELL_X;
        int wellY = WELL_Y;
        well(g, wellX, wellY, 92, WELL_H);

        // Rim, base and side rails, then the fluid drawn row by row as a bowl
        // whose depth and width grow with the fill level.
        int cx = leftPos + wellX + 46;
        int rim = topPos + wellY + 7;
        int base = topPos + wellY + WELL_H - 4;
        int frame = 0xFF3A3650;
        g.fill(cx - 30, rim - 5, cx + 30, rim, frame);
        g.fill(cx - 30, rim - 3, cx + 30, rim - 2, GRAVITY);
        g.fill(cx - 36, base, cx + 36, base + 2, frame);
        for (int side = -1; side <= 1; side += 2) {
            g.fill(cx + side * 30, rim, cx + side * 30 + 1, base, 0xFF55516F);
        }

        // Fill is raised to the power 0.55 so low levels look fuller; a quarter-full tank gives
        // about 0.47.
        float quantity = (float) Math.pow((double) stored / capacity, .55D);
        if (fluid != null) {
            // The bowl grows from 8 rows when nearly empty to base − rim − 3 = 64 rows when full,
            // with at least 4 rows. Its half-width scale grows from 4 to 23 px.
            int profileHeight = Math.max(4, Math.round(Mth.lerp(quantity, 8f, base - rim - 3)));
            float bowlWidth = Mth.lerp(quantity, 4f, 23f);
            for (int row = 0; row < profileHeight; row++) {
                // v runs from 0 at the rim downward. mass widens each row from 0.5 to 1 over the
                // first 70%, then brim tapers the last 30% along a quarter ellipse. A ±0.03 sine
                // ripple moves with time, and each row is at least 2 px wide.
                float v = row / (float) profileHeight;
                float mass = 0.5f + 0.5f * smooth(v / 0.7f);
                float brim = v <= 0.7f
                        ? 1f
                        : Mth.sqrt(Math.max(0f, 1f - Mth.square((v - 0.7f) / 0.3f)));
                float surface = mass + .03f * Mth.sin(v * 11f - t * 1.7f);
                int half = Math.max(1, Math.round(bowlWidth * surface * brim));
                FluidDraw.fill(g, fluid, cx - half, rim + row, half * 2, 1);
            }
        }
        for (int i = 0; i < 3; i++) {
            // Three lines sit a third of a cycle apart and advance 0.09 cycles per second. Their
            // alpha is 0x6E·sin(phase·π), so each line fades out at the rim and at the base.
            float phase = (t * .09f + i / 3f) % 1f;
            int y = rim + Math.round(phase * (base - rim - 4));
            int half = 28;
            g.fill(cx - half, y, cx + half, y + 1, ((int) (0x6E * Mth.sin(phase * Mth.PI)) << 24) | 0x8FE8FF);
        }

        area(wellX, wellY, 92, WELL_H, List.of(name, amount));

        // Stat rows are stacked 13 px apart.
        int y = WELL_Y + 2;
        stat(g, STAT_X, y, Panel.Icon.DROP, GRAVITY, fit(name, 86), skin.text(), List.of(name));
        y += 13;
        statBar(g, STAT_X, y, Panel.Icon.BOX, GRAVITY, 68,
                (double) stored / capacity, GRAVITY, List.of(amount));
        y += 13;
        // One decimal place: 250 of 1000 shows "25.0%".
        stat(g, STAT_X, y, Panel.Icon.PERCENT, skin.dim(),
                String.format(Locale.ROOT, "%.1f%%", 100.0 * stored / capacity),
                skin.text(), List.of(amount));
    }

    // =====================================================================
    //  The energy accumulator
    // =====================================================================

    private static int pastaColor(float fill) {
        int tungsten = 0xFF6A4CFF;
        int gold = 0xFFE85AC0;
        // Below half fill, the first two colours are mixed; above it, the second and third. The
        // final OR forces full alpha.
        int pasta = fill < .5f ? GuiSkin.mix(tungsten, gold, fill * 2f)
                : GuiSkin.mix(gold, 0xFFFFE0A0, (fill - .5f) * 2f);
        return pasta | 0xFF000000;
    }

    private void drawAccumulator(GuiGraphicsExtractor g, float t) {
        // Synced energy values count millions. Multiplying by a long literal widens them before
        // the product, so large readings do not overflow an int.
        long energy = menu.value(2) * 1_000_000L;
        long capacity = Math.max(1, menu.value(3)) * 1_000_000L;
        long in = menu.value(4) * 1_000_000L;
        long out = menu.value(5) * 1_000_000L;
        float fill = (float) ((double) energy / capacity);
        float closing = smooth(fill);
        MutableComponent amount = Component.literal(exactEnergy(energy) + " / " + exactEnergy(capacity));
        // Bands split at 35% and 72% fill and select the "phase.N" tooltip key.
        int band = fill < .35f ? 0 : fill < .72f ? 1 : 2;

        int wellX = WELL_X;
        int wellY = WELL_Y;
        well(g, wellX, wellY, 92, WELL_H);
        int cx = leftPos + wellX + 46;
        int top = topPos + wellY;
        // Both plates move inward from 7 to 21 px as fill rises; at half fill, smoothstep gives
        // 0.5 and the plates sit 14 px in.
        int topConduction = top + Math.round(Mth.lerp(closing, 7f, 21f));
        int bottomConduction = top + WELL_H - Math.round(Mth.lerp(closing, 7f, 21f));
        // On each side, a rail with notches every 3 px sits at ±38, and a guide line at ±24 runs
        // from each well edge to its plate.
        for (int side = -1; side <= 1; side += 2) {
            g.fill(cx + side * 38 - 2, top + 2, cx + side * 38 + 2, top + WELL_H - 2, 0xFFB98A4E);
            for (int y = top + 4; y < top + WELL_H - 2; y += 3) {
                g.fill(cx + side * 38 - 2, y, cx + side * 38 + 2, y + 1, 0xFF6A4830);
            }
            int x = side * 24;
            g.fill(cx + x, top + 2, cx + x + 1, topConduction, 0xFF7E7A9E);
            g.fill(cx + x, bottomConduction, cx + x + 1, top + WELL_H - 2, 0xFF7E7A9E);
        }
        g.fill(cx - 34, topConduction - 3, cx + 34, topConduction, 0xFF3A3650);
        g.fill(cx - 34, bottomConduction, cx + 34, bottomConduction + 3, 0xFF3A3650);
        int active = pastaColor(fill);
        g.fill(cx - 34, topConduction - 1, cx + 34, topConduction, active);
        g.fill(cx - 34, bottomConduction, cx + 34, bottomConduction + 1, active);
        // Segments stop wobbling and widen between 22% and 48% fill; reveal ramps between 58% and
        // 86%.
        float turn = smooth((fill - .22f) / .26f);
        float reveal = smooth((fill - .58f) / .28f);
        int rings = 5;
        int segments = 6;
        // The gap between the plates is split into five slices, one per ring, and each ring is
        // centred in its slice.
        float slice = (bottomConduction - topConduction) / 5f;
        float spacing = 10f;
        for (int i = 0; i < rings; i++) {
            int y = topConduction + Math.round(slice * (i + .5f));
            int color = i % 2 == 0 ? active : GuiSkin.mix(active, 0xFF201030, .25f);
            // The half-height lies between 2 and min(2, 0.3 × slice), and never drops below 1.
            // With the plates fully closed, the gap is 36 px, so slice is 7.2 and the half-height
            // stays 2.
            int half = Math.max(1, Math.round(Mth.lerp(reveal, 2f, Math.min(2f, slice * .3f))));
            for (int j = 0; j < segments; j++) {
                // The six segment centres fall at −25, −15, …, 25 from the centre. At full turn,
                // spread rounds 5.5 up to 6, so the 12 px segments on a 10 px pitch overlap into
                // solid bands. Swing and spin shrink to zero as turn reaches 1.
                float segmentX = -30f + spacing * (j + .5f);
                float swing = (1f - turn) * 1.5f * Mth.sin(t * 1.2f + i * 3.1f + j * 2.3f);
                int spread = Math.round(Mth.lerp(turn, 2f, spacing / 2f + .5f));
                int spin = Math.round((1f - turn) * 1.5f * Mth.cos(t * 1.0f + i * 1.7f + j));
                g.fill(Math.round(cx + segmentX + swing) - spread,
                        y + spin - half,
                        Math.round(cx + segmentX + swing) + spread,
                        y + spin + half,
                        color);
            }
        }
        // Three 2 px markers run down both rails at 0.9 cycles per second. The output colour is
        // drawn second, so it covers the input colour when both rates are non-zero.
        for (int i = 0; i < 3; i++) {
            int y = top + 2 + Math.round((t * .9f + i / 3f) % 1f * (WELL_H - 6));
            if (in > 0L) {
                g.fill(cx - 40, y, cx - 36, y + 2, 0xFFBFEFFF);
                g.fill(cx + 36, y, cx + 40, y + 2, 0xFFBFEFFF);
            }
            if (out > 0L) {
                g.fill(cx - 40, y, cx - 36, y + 2, 0xFFFFD890);
                g.fill(cx + 36, y, cx + 40, y + 2, 0xFFFFD890);
            }
        }

        area(wellX, wellY, 92, WELL_H,
                List.of(tr("phase." + band), amount));

        int y = WELL_Y + 2;
        stat(g, STAT_X, y, Panel.Icon.BOLT, 0xFF78D2F0,
                EnergyText.shortForm(energy), skin.text(), List.of(amount));
        y += 13;
        stat(g, STAT_X, y, Panel.Icon.IN, 0xFFBFEFFF,
                EnergyText.shortForm(in) + "/t", skin.text(),
                List.of(tr("rate_in", exactEnergy(in))));
        y += 13;
        stat(g, STAT_X, y, Panel.Icon.OUT, 0xFFFFD890,
                EnergyText.shortForm(out) + "/t", skin.text(),
                List.of(tr("rate_out", exactEnergy(out))));
        energyBar(g, (double) energy / capacity, List.of(amount));

        // Item charging: input slot, progress arrow, output slot.
        slotHint(g, 117, 66, 0, "neutrino_scanner", Component.translatable("gui.singulo.charge.in"));
        ItemStack held = menu.getSlot(0).getItem();
        int arrowX = Panel.arrowBetween(117, 163);
        Panel.arrow(g, skin, leftPos + arrowX, topPos + 66, ItemCharging.fraction(held));
        // The percentage tooltip is added only while an item sits in the input slot.
        if (!held.isEmpty()) {
            area(arrowX, 66, 22, 16, List.of(Component.translatable("gui.singulo.charge.progress",
                    Math.round(100f * ItemCharging.fraction(held)))));
        }
        slotHint(g, 163, 66, 1, "neutrino_scanner", Component.translatable("gui.singulo.charge.out"));
    }

    // =====================================================================
    //  The spindle
    // =====================================================================

    private void drawSpindle(GuiGraphicsExtractor g, float t) {
        // Progress is value 8 over value 9 and is 0 while value 9 is 0; 30 of 120 gives 0.25. A
        // positive value 9 also counts as warmed.
        boolean running = menu.value(10) != 0;
        int spin = menu.value(9);
        float progress = spin > 0
                ? menu.value(8) / (float) spin : 0f;
        boolean warmed = spin > 0;
        long energy = menu.value(2) * 1_000_000L;
        long capacity = Math.max(1, menu.value(3)) * 1_000_000L;
        int helium = menu.value(6);
        int heliumCap = Math.max(1, menu.value(7));
        MutableComponent amount = Component.literal(exactEnergy(energy) + " / " + exactEnergy(capacity));

        // This wider, shorter well holds the drum 22 px from its left edge and the spool 24 px
        // from its right edge, both centred vertically.
        int wellX = 18;
        int wellY = 24;
        int wellW = 170;
        int wellH = 42;
        well(g, wellX, wellY, wellW, wellH);
        int left = leftPos + wellX;
        int horizonCy = topPos + wellY + wellH / 2;
        int horizonX = left + 22;
        int spoolX = left + wellW - 24;
        drum(g, horizonX, horizonCy, running, t, warmed);

        // Caliper teeth between the drum and the spool.
        for (int i = 0; i < 2; i++) {
            // The jaws sit at 66 and 94 px into the well, and their gap narrows from 11 to 5 px
            // toward the spool.
            int fieldX = left + 66 + i * 28;
            int draft = i == 0 ? 11 : 5;
            g.fill(fieldX, horizonCy - draft - 3, fieldX + 3, horizonCy - draft + 2, 0xFF55516F);
            g.fill(fieldX, horizonCy + draft - 1, fieldX + 3, horizonCy + draft + 4, 0xFF55516F);
        }

        // Flowing thread from the drum to the spool.
        if (spin > 0) {
            // The thread is 2 px thick for its first 30%. A 3 px bright pulse repeats every 12 px
            // and moves 40 px per second.
            int fromX = horizonX + 15;
            int toX = spoolX - 4;
            for (int x = fromX; x < toX; x++) {
                float along = (x - fromX) / (float) (toX - fromX);
                int heightHere = along < .3f ? 2 : 1;
                boolean bright = Math.floorMod(x - (int) (t * 40), 12) < 3;
                g.fill(x, horizonCy, x + 1, horizonCy + heightHere, bright ? 0xFFFFFFFF : THREAD);
            }
            // A mound at the thread's start that shrinks as the spin progresses.
            int moundHalf = Math.max(1, Math.round(6f * (1f - .8f * progress)));
            g.fill(fromX - 1, horizonCy - moundHalf + 1, fromX + 5, horizonCy + moundHalf + 1, 0xFF3A3248);
        }
        spool(g, spoolX, horizonCy, progress, t, warmed);

        area(wellX, wellY, wellW, wellH,
                List.of(running ? tr("core.on") : tr("seed")));
        int stripY = 72;
        // Slot indices are 2 for the seed, 0 for the billet, 1 for the exotic input and 3 for the
        // output; each shows a ghost of the expected item while it is empty.
        slotHint(g, 25, stripY, 2, "singularity_seed",
            tr("slot.seed"));
        slotHint(g, 61, stripY, 0, "collapsar_billet",
            tr("slot.billet"));
        slotHint(g, 81, stripY, 1, "exotic_matter",
            tr("slot.exotic"));
        slotHint(g, 147, stripY, 3, "tidal_filament",
            tr("slot.output"));
        Panel.arrow(g, skin, leftPos + 81 + 26, topPos + stripY, progress);
        statBar(g, wellX + 2, stripY + 22, Panel.Icon.DROP, 0xFF7FB8E8, 62,
            (double) helium / heliumCap, 0xFF7FB8E8,
            List.of(tr("helium", number(helium), number(heliumCap))));
        stat(g, wellX + 86, stripY + 22, Panel.Icon.BOLT, 0xFF78D2F0,
            EnergyText.shortForm(energy), skin.text(), List.of(amount));
        energyBar(g, (double) energy / capacity, List.of(amount));
    }

    /** Translucent hint in a slot the player has not yet filled. */
    private void slotHint(GuiGraphicsExtractor g, int x, int y, int slot, String item, Component tip) {
        // The slot frame is always drawn; the ghost item, its overlay and the tooltip appear only
        // while the slot is empty.
        Panel.slot(g, skin, leftPos + x, topPos + y);
        if (menu.getSlot(slot).getItem().isEmpty()) {
            var stack = new ItemStack(BuiltInRegistries.ITEM.getValue(
                    Singulo.id(item)));
            g.fakeItem(stack, leftPos + x, topPos + y);
            g.pose().pushMatrix();
            // The overlay is moved to the next stratum so its translucent fill darkens the ghost
            // item beneath it.
            g.nextStratum();
            g.fill(leftPos + x, topPos + y, leftPos + x + 16, topPos + y + 16, 0xB0060814);
            g.pose().popMatrix();
            area(x, y, 16, 16, List.of(tip));
        }
    }

    /**
     * A ring of studs; while live, rotating dotted rings around a small black
     * core, warmer in colour once the thread is flowing.
     */
    private static void drum(
            GuiGraphicsExtractor g, int cx, int cy, boolean live, float t, boolean hot) {
        // Forty 2×2 studs lie on a circle of radius 17.
        for (int i = 0; i < 40; i++) {
            float a = i * Mth.TWO_PI / 40f;
            int px = cx + Math.round(Mth.cos(a) * 17f);
            int py = cy + Math.round(Mth.sin(a) * 17f);
            g.fill(px, py, px + 2, py + 2, 0xFF55516F);
        }

        // An idle drum shows only a 3×3 centre dot and skips the rings and the core.
        if (!live) {
            g.fill(cx - 1, cy - 1, cx + 2, cy + 2, 0xFF3A3650);
            return;
        }
        int base = hot ? 0xFFFFC890 : 0xFF8A6A58;
        // Rings sit at radii 7, 9, 11 and 13 with 10 + radius dots each. Angular speed is 20 /
        // radius, so inner rings turn faster, and the colour darkens from 0 at radius 7 to 0.75 at
        // radius 13.
        for (int radius = 7; radius <= 13; radius += 2) {
            int dots = 10 + radius;
            for (int i = 0; i < dots; i++) {
                float a = i * Mth.TWO_PI / dots + t * (20f / radius);
                int px = cx + Math.round(Mth.cos(a) * radius);
                int py = cy + Math.round(Mth.sin(a) * radius);
                // Every third dot is skipped so the rings read as turning.
                if (i % 3 != 0) {
                    g.fill(px, py, px + 1, py + 1, GuiSkin.mix(base, 0xFF201030, (radius - 7) / 8f));
                }
            }
        }
        for (int dy = -5; dy <= 5; dy++) {
            // Each row's half-width is round(√(26 − dy²)): 5 at the middle row and 1 at dy = ±5.
            int half = Math.round(Mth.sqrt(26 - dy * dy));
            g.fill(cx - half, cy + dy, cx + half + 1, cy + dy + 1, 0xFF000000);
        }
    }

    /** The spool: a dark disc whose wound core grows with the accumulated
     *  progress, with four spokes that turn while the thread flows. */
    private static void spool(
            GuiGraphicsExtractor g, int cx, int cy, float accumulated, float t, boolean flowing) {
        int wall = 16;
        // The wall disc has radius 16; the core grows from radius 5 at no progress to 14 when
        // complete.
        int coreRadius = 5 + Math.round(9f * accumulated);
        for (int dy = -wall; dy <= wall; dy++) {
            int half = Math.round(Mth.sqrt(wall * wall - dy * dy));
            g.fill(cx - half, cy + dy, cx + half + 1, cy + dy + 1, 0xFF3A3650);
        }
        // The core stays dark only while the thread is stopped and no progress has been made.
        int temperature = !flowing && !(accumulated > 0f) ? 0xFF2A2738 : 0xFFC89C68;
        for (int dy = -coreRadius; dy <= coreRadius; dy++) {
            int half = Math.round(Mth.sqrt(coreRadius * coreRadius - dy * dy));
            g.fill(cx - half, cy + dy, cx + half + 1, cy + dy + 1, temperature);
        }
        // Spokes stay at angle 0 unless flowing. The four spokes are 90° apart, run from radius 3
        // to 15, and use the thread colour inside the core.
        float phase = flowing ? t * 2.4f : 0f;
        for (int i = 0; i < 4; i++) {
            float a = phase + i * Mth.HALF_PI;
            for (int r = 3; r <= wall - 1; r++) {
                int px = cx + Math.round(Mth.cos(a) * r);
                int py = cy + Math.round(Mth.sin(a) * r);
                g.fill(px, py, px + 1, py + 1, r <= coreRadius ? THREAD : 0xFF7E7A9E);
            }
        }
        g.fill(cx - 1, cy - 1, cx + 2, cy + 2, 0xFF7E7A9E);
    }

}
