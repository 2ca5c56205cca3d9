/*
 * Defines the five printable recipes, each with a paste cost per kind, print time, food values, an
 * optional effect and a voxel model given as layers of character rows mapped through a color
 * palette. The constructor precomputes a serpentine print path from the layers, which callers read
 * through voxels along with width, depth and height. food and consumable turn the stats into food
 * components for the matching item. byId and byIndex look recipes up by string id or ordinal, and
 * the menu uses the ordinal as the button id.
 */
package io.github.zensavan.singulo.food;

import io.github.zensavan.singulo.Singulo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.Consumables;
import net.minecraft.world.item.consume_effects.ApplyStatusEffectsConsumeEffect;

import org.jspecify.annotations.Nullable;

/**
 * Printable recipes. Each is a stack of layers drawn as character rows over a small
 * palette; '.' marks an empty cell.
 */
public enum PrintedFood {

    /**
     * Arguments in order: id, paste cost per kind, print ticks, nutrition, saturation modifier,
     * fast eating, always edible, effect, effect ticks, layers (outer index is the layer, inner is
     * its rows), palette. Every row must have the same length and every layer the same row count,
     * since width and depth read only the first.
     */
    NUTRIENT_BAR("nutrient_bar",
            new int[]{2, 4, 0}, 120, 6, 0.7F, true, false, null, 0,
            new String[][]{
                    {"aAaaaFfF", "aaAaaFFf", "aaaAaFfF"},
                    {"bBbcbfFf", "bcbBbFfF", "bBbbcfFf"},
                    {"hcbhcfFf", "bhbcbFfF", "chbhbfFf"}},
            Map.of('a', 0xA8804C, 'A', 0x947040, 'b', 0xD6AC6E, 'B', 0xC49A5C,
                    'c', 0x5A3820, 'h', 0xEAC888, 'f', 0xDDE3EA, 'F', 0xA8B0BE)),

    PRINTED_STEAK("printed_steak",
            new int[]{8, 0, 0}, 200, 9, 0.8F, false, false, null, 0,
            new String[][]{
                    {".sssss.", "sssssss", "sssssss", "sssssss", ".sssss."},
                    {".rmrrm.", "rrfrmrr", "mrrrrfr", "rfrmrrm", ".rrmrr."},
                    {".SGSgS.", "SgSSgSS", "SSgSSgS", "GSSgSSg", ".SgSSS."}},
            Map.of('s', 0x5A2C1C, 'r', 0xB04038, 'm', 0xD06A60, 'f', 0xF0D8CC,
                    'S', 0x8C4A2C, 'g', 0x3C1E12, 'G', 0xB8764A)),

    SPIRAL_PASTA("spiral_pasta",
            new int[]{2, 6, 0}, 180, 8, 0.7F, false, false, MobEffects.HASTE, 1200,
            new String[][]{
                    {"..pqp..", ".pqpqp.", "pqpqpqp", "qpqpqpq", "pqpqpqp", ".pqpqp.", "..pqp.."},
                    {"..qpq..", ".qPqPq.", "qPqpqPq", "pqrrrqp", "qPqrqPq", ".qPqPq.", "..qpq.."},
                    {".......", "..pPp..", ".prRrp.", ".PrRsP.", ".prsrp.", "..pPp..", "......."},
                    {".......", ".......", "...v...", "..vRc..", "...rc..", ".......", "......."}},
            Map.of('p', 0xF0C870, 'q', 0xD8A850, 'P', 0xFAE0A0, 'r', 0xC83228,
                    'R', 0xE85840, 's', 0x962018, 'v', 0x48A040, 'c', 0xFFF6DC)),

    HONEYCOMB_CAKE("honeycomb_cake",
            new int[]{0, 3, 4}, 200, 7, 0.5F, false, false, MobEffects.SPEED, 1200,
            new String[][]{
                    {".kKkk.", "kkKkkK", "KkkkKk", "kKkkkk", ".kkKk."},
                    {".mmmm.", "mmmmmm", "mmmmmm", "mmmmmm", ".mmmm."},
                    {".KkkK.", "kKkkKk", "kkKkkK", "KkkKkk", ".kKkk."},
                    {".hjh..", "hHjhHj", "jhHjhh", "hjhHjh", "..hjh."}},
            Map.of('k', 0xE6B870, 'K', 0xF2CC8A, 'm', 0xFAF0DE, 'h', 0xF0AA28,
                    'H', 0xFFD45A, 'j', 0xC47A14)),

    /**
     * Only recipe marked always edible; like NUTRIENT_BAR it is also eaten fast.
     */
    FRUIT_GEL_CUBE("fruit_gel_cube",
            new int[]{0, 0, 4}, 100, 3, 0.4F, false, true, MobEffects.REGENERATION, 100,
            new String[][]{
                    {"rrRr", "Rrrr", "rrrR", "rRrr"},
                    {"oOoo", "oooO", "Oooo", "ooOo"},
                    {"yyYy", "Yyyy", "yyyY", "yYyy"},
                    {"gGgg", "gggG", "Gggg", "ggGg"},
                    {"....", ".m..", "..m.", "...."}},
            Map.of('r', 0xDC3C5A, 'R', 0xF06478, 'o', 0xFA963C, 'O', 0xFFB464,
                    'y', 0xFADC50, 'Y', 0xFFEE88, 'g', 0x78D26E, 'G', 0xA0E896,
                    'm', 0x2E9A50));

    /** Energy per tick of print time. */
    public static final int ENERGY_PER_TICK = 20;

    private final String id;
    private final int[] cost;        // paste units per paste kind
    private final int ticks;
    private final int nutrition;
    private final float saturation;
    private final boolean fast;
    private final boolean alwaysEdible;
    /**
     * Null when eating applies no status effect; consumable then adds no consume effect.
     */
    private final @Nullable Holder<MobEffect> effect;
    private final int effectTicks;
    /**
     * Kept for the size accessors; the print order itself comes from voxels.
     */
    private final String[][] layers;
    private final Map<Character, Integer> palette;
    private final int[][] voxels;    /* { x, layer, row, rgb } */

    PrintedFood(String id, int[] cost, int ticks, int nutrition, float saturation, boolean fast,
                boolean alwaysEdible, @Nullable Holder<MobEffect> effect, int effectTicks,
                String[][] layers, Map<Character, Integer> palette) {
        this.id = id;
        this.cost = cost;
        this.ticks = ticks;
        this.nutrition = nutrition;
        this.saturation = saturation;
        this.fast = fast;
        this.alwaysEdible = alwaysEdible;
        this.effect = effect;
        this.effectTicks = effectTicks;
        this.layers = layers;
        this.palette = palette;
        // Built once per constant, so every caller of voxels gets the same array; a character
        // missing from the palette makes palette.get return null, and unboxing it throws during
        // enum initialization.
        this.voxels = path(layers, palette);
    }

    /** Flattens the layers into a print path; every other row (counted across all layers) runs in reverse. */
    private static int[][] path(String[][] layers, Map<Character, Integer> palette) {
        List<int[]> out = new ArrayList<>();
        // band counts rows across all layers, so direction alternates continuously: NUTRIENT_BAR
        // has three rows per layer, so layer 1 starts at band 3, reversed, picking up where band 2
        // (forward) ended.
        int band = 0;
        for (int layer = 0; layer < layers.length; layer++) {
            String[] rows = layers[layer];
            for (int z = 0; z < rows.length; z++, band++) {
                String row = rows[z];
                boolean reversed = (band & 1) == 1;
                for (int col = 0; col < row.length(); col++) {
                    // On reversed rows x runs from the right end down to 0, e.g. width 8 gives x =
                    // 7, 6, and so on down to 0.
                    int x = reversed ? row.length() - 1 - col : col;
                    char key = row.charAt(x);
                    // Empty cells are skipped, so the voxel count is the number of non-'.'
                    // characters, not width × depth × height.
                    if (key == '.') continue;
                    out.add(new int[]{x, layer, z, palette.get(key)});
                }
            }
        }
        return out.toArray(new int[0][]);
    }

    public String id() { return id; }

    /** Paste units of kind i needed to print one. */
    public int cost(int kind) { return cost[kind]; }

    /** Print time in ticks. */
    public int ticks() { return ticks; }

    /**
     * Total energy for one print, e.g. NUTRIENT_BAR: 120 × 20 = 2400.
     */
    public int energy() { return ticks * ENERGY_PER_TICK; }

    /**
     * Sizes come from the first layer and its first row: NUTRIENT_BAR is 8 wide, 3 deep, 3 high.
     */
    public int width() { return layers[0][0].length(); }

    public int depth() { return layers[0].length; }

    public int height() { return layers.length; }

    /** Print path entries: x, layer, row, rgb. */
    public int[][] voxels() { return voxels; }

    public @Nullable Holder<MobEffect> effect() { return effect; }

    public Item item() {
        // Looks the item up under this recipe's id in the mod namespace, so the registered item
        // must use the same name.
        return BuiltInRegistries.ITEM.getValue(Singulo.id(id));
    }

    public FoodProperties food() {
        var builder = new FoodProperties.Builder()
                .nutrition(nutrition)
                .saturationModifier(saturation);
        // alwaysEdible lets the food be eaten even when the player is not hungry.
        if (alwaysEdible) builder.alwaysEdible();
        return builder.build();
    }

    public Consumable consumable() {
        var builder = Consumables.defaultFood();
        // Fast recipes shorten eating to 0.8 seconds; the effect is applied at amplifier 0 with
        // probability 1.0, e.g. SPIRAL_PASTA grants Haste for 1200 ticks.
        if (fast) builder.consumeSeconds(0.8F);
        if (effect != null)
            builder.onConsume(new ApplyStatusEffectsConsumeEffect(
                    new MobEffectInstance(effect, effectTicks, 0), 1.0F));
        return builder.build();
    }

    public static @Nullable PrintedFood byId(String id) {
        // Linear scan over the constants; returns null for an unknown id.
        for (PrintedFood f : values()) if (f.id.equals(id)) return f;
        return null;
    }

    /** Recipe by ordinal, or null when out of range. */
    public static @Nullable PrintedFood byIndex(int index) {
        // Ordinals follow declaration order, so reordering the constants changes which menu button
        // id selects which recipe.
        return index >= 0 && index < values().length ? values()[index] : null;
    }
}
