/*
 * Paints an 11×11 pixel portrait as single filled pixels, choosing hair, eye and glow colours from
 * an RGB value. colors maps seven exact RGB values to fixed palettes and builds any other value
 * from a shared hair set, with iris and glow derived from that value. draw walks the FACE rows,
 * turns each character into a colour, and skips '.' and any unknown character.
 */
package io.github.zensavan.singulo.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

final class AndroidFace {
    // 11×11 pixel portrait; each character selects a palette colour, '.' stays transparent.
    private static final String[] FACE = {
            "..ooooooo..",
            ".ohbLbbbho.",
            "ohbbbbbbbho",
            "ohbbbbbbbho",
            "ohhshhhshho",
            "ohllsssllho",
            "ohwissswiho",
            "oheessseeho",
            "ohrsssssrho",
            "ohhSsssShho",
            "oho.ccc.oho"
    };

    /**
     * Only static members; not instantiated.
     */
    private AndroidFace() {
    }

    /** Hair and eye palette for a known colour; other colours get a default palette tinted by that colour. */
    private record Colors(int hair, int bangs, int edge, int iris, int glow) {
    }

    /**
     * Masking to 24 bits ignores any alpha in the input, so 0xFF6EF0D2 and 0x6EF0D2 select the
     * same palette.
     */
    private static Colors colors(int rgb) {
        return switch (rgb & 0xFFFFFF) {
            case 0x6EF0D2 -> new Colors(0xA8CAE8, 0xCCE4F6, 0x84A8D0, 0x1E768C, 0x78ECDE);
            case 0x78E1FF -> new Colors(0xD0D7E5, 0xEEF1F7, 0xB2BCD0, 0x2880B6, 0x6ED6FA);
            case 0xB080FF -> new Colors(0x242A4C, 0x323A62, 0x181C36, 0x543EB0, 0xCCB0FF);
            case 0xFF3A54 -> new Colors(0x1C181E, 0x28222A, 0x120F14, 0x96142A, 0xFF6070);
            case 0xFF6AC4 -> new Colors(0x201E2A, 0x2C2A38, 0x14131C, 0x962878, 0xFA7AD2);
            case 0xFF6E40 -> new Colors(0x954B31, 0xBA6646, 0x703624, 0x96341E, 0xFF9060);
            case 0xFFC45A -> new Colors(0xC0C6D4, 0xE2E6EE, 0xA0A6B6, 0xA86C1C, 0xFFD470);
            default -> {
                // Made opaque before mixing because mix receives ARGB values here.
                int tint = 0xFF000000 | rgb;
                yield new Colors(0xD0D7E5, 0xEEF1F7, 0xB2BCD0,
                        GuiSkin.mix(tint, 0xFF000000, 0.4f), rgb & 0xFFFFFF);
            }
        };
    }

    /**
     * (ox, oy) is the top-left pixel; row y and column x of FACE land at (ox + x, oy + y).
     */
    static void draw(GuiGraphicsExtractor g, int ox, int oy, int rgb) {
        Colors c = colors(rgb);
        for (int y = 0; y < FACE.length; y++) {
            String row = FACE[y];
            for (int x = 0; x < row.length(); x++) {
                // Some cases give plain RGB and others give ARGB from mix; both are forced opaque
                // when filled.
                int color = switch (row.charAt(x)) {
                    case 'o' -> GuiSkin.mix(0xFF000000 | c.edge(), 0xFF2A2F3A, 0.35f);
                    case 'h' -> c.hair();
                    case 'b' -> c.bangs();
                    case 'L' -> GuiSkin.mix(0xFF000000 | c.bangs(), 0xFFFFFFFF, 0.55f);
                    case 'l' -> c.edge();
                    case 's' -> 0xFFECE4;
                    case 'w' -> 0xFCFDFF;
                    case 'S' -> 0xEED6CE;
                    case 'c' -> 0xD9B3A8;
                    case 'r' -> 0xF6BAC2;
                    case 'i' -> c.iris();
                    case 'e' -> c.glow();
                    // −1 marks a pixel to skip, covering '.' and any character with no case.
                    default -> -1;
                };
                if (color != -1) {
                    g.fill(ox + x, oy + y, ox + x + 1, oy + y + 1, 0xFF000000 | color);
                }
            }
        }
    }
}
