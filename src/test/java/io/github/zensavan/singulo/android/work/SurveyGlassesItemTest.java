/*
 * Checks the height stored on survey glasses and when they count as worn. Heights outside the
 * range clamp to plus or minus 4. Setting the height to zero removes the custom data, so the stack
 * matches fresh glasses again. The glasses count as worn only from the head slot.
 */
package io.github.zensavan.singulo.android.work;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** Survey glasses keep a clamped height and count as worn only on the head. */
class SurveyGlassesItemTest {
    @Test
    void heightIsClampedAndZeroStacksWithNewGlasses() {
        ServerLevel level = Workshops.level();
        ItemStack glasses = new ItemStack(Workshops.item("survey_glasses"));

        SurveyGlassesItem.setHeight(glasses, 99);
        // Setting 99 clamps to the upper limit of 4.
        assertEquals(4, SurveyGlassesItem.height(glasses));
        // At the top height of 4, the model predicate reads 1.
        assertEquals(1f, SurveyGlassesItem.heightPredicate(glasses));
        SurveyGlassesItem.setHeight(glasses, -99);
        assertEquals(-4, SurveyGlassesItem.height(glasses));
        SurveyGlassesItem.setHeight(glasses, 0);
        // A height of zero leaves no custom data at all, instead of storing a zero.
        assertFalse(glasses.has(DataComponents.CUSTOM_DATA));
        // With no custom data, these glasses have the same components as new ones, so the two can
        // stack.
        assertTrue(ItemStack.isSameItemSameComponents(glasses, new ItemStack(Workshops.item("survey_glasses"))));

        ServerPlayer player = Workshops.player(level, "glasses-wearer", Workshops.origin());
        player.setItemSlot(EquipmentSlot.MAINHAND, glasses);
        // Glasses held in the main hand do not count as worn.
        assertFalse(SurveyGlassesItem.wearing(player));
        player.setItemSlot(EquipmentSlot.HEAD, glasses.copy());
        assertTrue(SurveyGlassesItem.wearing(player));
    }
}
