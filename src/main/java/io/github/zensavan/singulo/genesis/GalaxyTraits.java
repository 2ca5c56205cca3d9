/*
 * Packs a galaxy's form, optional dye colour and grand flag into one int, and converts between
 * that int, crafting ingredients and display text. Bits 0–2 hold the form index, bits 3–7 hold a
 * dye id plus one so that zero means no colour, and bit 8 is the grand flag. apply writes these
 * fields, while form, dye and grand read them back and describe turns them into text.
 */
package io.github.zensavan.singulo.genesis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/** Pure data transformations for galaxy trait bits. */
public final class GalaxyTraits {
    public static final int SPIRAL = 0, BARRED = 1, ELLIPTICAL = 2, RING = 3, IRREGULAR = 4;
    /**
     * Indexed by the form constants, so its order must match them; describe also builds
     * translation keys from these names.
     */
    static final String[] FORMS = {"spiral", "barred", "elliptical", "ring", "irregular"};
    private static final int FORM_MASK = 0x07;
    private static final int COLOR_SHIFT = 3, COLOR_MASK = 0x1F << COLOR_SHIFT, GRAND = 1 << 8;

    private GalaxyTraits() {}

    public static int form(int traits) {
        int form = traits & FORM_MASK;
        // Values 5–7 fit in the three form bits but have no name, so they read as spiral.
        return form < FORMS.length ? form : SPIRAL;
    }

    public static @Nullable DyeColor dye(int traits) {
        // Example: a dye with id 2 is stored as 3 << 3 = 24, and ((24 & 0xF8) >> 3) - 1 gives 2
        // back; an empty field gives -1 and so null, as do stored values above 16.
        int raw = ((traits & COLOR_MASK) >> COLOR_SHIFT) - 1;
        return raw >= 0 && raw < 16 ? DyeColor.byId(raw) : null;
    }

    public static boolean grand(int traits) {
        return (traits & GRAND) != 0;
    }

    /** @return the changed trait bits, or -1 when this ingredient has no role. */
    public static int apply(int traits, ItemStack ingredient) {
        DyeColor color = DyeColor.getColor(ingredient);
        // & binds tighter than |, so the old colour bits are cleared before the new ones are set,
        // and the form and grand bits are kept.
        if (color != null) return traits & ~COLOR_MASK | ((color.getId() + 1) << COLOR_SHIFT);
        // Only these four items change the form; no ingredient writes SPIRAL.
        int form = ingredient.is(Items.BLAZE_ROD) ? BARRED
            : ingredient.is(Items.SLIME_BALL) ? ELLIPTICAL
            : ingredient.is(Items.ENDER_EYE) ? RING
            : ingredient.is(Items.MAGMA_CREAM) ? IRREGULAR : -1;
        // Dyes are checked first, so an item that is both a dye and a form ingredient only sets
        // the colour.
        if (form >= 0) return traits & ~FORM_MASK | form;
        if (ingredient.is(Items.NETHER_STAR)) return traits | GRAND;
        return -1;
    }

    public static Component describe(int traits) {
        List<Component> parts = new ArrayList<>();
        parts.add(Component.translatable(
            "galaxy.singulo.form." + FORMS[form(traits)]));
        DyeColor color = dye(traits);
        // A missing colour is shown as random rather than left out.
        parts.add(color == null
            ? Component.translatable("galaxy.singulo.color.random")
            : Component.translatable("color.minecraft." + color.getName()));
        if (grand(traits)) {
            parts.add(Component.translatable("galaxy.singulo.grand"));
        }

        // The translated separator goes only between parts, never before the first, giving form,
        // colour and then grand when set.
        MutableComponent text = Component.empty();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                text.append(Component.translatable(
                    "galaxy.singulo.separator"));
            }
            text.append(parts.get(i));
        }
        return text;
    }
}
