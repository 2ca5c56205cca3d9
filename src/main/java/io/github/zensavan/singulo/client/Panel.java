package io.github.zensavan.singulo.client;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.energy.EnergyText;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;
import org.joml.Vector2i;
import org.joml.Vector2ic;

/**
 * Machine-UI chrome helpers over {@link GuiGraphicsExtractor}: raised plates, bevel grooves,
 * a glowing sensor line, inset wells, gauges, buttons and small pixel icons. Every method
 * draws plain screen rects and keeps no state besides the {@link #CLICKABLE} hit-rect list.
 * Colors come from a {@link GuiSkin}; the skinless overloads use {@link GuiSkin#STANDARD}.
 */
final class Panel {
    // fixed palette, independent of the skin
    static final int BACKGROUND = 0xFFE9EDF0;
    static final int SEAM = 0xFFC4CAD0;
    static final int SHADE = 0xFFD6DBE0;

    static final int WELL = 0xFF39424A;
    static final int WELL_EDGE = 0xFF8B95A0;

    static final int TEXT = 0xFF3C4650;
    static final int GLOW = 0xFF78D2F0;
    static final int AMBER = 0xFFF0B450;
    static final int RED = 0xFFE86060;

    /**
     * Alpha 0x66 is about 40% and 0x2E about 18%.
     */
    private static final int SHADOW = 0x66000000;
    private static final int SHADOW_SOFT = 0x2E000000;

    /**
     * Hit-rects ({@code x0, y0, x1, y1}, screen px after the pose transform) of every
     * pressable control recorded by {@link #clickable}.
     */
    static final List<int[]> CLICKABLE = new ArrayList<>();

    /**
     * Only two opposite corners go through the pose, so the stored rect matches the drawn one for
     * translated or scaled poses. Call this while the pose used for drawing is active. Nothing in
     * this class removes entries.
     */
    static void clickable(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        Matrix3x2fStack pose = g.pose();
        Vector2f p0 = pose.transformPosition(x, y, new Vector2f());
        Vector2f p1 = pose.transformPosition(x + w, y + h, new Vector2f());
        CLICKABLE.add(new int[] {Math.round(p0.x), Math.round(p0.y), Math.round(p1.x), Math.round(p1.y)});
    }

    /**
     * Button states: normal raised, hover accent, pressed inset, on, disabled.
     */
    enum Press {
        NORMAL, HOVER, PRESSED, ON, DISABLED
    }

    /** Status glyphs of the device chips. */
    enum Status {
        /**
         * OFF has no case of its own in statusGlyph and falls to the default branch.
         */
        RUN, IDLE, WARN, NO_POWER, FULL, BROKEN, OFF
    }

    private Panel() {
    }

    /**
     * Raised plate with a drop shadow; the outline skips {@link GuiSkin#corner()} pixels
     * at each corner.
     */
    static void frame(GuiGraphicsExtractor g, GuiSkin s, int x, int y, int w, int h) {
        // soft shadow
        g.fill(x + 2, y + h, x + w + 1, y + h + 1, SHADOW);
        g.fill(x + w, y + 2, x + w + 1, y + h, SHADOW);
        // The soft band sits one pixel further out than the hard one, so the shadow fades over two
        // pixels.
        g.fill(x + 3, y + h + 1, x + w + 1, y + h + 2, SHADOW_SOFT);
        g.fill(x + w + 1, y + 3, x + w + 2, y + h + 1, SHADOW_SOFT);

        // Each outline edge is shortened by c at both ends, so c = 0 gives a closed square
        // outline.
        int c = s.corner();
        // outer outline: leaving the corners out gives the chopped silhouette
        g.fill(x + c, y, x + w - c, y + 1, s.outline());
        g.fill(x + c, y + h - 1, x + w - c, y + h, s.outline());
        g.fill(x, y + c, x + 1, y + h - c, s.outline());
        g.fill(x + w - 1, y + c, x + w, y + h - c, s.outline());

        // face + bevel one pixel inward
        g.fillGradient(x + 1, y + 1, x + w - 1, y + h - 1, s.face(), s.face2());
        g.fill(x + 1, y + 1, x + w - 1, y + 2, s.hi());
        g.fill(x + 1, y + 1, x + 2, y + h - 1, s.hi());
        g.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, s.lo());
        // The right shade starts at y + 2, so the top-right pixel keeps the highlight.
        g.fill(x + w - 2, y + 2, x + w - 1, y + h - 1, s.lo());

        // with a 2px corner, the inner corner pixels take the outline color
        if (c == 2) {
            g.fill(x + 1, y + 1, x + 2, y + 2, s.outline());
            g.fill(x + w - 2, y + 1, x + w - 1, y + 2, s.outline());
            g.fill(x + 1, y + h - 2, x + 2, y + h - 1, s.outline());
            g.fill(x + w - 2, y + h - 2, x + w - 1, y + h - 1, s.outline());
        }

        // a few procedural stars in the area under the top band
        if (s.stars()) {
            stars(g, x, y, w, h);
        }
    }

    // fixed-seed LCG so the star field stays in place from frame to frame; only the twinkle animates
    private static void stars(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        // Rows start at 20, just below the header band that ends at 18, and span max(10, h - 120)
        // rows. For h = 166 that covers rows 20..65.
        int top = 20, span = Math.max(10, h - 120);
        // Wrapping the clock every 100 s keeps the float small, so the sine input stays smooth.
        // The twinkle jumps once per wrap.
        float time = (Util.getMillis() % 100_000L) / 1000f;
        int seed = 7;
        for (int i = 0; i < 26; i++) {
            // Each star takes two LCG steps, one for x and one for y. From seed 7 the first step
            // gives 114404, so with w = 176 the star lands at sx = 4 + 114404 % 168 = 168. The
            // second step gives 130821 for the row.
            int next = (seed * 9301 + 49297) % 233280;
            // sx stays within 4..w - 5, which keeps stars off the 4px rim. This needs w > 8.
            int sx = 4 + next % (w - 8);
            seed = (next * 9301 + 49297) % 233280;
            int sy = top + seed % span;
            float tw = 0.5f + 0.5f * Mth.sin(time * 1.3f + i * 2.1f);
            // Every third star is brighter, with alpha 120..180 against 50..110 for the rest.
            int alpha = (int) (((i % 3 == 0) ? 120 : 50) + 60.0f * tw);
            g.fill(x + sx, y + sy, x + sx + 1, y + sy + 1, (alpha << 24) | 0xCFE0FF);
        }
    }

    /** Top band: title plate + the glowing sensor line + bevel groove under the title. */
    static void header(GuiGraphicsExtractor g, GuiSkin s, int x, int y, int w) {
        g.fillGradient(x + 3, y + 3, x + w - 3, y + 16, s.plate(), s.plate2());
        g.fill(x + 3, y + 16, x + w - 3, y + 17, s.seam());
        g.fill(x + 3, y + 17, x + w - 3, y + 18, s.seamHi());
        glowLine(g, s, x + 5, y + 3, w - 10);
    }

    /** Glowing sensor line: a one-pixel gradient from glow to glow2 (solid when they match). */
    static void glowLine(GuiGraphicsExtractor g, GuiSkin s, int x, int y, int w) {
        // Skins with a single glow color take one fill instead of w one-pixel fills.
        if (s.glow() != s.glow2()) {
            // max(1, w - 1) avoids dividing by zero at w = 1 and makes the last pixel exactly
            // glow2.
            for (int i = 0; i < w; i++) {
                g.fill(x + i, y, x + i + 1, y + 1,
                        GuiSkin.mix(s.glow(), s.glow2(), (float) i / Math.max(1, w - 1)));
            }
        } else {
            g.fill(x, y, x + w, y + 1, s.glow());
        }
    }

    /** Engraved groove: dark track with a light rim below. */
    static void groove(GuiGraphicsExtractor g, GuiSkin s, int x, int y, int w) {
        g.fill(x, y, x + w, y + 1, s.seam());
        g.fill(x, y + 1, x + w, y + 2, s.seamHi());
    }

    /**
     * Flat sheet plate: outline, face gradient, a top highlight and bottom shade, with a
     * one-pixel shadow to the bottom right.
     */
    static void sheet(GuiGraphicsExtractor g, GuiSkin s, int x, int y, int w, int h) {
        g.fill(x + 1, y + h, x + w + 1, y + h + 1, SHADOW);
        g.fill(x + w, y + 1, x + w + 1, y + h, SHADOW);
        // The outline is a full fill that the face then covers, which leaves a 1px border.
        g.fill(x, y, x + w, y + h, s.outline());
        g.fillGradient(x + 1, y + 1, x + w - 1, y + h - 1, s.face(), s.face2());
        g.fill(x + 1, y + 1, x + w - 1, y + 2, s.hi());
        g.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, s.lo());
    }

    /** Sunken inset: dark top/left, light bottom/right. */
    static void inset(GuiGraphicsExtractor g, GuiSkin s, int x, int y, int w, int h, int fill) {
        // The dark edges go first, and the light edges start one pixel in, so the top-right and
        // bottom-left corner pixels stay dark.
        g.fill(x, y, x + w, y + 1, s.dark());
        g.fill(x, y, x + 1, y + h, s.dark());
        g.fill(x + 1, y + h - 1, x + w, y + h, s.slotHi());
        g.fill(x + w - 1, y + 1, x + w, y + h, s.slotHi());
        // The fill covers only the interior, so the rim survives.
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, fill);
    }

    /** Item slot at the given item topleft: 18px inset around the 16px item cell. */
    static void slot(GuiGraphicsExtractor g, GuiSkin s, int ix, int iy) {
        // 18 is the 16px item cell plus a 1px rim on each side.
        inset(g, s, ix - 1, iy - 1, 18, 18, s.fill());
        g.fill(ix, iy, ix + 16, iy + 1, s.shade());
        g.fill(ix, iy, ix + 1, iy + 16, s.shade());
    }

    /** Display well: an inset whose rim sits one pixel outside the given rect. */
    static void well(GuiGraphicsExtractor g, GuiSkin s, int x, int y, int w, int h) {
        inset(g, s, x - 1, y - 1, w + 2, h + 2, s.fill());
    }

    /**
     * Glass tube capping a gauge fill: top rim bright (meniscus), left rim light,
     * right rim a touch shadowed.
     */
    static void glass(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        // Empty or negative sizes draw nothing.
        if (w <= 0 || h <= 0) {
            return;
        }
        g.fill(x, y, x + w, y + 1, 0x8CFFFFFF);
        g.fill(x, y + 1, x + 1, y + h, 0x59FFFFFF);
        // At w ≤ 2 the right rim would land on or right beside the left rim, so it is left out.
        if (w > 2) {
            g.fill(x + w - 1, y + 1, x + w, y + h, 0x40000000);
        }
    }

    /**
     * Vertical gauge: a {@link #well} filled from the bottom by {@code ratio} (clamped to 0..1)
     * with a liquid gradient and {@link #glass} rims, plus three graduation ticks.
     */
    static void gauge(GuiGraphicsExtractor g, GuiSkin s, int x, int y, int w, int h, double ratio, int liquid) {
        well(g, s, x, y, w, h);
        double clamped = Math.max(0.0, Math.min(1.0, ratio));
        // The fill rounds to whole rows, so h = 50 at ratio 0.33 gives 17 rows. A NaN ratio passes
        // the clamp as NaN and rounds to 0, which draws no fill.
        int fill = (int) Math.round(h * clamped);
        if (fill > 0) {
            g.fillGradient(x, y + h - fill, x + w, y + h,
                    GuiSkin.mix(liquid, 0xFFFFFFFF, 0.35f), GuiSkin.mix(liquid, 0xFF000000, 0.2f));
            glass(g, x, y + h - fill, w, fill);
        }
        // graduation ticks over the fill
        for (int i = 1; i < 4; i++) {
            // Ticks sit at quarter heights and are drawn after the fill so they stay visible. For
            // h = 50 they land at 13, 25 and 38, because Math.round takes 12.5 and 37.5 up.
            int ty = y + Math.round(h * i / 4f);
            g.fill(x + w - 2, ty, x + w, ty + 1, 0x73FFFFFF);
        }
    }

    /**
     * The 22px progress arrow: a highlight one pixel below, the arrow itself, then the lit
     * part for {@code ratio} progress from left to right. The silhouette comes from
     * {@link #arrowShape}.
     */
    static void arrow(GuiGraphicsExtractor g, GuiSkin s, int x, int y, double ratio) {
        // The highlight goes first and one pixel lower, so only its bottom edge shows under the
        // arrow.
        arrowShape(g, x, y + 1, s.arrowHi(), 22);
        arrowShape(g, x, y, s.arrow(), 22);
        // Ratio 0.5 lights 11 columns, all of them shaft. The head first lights at lit = 15,
        // because head column i needs 14 + i < width.
        int lit = (int) Math.round(22 * Math.max(0.0, Math.min(1.0, ratio)));
        if (lit > 0) {
            arrowShape(g, x, y, s.glow(), lit);
        }
    }

    /**
     * {@code x} that centers the 22px arrow in the gap between the slot at {@code leftX}
     * (right rim at {@code leftX + 17}) and the slot at {@code rightX} (left rim at {@code rightX - 1}).
     */
    static int arrowBetween(int leftX, int rightX) {
        // For leftX = 56 and rightX = 116 this gives (73 + 115 - 22) / 2 = 83, leaving 10px on
        // each side. With an odd gap, the integer division puts the spare pixel on the right.
        return ((leftX + 17) + (rightX - 1) - 22) / 2;
    }

    /**
     * Arrow silhouette: a shaft at mid-height (up to 16px) plus a stepped head from x 14 on;
     * {@code width} crops it from the right, so partial progress lights a prefix.
     */
    private static void arrowShape(GuiGraphicsExtractor g, int x, int y, int color, int width) {
        g.fill(x, y + 6, x + Math.min(width, 16), y + 10, color);
        for (int i = 0; i < 8; i++) {
            // Head column i spans rows i..15 - i, so the heights run 16, 14, ..., 2. The head
            // starts inside the 16px shaft and overlaps it at columns 14 and 15.
            if (14 + i >= width) {
                break;
            }
            g.fill(x + 14 + i, y + i, x + 15 + i, y + 16 - i, color);
        }
    }

    static final int CHIP_WIDTH = 19;

    /** Status chip: inset box with an LED and a status glyph, right-aligned to {@code rightX}; returns its left x. */
    static int chip(GuiGraphicsExtractor g, GuiSkin s, int rightX, int y, Status status, int led) {
        int x = rightX - CHIP_WIDTH;
        inset(g, s, x, y, CHIP_WIDTH, 11, s.chip());
        // This is a 3x3 LED with a white top-left pixel as a glint. The 7px glyph at x + 9 stays
        // inside the 19px chip.
        g.fill(x + 3, y + 4, x + 6, y + 7, led);
        g.fill(x + 3, y + 4, x + 4, y + 5, 0xFFFFFFFF);
        statusGlyph(g, x + 9, y + 2, status, led);
        return x;
    }

    /**
     * Small status glyphs of the device chips.
     */
    static void statusGlyph(GuiGraphicsExtractor g, int x, int y, Status state, int color) {
        switch (state) {
            case RUN -> {
                for (int i = 0; i < 4; i++) {
                    g.fill(x + 1 + i, y + i, x + 2 + i, y + 7 - i, color);
                }
            }
            case IDLE -> {
                g.fill(x, y + 5, x + 1, y + 6, color);
                g.fill(x + 3, y + 5, x + 4, y + 6, color);
                g.fill(x + 6, y + 5, x + 7, y + 6, color);
            }
            case WARN -> {
                g.fill(x + 3, y, x + 4, y + 4, color);
                g.fill(x + 3, y + 5, x + 4, y + 7, color);
            }
            // The bolt is 8 rows tall against 7 for the other glyphs, so it moves up one row.
            case NO_POWER -> boltIcon(g, x, y - 1, color);
            case FULL -> {
                g.outline(x, y, 7, 7, color);
                g.fill(x + 2, y + 2, x + 5, y + 5, color);
            }
            case BROKEN -> {
                for (int i = 0; i < 7; i++) {
                    g.fill(x + i, y + i, x + i + 1, y + i + 1, color);
                    g.fill(x + 6 - i, y + i, x + 7 - i, y + i + 1, color);
                }
            }
            // OFF lands here, and so would any status added without its own case.
            default -> {
                // power off: two bars
                g.fill(x + 1, y, x + 3, y + 7, color);
                g.fill(x + 4, y, x + 6, y + 7, color);
            }
        }
    }

    /**
     * Button frame and face for the given state. Enabled buttons record their hit-rect.
     * Returns the vertical offset for the label (1 while pressed).
     */
    static int button(GuiGraphicsExtractor g, GuiSkin s, int x, int y, int w, int h, Press state) {
        // The hit-rect is recorded before drawing. Disabled buttons are still drawn but never
        // become pressable.
        if (state != Press.DISABLED) {
            clickable(g, x, y, w, h);
        }
        boolean tilted = state == Press.PRESSED;
        int outline = state == Press.HOVER ? s.accent() : (state == Press.DISABLED ? s.lo() : s.outline());
        g.fill(x + 1, y, x + w - 1, y + 1, outline);
        g.fill(x + 1, y + h - 1, x + w - 1, y + h, outline);
        g.fill(x, y + 1, x + 1, y + h - 1, outline);
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, outline);

        int fx = x + 1, fy = y + 1, fw = w - 2, fh = h - 2;
        switch (state) {
            case ON -> {
                g.fillGradient(fx, fy, fx + fw, fy + fh, s.accent(), s.accent2());
                g.fill(fx, fy, fx + fw, fy + 1, s.accentHi());
                g.fill(fx, fy, fx + 1, fy + fh - 1, s.accentHi());
                g.fill(fx, fy + fh - 1, fx + fw, fy + fh, s.accentLo());
                g.fill(fx + fw - 1, fy + 1, fx + fw, fy + fh, s.accentLo());
            }
            case PRESSED -> {
                g.fill(fx, fy, fx + fw, fy + fh, s.button2());
                g.fill(fx, fy, fx + fw, fy + 1, s.buttonLo());
                g.fill(fx, fy, fx + 1, fy + fh, s.buttonLo());
            }
            case DISABLED -> g.fill(fx, fy, fx + fw, fy + fh, s.button2());
            default -> {
                g.fillGradient(fx, fy, fx + fw, fy + fh,
                        state == Press.HOVER ? s.hi() : s.button(), s.button2());
                g.fill(fx, fy, fx + fw, fy + 1, s.hi());
                g.fill(fx, fy, fx + 1, fy + fh - 1, s.hi());
                g.fill(fx, fy + fh - 1, fx + fw, fy + fh, s.buttonLo());
                g.fill(fx + fw - 1, fy + 1, fx + fw, fy + fh, s.buttonLo());
            }
        }
        // Only PRESSED shifts the label; ON and HOVER do not.
        return tilted ? 1 : 0;
    }

    static void labelButton(
            GuiGraphicsExtractor g,
            Font font,
            GuiSkin s,
            int x,
            int y,
            int w,
            int h,
            Component label,
            Press state
    ) {
        int press = button(g, s, x, y, w, h, state);
        int color = state == Press.ON ? s.onAccent() : (state == Press.DISABLED ? s.dim() : s.text());
        // The label is treated as 8px tall, with 2px of padding on each side.
        AndroidStationScreen.fitCentered(g, font, label, x + 2, y + (h - 8) / 2 + press, w - 4, color);
    }

    /**
     * Power switch: small square button with a pixel power glyph, green when on, red when off.
     */
    static void power(GuiGraphicsExtractor g, GuiSkin s, int x, int y, int size, boolean on, boolean hover) {
        int press = button(g, s, x, y, size, size, hover ? Press.HOVER : Press.NORMAL);
        // The on and off colors are fixed and ignore the skin.
        int color = on ? 0xFF3DBE66 : 0xFFD85050;

        // 7x7 pixel power glyph: a vertical stem plus an open ring.
        int gx = x + (size - 7) / 2, gy = y + (size - 7) / 2 + press;
        g.fill(gx + 3, gy, gx + 4, gy + 4, color);
        g.fill(gx + 1, gy + 1, gx + 2, gy + 2, color);
        g.fill(gx + 5, gy + 1, gx + 6, gy + 2, color);
        g.fill(gx, gy + 2, gx + 1, gy + 5, color);
        g.fill(gx + 6, gy + 2, gx + 7, gy + 5, color);
        g.fill(gx + 1, gy + 5, gx + 2, gy + 6, color);
        g.fill(gx + 5, gy + 5, gx + 6, gy + 6, color);
        g.fill(gx + 2, gy + 6, gx + 5, gy + 7, color);
    }

    // ---- side tabs ----

    /**
     * A 22px tall tab wing on the window edge at {@code (x, y)}, open to the left so it joins
     * the window. {@code wide} tabs (23px) paint the window face gradient, sampled at their real
     * position within {@code vTop}..{@code vTop + vSpan}, so they blend into the window; compact
     * tabs (21px) use the tab colors. {@code active} outlines the tab in the accent color.
     */
    static void railTab(
            GuiGraphicsExtractor g,
            GuiSkin s,
            int x,
            int y,
            boolean wide,
            boolean active,
            int vTop,
            int vSpan
    ) {
        int w = wide ? 23 : 21, h = 22;
        clickable(g, x, y, w, h);
        // shadow
        g.fill(x + 2, y + h, x + w + 1, y + h + 1, SHADOW);
        g.fill(x + w, y + 2, x + w + 1, y + h, SHADOW);
        // outline on top, bottom and right; no left edge
        g.fill(x, y, x + w - 1, y + 1, active ? s.accent() : s.outline());
        g.fill(x, y + h - 1, x + w - 1, y + h, active ? s.accent() : s.outline());
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, active ? s.accent() : s.outline());
        if (wide) {
            // face gradient in window space, so the tab matches the window face behind it
            g.fillGradient(x - 1, y + 1, x + w - 1, y + h - 1,
                    GuiSkin.mix(s.face(), s.face2(), (float) (y + 1 - vTop) / vSpan),
                    GuiSkin.mix(s.face(), s.face2(), (float) (y + h - 1 - vTop) / vSpan));
            g.fill(x - 1, y + 1, x + w - 1, y + 2, s.hi());
        } else {
            g.fillGradient(x + 1, y + 1, x + w - 1, y + h - 1,
                    active ? s.tabHi() : s.tab(), s.tab2());
            g.fill(x + 1, y + 1, x + w - 1, y + 2, s.tabHi());
        }
        // The bottom and right shade go on last, so both face variants get the same bevel.
        g.fill(x, y + h - 2, x + w - 1, y + h - 1, s.lo());
        g.fill(x + w - 2, y + 2, x + w - 1, y + h - 2, s.lo());
    }

    /** "Sides" glyph: a tiny isometric cube with differently colored faces. */
    static void sidesIcon(GuiGraphicsExtractor g, int x, int y) {
        // a small iso cube: top face / left / right
        int top = 0xFF5AA9E6, left = 0xFFF0A040, right = 0xFF58C27A;
        // top rhombus
        for (int i = 0; i < 4; i++) {
            g.fill(x + 7 - 2 * i, y + 2 + i, x + 9 + 2 * i, y + 3 + i, top);
            // The faces drawn below paint over most of the rhombus's lower half, leaving only its
            // row 6 band.
            g.fill(x + 1 + 2 * i, y + 6 + i, x + 15 - 2 * i, y + 7 + i, top);
        }
        // left face
        g.fill(x + 1, y + 7, x + 8, y + 13, left);
        g.fill(x + 1, y + 13, x + 8, y + 14, 0xFFC07A28);
        // right face
        g.fill(x + 8, y + 7, x + 15, y + 13, right);
        g.fill(x + 8, y + 13, x + 15, y + 14, 0xFF3E9A5C);
        // vertical ridge
        g.fill(x + 7, y + 6, x + 9, y + 14, 0xFFFFFFFF);
    }

    /**
     * A pixel glyph from an ASCII grid ('x' = on), drawn in a single color.
     */
    static void sprite(GuiGraphicsExtractor g, int x, int y, String[] rows, int color) {
        for (int r = 0; r < rows.length; r++) {
            // Any char other than 'x' is empty, and rows may differ in length; EJECT has a 10-char
            // row. An empty array draws nothing.
            for (int c = 0; c < rows[r].length(); c++) {
                if (rows[r].charAt(c) == 'x') {
                    g.fill(x + c, y + r, x + c + 1, y + r + 1, color);
                }
            }
        }
    }

    static void autoIcon(GuiGraphicsExtractor g, int x, int y, int color) {
        sprite(g, x, y, AUTO, color);
    }

    static void autoIconSmall(GuiGraphicsExtractor g, int x, int y, int color) {
        sprite(g, x, y, AUTO_SMALL, color);
    }

    static void boxIcon(GuiGraphicsExtractor g, int x, int y, int color) {
        sprite(g, x, y, BOX, color);
    }

    /**
     * The water drop plus a white highlight on its face.
     * {@code mostlyFull} slides the highlight bar down.
     */
    static void dropIcon(GuiGraphicsExtractor g, int x, int y, int color, boolean mostlyFull) {
        sprite(g, x, y, DROP, color);
        int hi = 0xFFFFFFFF;
        g.fill(x + 3, y + 3, x + 4, y + 6, hi);
        // mostlyFull moves the crossbar from row 3 to row 5, the bottom of the vertical highlight.
        g.fill(x + 2, mostlyFull ? y + 5 : y + 3, x + 5, mostlyFull ? y + 6 : y + 4, hi);
    }

    static void ejectIcon(GuiGraphicsExtractor g, int x, int y, int color) {
        sprite(g, x, y, EJECT, color);
    }

    static void plusIcon(GuiGraphicsExtractor g, int x, int y, int color) {
        sprite(g, x, y, PLUS, color);
    }

    static void minusIcon(GuiGraphicsExtractor g, int x, int y, int color) {
        // MINUS is a single row, and the offset of 2 lines it up with the middle row of the 5-row
        // PLUS.
        sprite(g, x, y + 2, MINUS, color);
    }

    static void structureIcon(GuiGraphicsExtractor g, int x, int y, int color) {
        sprite(g, x, y, STRUCTURE, color);
    }

    /**
     * Painted down arrow: a highlight pass one pixel lower, then the arrow itself.
     */
    static void downArrow(GuiGraphicsExtractor g, GuiSkin s, int x, int y) {
        for (int pass = 0; pass < 2; pass++) {
            int color = pass == 0 ? s.arrowHi() : s.arrow();
            int off = pass == 0 ? 1 : 0;
            // Pass 0 draws the highlight one pixel lower, and pass 1 draws the arrow on top. The
            // stem is 3px wide, and the head narrows through 9, 7, 5, 3 and 1.
            g.fill(x + 3, y + off, x + 6, y + 5 + off, color);
            for (int i = 0; i < 5; i++) {
                g.fill(x + i, y + 4 + i + off, x + 9 - i, y + 5 + i + off, color);
            }
        }
    }

    static void gearIcon(GuiGraphicsExtractor g, int x, int y, int color) {
        sprite(g, x, y, GEAR, color);
    }

    /** Mini lightning bolt (no-power chip). */
    static void boltIcon(GuiGraphicsExtractor g, int x, int y, int color) {
        for (int[] cell : new int[][] {{4, 0, 2, 2}, {3, 2, 2, 2}, {2, 4, 4, 1}, {4, 5, 2, 1}, {3, 6, 2, 2}}) {
            g.fill(x + cell[0], y + cell[1], x + cell[0] + cell[2], y + cell[1] + cell[3], color);
        }
    }

    private static final String[] AUTO =
            {"...xxxx..", "x.x....x.", "xx......x", "xxxx....x", "........x", "x........", "x....xxxx", "x......xx", ".x....x.x", "..xxxx..."};
    private static final String[] AUTO_SMALL =
            {"..xxx.x", ".x...xx", "x...xxx", "x.....x", "xxx...x", "xx...x.", "x.xxx.."};
    private static final String[] BOX =
            {"xxxxxxxxx", "x.......x", "xxxxxxxxx", "x.......x", "x..xxx..x", "x.......x", "xxxxxxxxx"};
    private static final String[] DROP =
            {"...x...", "..xxx..", ".xxxxx.", "xxxxxxx", "xxxxxxx", "xxxxxxx", ".xxxxx.", "..xxx.."};
    private static final String[] EJECT =
            {"xx.......", "x.....x..", "x.....xx.", "x.....xxx", "x.xxxxxxxx", "x.....xxx", "x.....xx.", "x.....x..", "xx......."};
    private static final String[] PLUS = {"..x..", "..x..", "xxxxx", "..x..", "..x.."};
    private static final String[] MINUS = {"xxxxx"};
    private static final String[] STRUCTURE =
            {"xxxxxxx", "x..x..x", "x..x..x", "xxxxxxx", "x..x..x", "x..x..x", "xxxxxxx"};
    private static final String[] GEAR =
            {"....xxx....", ".xx.xxx.xx.", ".xxxxxxxxx.", "..xxxxxxx..", "xxxxx.xxxxx", "xxxx...xxxx", "xxxxx.xxxxx", "..xxxxxxx..", ".xxxxxxxxx.", ".xx.xxx.xx.", "....xxx...."};

    /**
     * Small glyphs of the gauge labels ({@link #icon}).
     */
    private static final String[] FLAME = {"...x...", "..xx...", "..xxx..", ".xxxx.x", ".xxxxxx", "xxx.xxx", "xx...xx", ".xxxxx."};
    private static final String[] SNOW = {"x..x..x", ".x.x.x.", "..xxx..", "xxxxxxx", "..xxx..", ".x.x.x.", "x..x..x"};
    private static final String[] PERCENT = {"xx...x.", "xx..x..", "...x...", "..x....", ".x..xx.", "x...xx."};
    private static final String[] HOURGLASS = {"xxxxxxx", ".x...x.", "..x.x..", "...x...", "..x.x..", ".x...x.", "xxxxxxx"};
    private static final String[] IN = {"...x...", "...x...", ".x.x.x.", "..xxx..", "...x...", "x.....x", "xxxxxxx"};
    private static final String[] OUT = {"...x...", "..xxx..", ".x.x.x.", "...x...", "...x...", "x.....x", "xxxxxxx"};
    private static final String[] IN_OUT = {".x...x.", "xxx..x.", ".x...x.", ".x...x.", ".x...x.", ".x..xxx", ".x...x."};
    private static final String[] RANGE = {"..xxx..", ".x...x.", "x..x..x", "x.xxx.x", "x..x..x", ".x...x.", "..xxx.."};
    private static final String[] SPEED = {"x..x...", ".x..x..", "..x..x.", ".x..x..", "x..x..."};
    private static final String[] INFO = {".xxxxx.", "x..x..x", "x.....x", "x..x..x", "x..x..x", "x..x..x", ".xxxxx."};
    private static final String[] STAR = {"...x...", "..xxx..", "xxxxxxx", ".xxxxx.", "..xxx..", ".xx.xx.", "x.....x"};
    private static final String[] ORB = {"..xxx..", ".xxxxx.", "xx.xxxx", "xxxxxxx", "xxxxxxx", ".xxxxx.", "..xxx.."};
    private static final String[] PERSON = {"..xxx..", "..xxx..", "...x...", ".xxxxx.", "x.xxx.x", "..x.x..", "..x.x.."};

    /**
     * The gauge-label glyphs drawn by {@link #icon}.
     */
    enum Icon {
        FLAME, SNOW, BOLT, DROP, PERCENT, HOURGLASS, IN, OUT, IN_OUT, RANGE, SPEED, INFO, STAR, PERSON, BOX, ORB
    }

    static void icon(GuiGraphicsExtractor g, int x, int y, Icon what, int color) {
        switch (what) {
            case FLAME -> sprite(g, x, y, FLAME, color);
            case SNOW -> sprite(g, x, y, SNOW, color);
            case BOLT -> boltIcon(g, x, y, color);
            case DROP -> sprite(g, x, y, DROP, color);
            // PERCENT (6 rows) and SPEED (5 rows) move down one row to sit level with the 7-row
            // glyphs.
            case PERCENT -> sprite(g, x, y + 1, PERCENT, color);
            case HOURGLASS -> sprite(g, x, y, HOURGLASS, color);
            case IN -> sprite(g, x, y, IN, color);
            case OUT -> sprite(g, x, y, OUT, color);
            case IN_OUT -> sprite(g, x, y, IN_OUT, color);
            case RANGE -> sprite(g, x, y, RANGE, color);
            case SPEED -> sprite(g, x, y + 1, SPEED, color);
            case INFO -> sprite(g, x, y, INFO, color);
            case STAR -> sprite(g, x, y, STAR, color);
            case PERSON -> sprite(g, x, y, PERSON, color);
            // BOX is 9 wide against 7, so it moves left by one.
            case BOX -> sprite(g, x - 1, y, BOX, color);
            case ORB -> sprite(g, x, y, ORB, color);
        }
    }

    /**
     * Skinless overloads: the same chrome in {@link GuiSkin#STANDARD}.
     */
    static void background(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        frame(g, GuiSkin.STANDARD, x, y, w, h);
        // This glow line sits at x + 4, y + 2 with width w - 8, unlike the header's at x + 5, y +
        // 3.
        glowLine(g, GuiSkin.STANDARD, x + 4, y + 2, w - 8);
    }

    /** Blits the 16x16 {@code textures/gui/ghost/<name>.png} slot ghost. */
    static void ghost(GuiGraphicsExtractor g, int x, int y, String name) {
        g.blit(RenderPipelines.GUI_TEXTURED, Singulo.id("textures/gui/ghost/" + name + ".png"),
                x, y, 0.0F, 0.0F, 16, 16, 16, 16);
    }

    static void slot(GuiGraphicsExtractor g, int ix, int iy) {
        slot(g, GuiSkin.STANDARD, ix, iy);
    }

    static void well(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        well(g, GuiSkin.STANDARD, x, y, w, h);
    }

    static void verticalBar(GuiGraphicsExtractor g, int x, int y, int w, int h, double ratio, int liquid) {
        gauge(g, GuiSkin.STANDARD, x, y, w, h, ratio, liquid);
    }

    static void arrow(GuiGraphicsExtractor g, int x, int y, double ratio) {
        arrow(g, GuiSkin.STANDARD, x, y, ratio);
    }

    static void powerButton(GuiGraphicsExtractor g, int x, int y, boolean on, boolean hover) {
        // The skinless power button is always 10px square.
        power(g, GuiSkin.STANDARD, x, y, 10, on, hover);
    }

    /**
     * The shared energy-gauge tooltip: the {@code stored / capacity} line, plus the
     * abbreviation hint when the capacity is shown abbreviated.
     */
    static List<Component> energyLines(long stored, long capacity) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("gui.singulo.energy",
                EnergyText.of(stored), EnergyText.of(capacity)));
        // The hint line is added only when the capacity is abbreviated; the stored value never
        // triggers it.
        if (EnergyText.abbreviated(capacity)) {
            lines.add(EnergyText.hint());
        }
        return lines;
    }

    static boolean inside(double mx, double my, int x, int y, int w, int h) {
        // The range is half-open: the right and bottom edges count as outside, and w or h ≤ 0
        // never matches.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Shows a tooltip at the pointer, each line wrapped to {@code maxWidth} (at most the
     * screen width minus 8). Placed by {@link DefaultTooltipPositioner}, then clamped to
     * stay 4px inside the screen.
     */
    static void tooltip(GuiGraphicsExtractor g, Font font, List<Component> lines, int maxWidth, int mx, int my) {
        List<net.minecraft.util.FormattedCharSequence> wrapped = new ArrayList<>();
        for (Component line : lines) {
            // Wrapping to guiWidth - 8 leaves room for the 4px margins enforced below.
            wrapped.addAll(font.split(line, Math.min(maxWidth, g.guiWidth() - 8)));
        }
        g.setTooltipForNextFrame(font, wrapped, (sw, sh, px, py, tw, th) -> {
            Vector2ic at = DefaultTooltipPositioner.INSTANCE.positionTooltip(sw, sh, px, py, tw, th);
            // The position is clamped into 4..size - extent - 4. For example, sw = 320, tw = 100
            // and x = 250 give 216. A tooltip wider than sw - 8 ends up pinned at 4, because max
            // is applied last.
            return new Vector2i(Math.max(4, Math.min(at.x(), sw - tw - 4)),
                    Math.max(4, Math.min(at.y(), sh - th - 4)));
        }, mx, my, false);
    }
}
