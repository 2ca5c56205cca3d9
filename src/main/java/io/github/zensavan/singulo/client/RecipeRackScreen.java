/*
 * Screen for the recipe rack menu with a 212 by 230 frame. The background draws the frame, puts a
 * ghost item into each of the first 54 slots (six rows of nine), and draws a small arrow on every
 * row after that row's first slot. Slot drawing is overridden for the first column so that a bound
 * location card shows its target block's item with a badge instead of the card. Tooltips from the
 * base screen and then from the frame are drawn after the normal render state.
 */
package io.github.zensavan.singulo.client;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.android.work.RecipeRackMenu;
import io.github.zensavan.singulo.android.work.WorkLocationCardItem;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class RecipeRackScreen extends FramedScreen<RecipeRackMenu> {
    public RecipeRackScreen(RecipeRackMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 212, 230);
    }

    @Override
        public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        extractTooltip(graphics, mouseX, mouseY);
        renderFrameTooltips(graphics, mouseX, mouseY);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int x = leftPos;
        int y = topPos;
        drawFrame(graphics, mouseX, mouseY);
        ItemStack cardGhost = new ItemStack(BuiltInRegistries.ITEM.getValue(Singulo.id("work_location_card")));
        ItemStack recipeGhost = new ItemStack(BuiltInRegistries.ITEM.getValue(Singulo.id("recipe_card")));
        // Slots 0, 9, …, 45 begin each row and get the work location card ghost; every other slot
        // gets the recipe card ghost.
        for (int i = 0; i < 54; i++) {
            var s = menu.getSlot(i);
            ghostSlot(graphics, x + s.x, y + s.y, s, i % 9 == 0 ? cardGhost : recipeGhost);
        }
        // Each row's arrow is drawn twice, first in the highlight colour one pixel lower and then
        // in the normal colour on top, so only a one-pixel highlight edge shows below it; for row
        // 0 the shaft sits at y + 29.
        for (int row = 0; row < 6; row++) {
            int sy = y + 22 + row * 18 + 7;
            for (int i = 0; i < 2; i++) {
                int color = i == 0 ? skin.arrowHi() : skin.arrow(), dy = i == 0 ? 1 : 0;
                graphics.fill(x + 21 + 19, sy + dy, x + 47 - 4, sy + 2 + dy, color);
                graphics.fill(x + 47 - 5, sy - 1 + dy, x + 47 - 3, sy + 3 + dy, color);
            }
        }
    }

    @Override
    protected void extractSlot(GuiGraphicsExtractor graphics, Slot slot, int mouseX, int mouseY) {
        var stack = slot.getItem();
        // Only first-column slots holding a location card that has a bound position get the block
        // label.
        if (slot.index < 54 && slot.index % 9 == 0 && WorkLocationCardItem.isCard(stack) && WorkLocationCardItem.pos(stack) != null) {
            ItemStack labelItem = new ItemStack(WorkLocationCardItem.block(stack));
            // If the target block has no item form, the stack is empty and the slot falls through
            // to the default drawing.
            if (!labelItem.isEmpty()) {
                graphics.item(labelItem, slot.x, slot.y);
                graphics.pose().pushMatrix();
                // nextStratum lifts the badge above the item just drawn, and the push/pop keeps
                // its pose changes from reaching later slots.
                graphics.nextStratum();
                // Small badge in the lower-right corner marks a bound card.
                int ex = slot.x + 11, ey = slot.y + 11;
                graphics.fill(ex, ey, ex + 5, ey + 5, 0xFF3A8FB0);
                graphics.fill(ex + 1, ey + 1, ex + 4, ey + 4, 0xFFBFEFFF);
                graphics.pose().popMatrix();
                // Returning here skips the default draw, so the card itself is not shown under the
                // block item.
                return;
            }
        }
        super.extractSlot(graphics, slot, mouseX, mouseY);
    }
}
