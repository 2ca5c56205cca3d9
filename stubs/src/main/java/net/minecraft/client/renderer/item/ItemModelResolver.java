// Stand-in for Minecraft's ItemModelResolver; the real class ships with the game.
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** Fills an item render state from a stack. */
public class ItemModelResolver {
    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext displayContext,
            @Nullable Level level, @Nullable LivingEntity entity, int seed) {
        state.stack = stack;
        state.displayContext = displayContext;
    }
}
