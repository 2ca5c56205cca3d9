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
 * Enchantment lookups. Of the data-driven effects only the multiplying ones the stand-in reads
 * (repair with experience) act; damage and knockback come back unchanged.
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

    /**
     * An empty body in this stub, so nothing happens after a hit; the game runs the weapon's
     * post-attack enchantment effects on the target here.
     */
    public static void doPostAttackEffectsWithItemSource(ServerLevel level, Entity target, DamageSource source, ItemStack weapon) {
    }

    /** Durability the experience repairs: multiplied by the stack's repair-with-experience effects (none: 0). */
    public static int modifyDurabilityToRepairFromXp(ServerLevel level, ItemStack stack, int experience) {
        float durability = 0.0F;
        boolean any = false;
        for (Holder<Enchantment> enchantment : stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).keySet()) {
            var factor = enchantment.value().multiplier(EnchantmentEffectComponents.REPAIR_WITH_XP);
            if (factor.isEmpty()) continue;
            durability = (any ? durability : experience) * factor.get();
            any = true;
        }
        return Math.max(0, (int) durability);
    }

    /**
     * Always 0 in this stub, whatever the rod; the game derives the bite-time reduction from the
     * rod's fishing-time enchantment effects.
     */
    public static float getFishingTimeReduction(ServerLevel level, ItemStack rod, Entity fisher) {
        return 0.0F;
    }

    /**
     * Always 0 in this stub, whatever the rod; the game adds up the rod's fishing-luck enchantment
     * effects.
     */
    public static int getFishingLuckBonus(ServerLevel level, ItemStack rod, Entity fisher) {
        return 0;
    }

    /** A random equipped stack, passing the filter, with an enchantment having the effect. */
    public static Optional<EnchantedItemInUse> getRandomItemWith(DataComponentType<?> effect, LivingEntity entity,
            Predicate<ItemStack> filter) {
        java.util.List<EnchantedItemInUse> found = new java.util.ArrayList<>();
        for (net.minecraft.world.entity.EquipmentSlot slot : net.minecraft.world.entity.EquipmentSlot.values()) {
            ItemStack stack = entity.getItemBySlot(slot);
            if (stack.isEmpty() || !filter.test(stack)) continue;
            boolean has = stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).keySet().stream()
                    .anyMatch(enchantment -> enchantment.value().multiplier(effect).isPresent());
            if (has) found.add(new EnchantedItemInUse(stack, slot, entity));
        }
        return found.isEmpty() ? Optional.empty() : Optional.of(found.get(entity.getRandom().nextInt(found.size())));
    }
}
