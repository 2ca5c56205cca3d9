// Stand-in for Minecraft's ItemStackRenderState; the real class ships with the game.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** An item resolved for drawing. No item models are loaded here, so it has no layers to submit. */
public class ItemStackRenderState {
    @Nullable ItemStack stack;
    @Nullable ItemDisplayContext displayContext;

    public boolean isEmpty() {
        return stack == null || stack.isEmpty();
    }

    public void submit(PoseStack pose, SubmitNodeCollector collector, int lightCoords, int overlayCoords,
            int outlineColor) {
    }

    /** Which glint an item layer is drawn with. */
    public enum FoilType {
        NONE, STANDARD, SPECIAL
    }
}
