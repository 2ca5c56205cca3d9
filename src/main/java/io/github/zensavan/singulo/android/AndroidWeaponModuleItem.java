/*
 * Defines the weapon-module item and its nine kinds. Each kind holds an id used in tooltip keys, a
 * damage multiplier, an enchantability and a color. Kinds with nonzero enchantability (the three
 * AMP kinds) count as amplifiers, and the constructor makes only those enchantable. Every module,
 * of any kind, stacks to one. AndroidWeaponModules reads the kind, its multiplier and several of
 * the public constants when it scales damage and applies hit effects.
 */
package io.github.zensavan.singulo.android;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * アンドロイドに持たせる武器モジュール。与ダメージ計算や命中時の効果に作用する。
 * 倍率管（AMP系）だけはエンチャント可能で、そのエンチャントも与ダメージに乗る。
 */
public class AndroidWeaponModuleItem extends Item {
    /**
     * HEAVY_BIG applies only while the attacker's state is a big move in AndroidWeaponModules, and
     * HEAVY_NORMAL applies in every other state. A 10 damage hit therefore becomes 22 or stays 10.
     */
    public static final float HEAVY_BIG = 2.2F;
    public static final float HEAVY_NORMAL = 1.0F;
    public static final float RAPID_PACE = 0.75F;
    /**
     * This is the fraction of inflicted damage that DRAIN heals: 10 inflicted damage heals 1.
     */
    public static final float DRAIN_SHARE = 0.1F;
    public static final float PIERCE_SHARE = 0.4F;
    /**
     * This is how long the slowness from FROST lasts; onDamaged applies it with amplifier 1.
     */
    public static final int FROST_TICKS = 40;
    /**
     * This is applied only when RuinAndroid.isBoss(victim) is true; every other victim gets 1.0.
     */
    public static final float WARDEN_BONUS = 1.8F;

    public enum Kind {
        /** 物理: 与ダメ130%＋手持ち武器のエンチャント効果。 */
        AMP_1("android_weapon_module", 1.30F, 15, 0x78E1FF),
        /** 上位: 与ダメ160%＋手持ち武器のエンチャント効果。 */
        AMP_2("android_weapon_module_2", 1.60F, 18, 0xB48CFF),
        /** 最上位: 与ダメ200%＋手持ち武器のエンチャント効果。 */
        AMP_3("android_weapon_module_3", 2.00F, 22, 0xFF9A4A),
        /** 物理: 大技の与ダメ2.2倍。 */
        HEAVY("heavy_strike_module", 1.00F, 0, 0xFF5A5A),
        /** 物理: 技の間隔を短縮。 */
        RAPID("rapid_strike_module", 1.00F, 0, 0x7CFF8A),
        /** 物理: 命中で与ダメの10%ぶん回復。 */
        DRAIN("drain_module", 1.00F, 0, 0xD45CFF),
        /** 物理: 防具による軽減を弱めて装甲を貫通。 */
        PIERCE("piercing_module", 1.00F, 0, 0xFFD24A),
        /** エネルギー: 2秒の鈍足。 */
        FROST("frost_module", 1.00F, 0, 0x9FE8FF),
        /** エネルギー: ボスへ1.8倍。 */
        WARDEN("warden_breaker_module", 1.00F, 0, 0xFFFFFF);

        public final String id;
        /**
         * Only the AMP kinds' multiplier is read by AndroidWeaponModules.modifier; the other kinds
         * carry 1.00, which is never used.
         */
        public final float multiplier;
        /**
         * A nonzero value here also marks the kind as an amplifier.
         */
        public final int enchantability;
        public final int color;

        Kind(String id, float multiplier, int enchantability, int color) {
            this.id = id;
            this.multiplier = multiplier;
            this.enchantability = enchantability;
            this.color = color;
        }

        /**
         * This is true exactly for AMP_1, AMP_2 and AMP_3, since every other kind is built with 0.
         */
        public boolean amplifier() {
            return enchantability > 0;
        }
    }

    private final Kind kind;

    public AndroidWeaponModuleItem(Properties properties, Kind kind) {
        // Only amplifiers get enchantable(enchantability); other kinds pass the properties on
        // unchanged. stacksTo(1) is applied in both branches.
        super((kind.amplifier() ? properties.enchantable(kind.enchantability) : properties).stacksTo(1));
        this.kind = kind;
    }

    public Kind kind() {
        return kind;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        // The tooltip key comes from the kind id, for example "tooltip.singulo.drain_module"; the
        // second line is the slot hint shared by every kind.
        tooltip.accept(Component.translatable("tooltip.singulo." + kind.id).withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("tooltip.singulo.android_weapon_module.slot")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
