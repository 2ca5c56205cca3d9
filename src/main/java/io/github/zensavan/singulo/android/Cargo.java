/*
 * Pairs an item stack with a whole-number count of pickups, as an immutable record.
 */
package io.github.zensavan.singulo.android;

import net.minecraft.world.item.ItemStack;

record Cargo(ItemStack stack, int pickups) {
}
