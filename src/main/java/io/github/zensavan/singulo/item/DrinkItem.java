/*
 * Builds one of four drink items from a look key. The constructor hands the key to a static
 * helper, which adds that key's status effect from effects to the vanilla drink consumable and
 * takes its FoodProperties from DRINKS. Coffee also leaves a glass bottle and resets the player's
 * rest statistic when finished. An unknown key throws IllegalArgumentException in effects, before
 * the food lookup is reached.
 */
package io.github.zensavan.singulo.item;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.Consumables;
import net.minecraft.world.item.consume_effects.ApplyStatusEffectsConsumeEffect;
import net.minecraft.world.level.Level;

/**
 * 飲料。炭酸飲料・スポーツドリンク・エナジードリンク・コーヒーの4種を1クラスで生成する。
 *
 * <p>マイクラの飲み物と同じ流儀で、{@code Consumables.defaultDrink()} にバニラの
 * {@code ApplyStatusEffectsConsumeEffect} を重ねるだけ。食料値は満腹度を少し返すだけにする。
 */
public class DrinkItem extends SinguloItem {

    /** コーヒーかどうか。飲み終えると最後に眠ってからの時間をリセットする。 */
    private final boolean wakesUp;

    /**
     * super must receive the already configured properties, so the helper is static and wakesUp
     * can only be set afterwards.
     */
    public DrinkItem(Properties props, int stage, String look) {
        super(properties(props, look), stage, false);
        this.wakesUp = look.equals("coffee");
    }

    /** 満腹でも飲める食料値。効果は Consumable 側で付けるため、効果の引数はここでは使わない。 */
    private static FoodProperties drink(int nutrition, Holder<MobEffect> effect, int ticks, int lv, boolean straight) {
        // The builder derives saturation as nutrition times modifier times two, so a nutrition 2
        // drink restores 0.8 saturation and a nutrition 1 drink 0.4.
        return new FoodProperties.Builder().nutrition(nutrition).saturationModifier(0.2f).alwaysEdible().build();
    }

    private static Properties properties(Properties props, String look) {
        // Probability 1f applies the effect on every finished drink.
        Consumable consumable = Consumables.defaultDrink()
                .onConsume(new ApplyStatusEffectsConsumeEffect(effects(look), 1f))
                .build();
        // 16個まで積める。コーヒーだけは飲むと空き瓶が残る。
        props.food(DRINKS.get(look).get(), consumable).stacksTo(16);
        if (look.equals("coffee")) {
            props.usingConvertsTo(Items.GLASS_BOTTLE);
        }
        return props;
    }

    /** コーヒーは飲み終えると「最後に眠ってからの時間」の統計をリセットする。 */
    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity user) {
        // The ServerPlayer check keeps this off the client, and the stat is reset before the
        // parent finishes the item.
        if (wakesUp && user instanceof ServerPlayer player) {
            player.resetStat(Stats.CUSTOM.get(Stats.TIME_SINCE_REST));
        }
        return super.finishUsingItem(stack, level, user);
    }

    // FoodProperties は Supplier で遅延評価する。
    public static final Map<String, Supplier<FoodProperties>> DRINKS = Map.of(
            "canned_soda", () -> drink(2, MobEffects.SPEED, 40 * 60, 0, false),
            "sports_drink", () -> drink(2, MobEffects.REGENERATION, 300, 0, false),
            "energy_drink", () -> drink(1, MobEffects.HASTE, 40 * 60, 1, false),
            "coffee", () -> drink(1, MobEffects.HASTE, 3600, 0, true));

    /**
     * Durations are ticks at 20 per second: 40 * 60 is 2400 ticks, two minutes; 300 is 15 seconds;
     * 3600 is three minutes. Amplifier 1 gives Haste II; the others are level I.
     */
    public static List<MobEffectInstance> effects(String look) {
        return List.of(switch (look) {
            case "canned_soda" -> new MobEffectInstance(MobEffects.SPEED, 40 * 60, 0);
            case "sports_drink" -> new MobEffectInstance(MobEffects.REGENERATION, 300, 0);
            case "energy_drink" -> new MobEffectInstance(MobEffects.HASTE, 40 * 60, 1);
            case "coffee" -> new MobEffectInstance(MobEffects.HASTE, 3600, 0);
            default -> throw new IllegalArgumentException("Unknown drink: " + look);
        });
    }
}
