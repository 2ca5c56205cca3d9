/*
 * Defines GUI colour palettes as packed ARGB ints, together with a corner value and a stars flag.
 * It provides two fixed palettes, four status colours, and a factory that tints a base palette
 * toward one RGB colour. The factory builds most fields with mix and uses luminance to choose the
 * colour drawn on the accent.
 */
package io.github.zensavan.singulo.client;

record GuiSkin(
    int outline,
    int hi,
    int face,
    int face2,
    int lo,
    int plate,
    int plate2,
    int seam,
    int seamHi,
    int glow,
    int glow2,
    int dark,
    int fill,
    int shade,
    int slotHi,
    int text,
    int dim,
    int button,
    int button2,
    int buttonLo,
    int accent,
    int accent2,
    int accentHi,
    int accentLo,
    int onAccent,
    int chip,
    int arrow,
    int arrowHi,
    int tab,
    int tab2,
    int tabHi,
    int corner,
    boolean stars
) {
    static final GuiSkin STANDARD = new GuiSkin(
        -11115924,
        -1,
        -1314830,
        -2301209,
        -5129533,
        -591623,
        -1709330,
        -3880240,
        -1,
        -8858896,
        -8858896,
        -13946054,
        -10853266,
        -11642782,
        -1,
        -13418422,
        -9536891,
        -788744,
        -2564381,
        -6444878,
        -11882798,
        -13727574,
        -5183752,
        -14784378,
        -1,
        -14012105,
        -3945775,
        -1,
        -2959139,
        -3814190,
        -1446416,
        1,
        false
    );

    static final GuiSkin COSMIC = new GuiSkin(
        -16513781,
        -12896905,
        -15459788,
        -16052447,
        -16447730,
        -14933436,
        -15591630,
        -16447730,
        -14341291,
        -8395777,
        -1807105,
        -16711161,
        -15393999,
        -15789017,
        -13225872,
        -2562817,
        -7498052,
        -14012320,
        -15065280,
        -16250344,
        -8692481,
        -10862634,
        -4016897,
        -13359985,
        -1,
        -16579574,
        -16447730,
        -13946010,
        -15855064,
        -16118498,
        -14341291,
        1,
        true
    );

    /**
     * These status colours are kept outside the record, so they stay the same whichever palette is
     * in use.
     */
    static final int OK = -10760066;
    static final int IDLE = -6050120;
    static final int WARN = -1002416;
    static final int BAD = -1021334;

    /**
     * Forces full alpha onto the input, so callers pass plain RGB. The resulting tone is used
     * unblended for glow, glow2 and accent, and many other fields move a fixed fraction of the way
     * toward it.
     */
    static GuiSkin android(int rgb) {
        int tone = 0xFF000000 | rgb;
        // The accent variants blend the tone toward black or white instead. When the tone's
        // luminance is above 0.55, onAccent is the tone darkened by 72%. Otherwise it is the same
        // constant that STANDARD and COSMIC use.
        return new GuiSkin(
            mix(-12959412, tone, 0.28F),
            -1,
            mix(-789001, tone, 0.06F),
            mix(-1775380, tone, 0.10F),
            mix(-4932411, tone, 0.18F),
            mix(-1, tone, 0.30F),
            mix(-1, tone, 0.45F),
            mix(-3880240, tone, 0.25F),
            -1,
            tone,
            tone,
            mix(-13946054, tone, 0.12F),
            mix(-10853266, tone, 0.12F),
            mix(-11642782, tone, 0.12F),
            -1,
            mix(-13748672, tone, 0.22F),
            mix(-9536891, tone, 0.20F),
            -328708,
            mix(-2235674, tone, 0.12F),
            mix(-6444878, tone, 0.25F),
            tone,
            mix(tone, -16777216, 0.15F),
            mix(tone, -1, 0.55F),
            mix(tone, -16777216, 0.35F),
            luminance(tone) > 0.55F ? mix(tone, -16777216, 0.72F) : -1,
            mix(-14012105, tone, 0.15F),
            mix(-3945775, tone, 0.15F),
            -1,
            mix(-2959139, tone, 0.12F),
            mix(-3814190, tone, 0.16F),
            mix(-1446416, tone, 0.12F),
            2,
            false
        );
    }

    /**
     * Blends each RGB channel linearly, so amount 0 keeps from and amount 1 gives to. The alpha of
     * both inputs is dropped and the result is opaque. For example, a channel of 0 blended toward
     * 255 at 0.5 gives round(127.5) = 128. The amount is not clamped.
     */
    static int mix(int from, int to, float amount) {
        int fr = from >> 16 & 255, fg = from >> 8 & 255, fb = from & 255;
        int tr = to >> 16 & 255, tg = to >> 8 & 255, tb = to & 255;
        int r = Math.round(fr + (tr - fr) * amount);
        int g = Math.round(fg + (tg - fg) * amount);
        int b = Math.round(fb + (tb - fb) * amount);
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    /**
     * Returns relative luminance in the range 0 to 1. It applies the Rec. 709 weights directly to
     * the 0..255 channel values without gamma linearisation, and ignores alpha.
     */
    private static float luminance(int argb) {
        return (0.2126F * (argb >> 16 & 255)
                + 0.7152F * (argb >> 8 & 255)
                + 0.0722F * (argb & 255)) / 255.0F;
    }
}
