// Stand-in for Minecraft's EnchantmentHelper; the real class ships with the game.
package net.minecraft.world.item.enchantment;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Enchantment lookups. Enchantment effects are data-driven and the stand-in loads no data packs,
 * so enchantments carry levels but no effects: damage, knockback and repair come back unchanged.
 */
public final class EnchantmentHelper {
    private EnchantmentHelper() {
    }

    public static int getItemEnchantmentLevel(Holder<Enchantment> enchantment, ItemStack stack) {
        return stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).getLevel(enchantment);
    }

    public static float modifyDamage(ServerLevel level, ItemStack weapon, Entity target, DamageSource source, float damage) {
        return damage;
    }

    public static float modifyKnockback(ServerLevel level, ItemStack weapon, Entity target, DamageSource source, float knockback) {
        return knockback;
    }

    public static void doPostAttackEffectsWithItemSource(ServerLevel level, Entity target, DamageSource source, ItemStack weapon) {
    }

    public static int modifyDurabilityToRepairFromXp(ServerLevel level, ItemStack stack, int experience) {
        return 0;
    }

    public static float getFishingTimeReduction(ServerLevel level, ItemStack rod, Entity fisher) {
        return 0.0F;
    }

    public static int getFishingLuckBonus(ServerLevel level, ItemStack rod, Entity fisher) {
        return 0;
    }

    /** A random equipped stack with an enchantment having the effect; none without effects. */
    public static Optional<EnchantedItemInUse> getRandomItemWith(DataComponentType<?> effect, LivingEntity entity,
            Predicate<ItemStack> filter) {
        return Optional.empty();
    }
}
