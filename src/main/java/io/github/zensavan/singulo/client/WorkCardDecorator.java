/*
 * While Shift is held, overlays a slot icon with a preview of what a work card refers to: the
 * stored block for location cards, or the recipe output for recipe cards. The two shared instances
 * differ only in which lookup they use.
 */
package io.github.zensavan.singulo.client;

import io.github.zensavan.singulo.android.work.RecipeData;
import io.github.zensavan.singulo.android.work.WorkLocationCardItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.IItemDecorator;

final class WorkCardDecorator implements IItemDecorator {
    static final WorkCardDecorator LOCATION = new WorkCardDecorator(true);
    static final WorkCardDecorator RECIPE = new WorkCardDecorator(false);

    private final boolean location;

    private WorkCardDecorator(boolean location) {
        this.location = location;
    }

    @Override
    public boolean render(GuiGraphicsExtractor graphics, Font font, ItemStack stack, int x, int y) {
        if (!Minecraft.getInstance().hasShiftDown()) {
            return false;
        }
        // The preview stays empty when a location card has no position, when there is no client
        // level, or when the recipe data cannot be read. An empty preview draws nothing and
        // returns false.
        ItemStack preview = ItemStack.EMPTY;
        if (location) {
            if (WorkLocationCardItem.pos(stack) != null) {
                preview = new ItemStack(WorkLocationCardItem.block(stack));
            }
        } else if (Minecraft.getInstance().level != null) {
            RecipeData data = RecipeData.read(stack, Minecraft.getInstance().level.registryAccess());
            if (data != null) {
                preview = data.output();
            }
        }
        if (preview.isEmpty()) {
            return false;
        }
        graphics.pose().pushMatrix();
        // The fill is moved to a new stratum so it covers the original icon, and the preview goes
        // to a further stratum so it sits above the fill.
        graphics.nextStratum();
        graphics.fill(x, y, x + 16, y + 16, 0xC0E9EDF0);
        graphics.pose().popMatrix();
        graphics.pose().pushMatrix();
        graphics.nextStratum();
        graphics.item(preview, x, y);
        graphics.pose().popMatrix();
        return true;
    }
}
