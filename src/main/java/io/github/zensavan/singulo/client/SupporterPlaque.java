/*
 * Draws one supporter plaque: a shadow and nested frame rectangles, then corner rivets or an
 * animated rainbow border, then the name wrapped and shrunk to fit, and for rainbow entries a
 * faint outline around the text and up to four glints. Border and name colours come from one hue
 * function of time plus an offset, so they drift together as time advances, while glints pulse on
 * a sine of time. tooltip builds the hover text from the name and a tier label. Everything is
 * computed from the arguments, and nothing is kept between calls.
 */
package io.github.zensavan.singulo.client;

import io.github.zensavan.singulo.supporter.SupporterCredits;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * A supporter credit plaque. Regular supporters get a plain frame with corner
 * rivets; rainbow supporters get a cycling border, a cycling name, and glints
 * seeded from their id.
 */
final class SupporterPlaque {

    static final int HEIGHT = 38;
    static final int GAP = 4;

    private SupporterPlaque() {}

    static void draw(
        GuiGraphicsExtractor g,
        Font font,
        SupporterCredits.Entry entry,
        int x,
        int y,
        int width,
        int height,
        float time
    ) {
        boolean rainbow = entry.tier() == SupporterCredits.Tier.RAINBOW;
        // Layers are painted back to front: a translucent shadow shifted 2 right and 3 down,
        // rectangles inset 0, 1, 2, 3 and 5 pixels forming the frame and dark face, then a
        // one-pixel strip along the face's top.
        g.fill(x + 2, y + 3, x + width + 2, y + height + 3, 0x55000000);
        g.fill(x, y, x + width, y + height, 0xFF242333);
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF705541);
        g.fill(x + 2, y + 2, x + width - 2, y + height - 2, 0xFFC8A478);
        g.fill(x + 3, y + 3, x + width - 3, y + height - 3, 0xFF6B5141);
        g.fill(x + 5, y + 5, x + width - 5, y + height - 5, 0xFF151C2B);
        g.fill(x + 6, y + 6, x + width - 6, y + 7, 0xFF343C4D);
        if (rainbow) {
            border(g, x, y, width, height, time);
        } else {
            // Rivets are 2-pixel squares at insets 2 and size - 4, so the right and bottom ones
            // mirror the left and top ones.
            for (int cornerX : new int[] {2, width - 4}) {
                for (int cornerY : new int[] {2, height - 4}) {
                    g.fill(x + cornerX, y + cornerY, x + cornerX + 2,
                        y + cornerY + 2, 0xFFE8CE9F);
                }
            }
        }

        MutableComponent name = rainbow ? rainbowName(entry.name(), time) : Component.literal(entry.name());
        float scale = 1.0F;
        List<FormattedCharSequence> lines = font.split(name, width - 24);
        // While the lines are taller than height - 12, scale drops by 0.05, never below 0.65, and
        // the name is rewrapped at (width - 24) / scale so the scaled lines still fit width - 24.
        // With height 38 the limit is 26; three 9-pixel lines need 27, and one step to 0.95 gives
        // 25.65. At 0.65 the loop stops even if the text still overflows.
        while (lines.size() * font.lineHeight * scale > height - 12 && scale > 0.65F) {
            scale = Math.max(0.65F, scale - 0.05F);
            lines = font.split(name, (int)((width - 24) / scale));
        }
        g.pose().pushMatrix();
        // The origin moves to the horizontal centre and the top of a vertically centred block;
        // lines are drawn at minus half their width, and lineY steps in unscaled line heights
        // because the pose scale applies to them.
        g.pose().translate(x + width / 2.0F,
            y + (height - lines.size() * font.lineHeight * scale) / 2.0F);
        g.pose().scale(scale, scale);
        int lineY = 0;
        for (FormattedCharSequence line : lines) {
            int lineX = -font.width(line) / 2;
            if (rainbow) {
                // Four translucent white copies offset by one pixel are drawn before the main
                // text, so they sit behind it as a soft outline.
                g.text(font, line, lineX - 1, lineY, 0x38FFFFFF, false);
                g.text(font, line, lineX + 1, lineY, 0x38FFFFFF, false);
                g.text(font, line, lineX, lineY - 1, 0x38FFFFFF, false);
                g.text(font, line, lineX, lineY + 1, 0x38FFFFFF, false);
            }
            g.text(font, line, lineX, lineY, rainbow ? 0xFFFFFFFF : 0xFFF6E9CE, true);
            lineY += font.lineHeight;
        }
        g.pose().popMatrix();
        if (rainbow) {
            // Seeding from the id's hash keeps each supporter's glint positions and phase the same
            // from frame to frame.
            sparkles(g, entry.id().hashCode(), x, y, width, height, time);
        }
    }

    static Component tooltip(SupporterCredits.Entry entry) {
        // The newline puts the tier label on a second tooltip line under the name.
        return Component.literal(entry.name()).append("\n").append(Component.translatable(
            entry.tier() == SupporterCredits.Tier.RAINBOW
                ? "gui.singulo.supporters.rainbow" : "gui.singulo.supporters.standard"));
    }

    private static MutableComponent rainbowName(String name, float time) {
        MutableComponent result = Component.empty();
        int index = 0;
        // Iterating code points keeps surrogate pairs together; each code point gets its own
        // colour, 0.055 of a hue turn past the previous one.
        for (int codePoint : name.codePoints().toArray()) {
            int color = rainbow(time, index++ * 0.055F);
            result.append(Component.literal(new String(Character.toChars(codePoint))).withStyle(
                style -> style.withColor(color)));
        }
        return result;
    }

    private static int rainbow(float time, float offset) {
        // Hue makes one full turn every 160 units of time; subtracting the floor wraps it into [0,
        // 1), so time 200 with offset 0.1 gives 1.35, wrapped to 0.35.
        float hue = time / 160.0F + offset;
        hue -= Mth.floor(hue);
        return Mth.hsvToRgb(hue, 0.6F, 1.0F);
    }

    private static void border(
        GuiGraphicsExtractor g, int x, int y, int width, int height, float time
    ) {
        // Each 4-pixel segment's hue offset is its distance along the perimeter over the
        // perimeter, walking clockwise: top from the left, right side from the top, bottom from
        // the right and left side from the bottom, so colours run continuously around the frame.
        int total = 2 * (width + height);
        for (int cursor = 0; cursor < width; cursor += 4) {
            int length = Math.min(4, width - cursor);
            g.fill(x + cursor, y + 1, x + cursor + length, y + 4,
                0xFF000000 | rainbow(time, cursor / (float)total));
            g.fill(x + cursor, y + height - 4, x + cursor + length, y + height - 1,
                0xFF000000 | rainbow(time, (2 * width + height - cursor) / (float)total));
        }
        // Side segments run from 4 to height - 4 so they fill between the top and bottom strips
        // without overlapping them; length trims the last segment.
        for (int cursor = 4; cursor < height - 4; cursor += 4) {
            int length = Math.min(4, height - 4 - cursor);
            g.fill(x + 1, y + cursor, x + 4, y + cursor + length,
                0xFF000000 | rainbow(time, (total - cursor) / (float)total));
            g.fill(x + width - 4, y + cursor, x + width - 1, y + cursor + length,
                0xFF000000 | rainbow(time, (width + cursor) / (float)total));
        }
    }

    private static void sparkles(
        GuiGraphicsExtractor g, int seed, int x, int y, int width, int height, float time
    ) {
        for (int index = 0; index < 4; index++) {
            // Each glint follows a sine with its own phase, 1.7 per index plus the seed's low
            // byte, clamped at zero, and shows only when the wave is at least 0.7.
            float wave = Math.max(0.0F,
                Mth.sin(time * 0.06F + index * 1.7F + (seed & 0xFF) * 0.02F));
            if (wave < 0.7F) {
                continue;
            }
            // floorMod keeps a negative hash in range, so px stays between x + 9 and x + width -
            // 10; Math.max(1, ...) avoids a zero modulus on plaques 18 pixels wide or less.
            int px = x + 9 + Math.floorMod(seed + index * 43, Math.max(1, width - 18));
            int py = y + (index % 2 == 0 ? 7 : height - 9);
            // Alpha follows the wave, so 0.8 gives 176 in the top byte; the two fills form a
            // 5-pixel plus sign.
            int alpha = (int)(wave * 220.0F) << 24;
            g.fill(px - 2, py, px + 3, py + 1, alpha | 0xFFFFFF);
            g.fill(px, py - 2, px + 1, py + 3, alpha | 0xFFFFFF);
        }
    }
}
