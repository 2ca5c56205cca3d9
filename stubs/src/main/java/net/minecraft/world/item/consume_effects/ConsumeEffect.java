// Stand-in for Minecraft's ConsumeEffect; the real interface ships with the game.
package net.minecraft.world.item.consume_effects;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Something that happens when an item is eaten or drunk. */
public interface ConsumeEffect {
    boolean apply(Level level, ItemStack stack, LivingEntity entity);
}
