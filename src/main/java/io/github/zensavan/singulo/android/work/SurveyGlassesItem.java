package io.github.zensavan.singulo.android.work;

import io.github.zensavan.singulo.client.GlassesHeightScreen;
import io.github.zensavan.singulo.compat.Interactions;
import io.github.zensavan.singulo.compat.LegacyItem;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.Level;

/**
 * 測量メガネ。頭にかぶると配管の測量表示が見える。かける高さ（-4..4 ピクセル）は
 * custom_data に持ち、使うと高さの調整画面が開く。
 */
public class SurveyGlassesItem extends LegacyItem {
    /** custom_data key of the height; absent means 0. */
    private static final String KEY = "glasses_height";
    /** Highest offset in pixels; the lowest is the negative of it. */
    private static final int MAX = 4;

    /** The glasses go on the head, where {@link #wearing} looks for them. */
    public SurveyGlassesItem(Properties properties) {
        super(properties.component(DataComponents.EQUIPPABLE, Equippable.builder(EquipmentSlot.HEAD).build()));
    }

    /** Using the glasses opens the height screen on the client; the server only reports success. */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide()) GlassesHeightScreen.open(hand);
        return Interactions.sidedSuccess(stack, level.isClientSide());
    }

    /** The stored height in pixels, 0 when none is stored. */
    public static int height(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? 0 : data.copyTag().getIntOr(KEY, 0);
    }

    /**
     * Stores the height, clamped to -4..4. Height 0 removes the key (and an emptied custom_data),
     * so adjusted-back glasses stack with new ones.
     */
    public static void setHeight(ItemStack stack, int height) {
        int clamped = Math.max(-MAX, Math.min(MAX, height));
        if (clamped == 0) {
            CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.remove(KEY));
            CustomData data = stack.get(DataComponents.CUSTOM_DATA);
            if (data != null && data.isEmpty()) stack.remove(DataComponents.CUSTOM_DATA);
        } else {
            CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putInt(KEY, clamped));
        }
    }

    /** The item-model value for the height: 0 at -4, 0.5 at 0, 1 at +4. */
    public static float heightPredicate(ItemStack stack) {
        return (height(stack) + MAX) / (2f * MAX);
    }

    /** Whether the player wears survey glasses on the head. */
    public static boolean wearing(Player player) {
        return player.getItemBySlot(EquipmentSlot.HEAD).getItem() instanceof SurveyGlassesItem;
    }
}
