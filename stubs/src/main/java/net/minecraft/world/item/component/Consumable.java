// Stand-in for Minecraft's Consumable component; the real class ships with the game.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.consume_effects.ConsumeEffect;
import net.minecraft.world.level.Level;

/** How an item is eaten or drunk: how long it takes and what it does. */
public record Consumable(float consumeSeconds, boolean drink, List<ConsumeEffect> onConsumeEffects) {
    public static Builder builder() {
        return new Builder();
    }

    /** Feeds the consumer, runs the effects and uses up one item; returns the stack left in hand. */
    public ItemStack onConsume(Level level, LivingEntity entity, ItemStack stack) {
        if (!level.isClientSide()) {
            FoodProperties food = stack.get(DataComponents.FOOD);
            if (food != null && entity instanceof Player player) player.getFoodData().eat(food);
            for (ConsumeEffect effect : onConsumeEffects) effect.apply(level, stack, entity);
        }
        UseRemainder remainder = stack.get(DataComponents.USE_REMAINDER);
        stack.consume(1, entity);
        if (remainder != null && stack.isEmpty()) return remainder.convertInto().copy();
        return stack;
    }

    /** Builder used by {@link Consumables}. */
    public static final class Builder {
        private float consumeSeconds = 1.6F;
        private boolean drink;
        private final List<ConsumeEffect> effects = new ArrayList<>();

        public Builder consumeSeconds(float seconds) {
            this.consumeSeconds = seconds;
            return this;
        }

        Builder drink() {
            this.drink = true;
            return this;
        }

        public Builder onConsume(ConsumeEffect effect) {
            effects.add(effect);
            return this;
        }

        public Consumable build() {
            return new Consumable(consumeSeconds, drink, List.copyOf(effects));
        }
    }
}
