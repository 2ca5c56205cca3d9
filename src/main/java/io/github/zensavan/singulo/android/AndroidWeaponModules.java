/*
 * Applies weapon-module effects through two NeoForge damage events. attacker() lets through only a
 * guard RuinAndroid that holds a module; any other source ends both handlers early, as does a
 * client-side level. onIncoming runs before damage lands. It scales the amount by modifier(),
 * then, for amplifiers, runs the main-hand weapon's enchantment damage modifiers on the scaled
 * amount, and for PIERCE it shrinks the armor reduction. onDamaged runs afterwards with the damage
 * actually inflicted and applies each kind's side effect: enchantment effects and knockback,
 * healing, or slowness.
 */
package io.github.zensavan.singulo.android;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** 武器モジュールによる与ダメ補正と命中時効果を一箇所に集約する。 */
public final class AndroidWeaponModules {
    private AndroidWeaponModules() {}

    // === 大技判定: ここに列挙した状態だけ「大技」として重撃モジュールの倍率がかかる ===
    private static final Set<Integer> BIG_MOVES = Set.of(
            14, 15,
            24, 31, 36,
            43, 45,
            62, 63,
            76, 77, 104);

    /**
     * modifier() calls this with the attacker's state at the moment the damage arrives, not the
     * state in which the move began.
     */
    public static boolean bigMove(int move) {
        return BIG_MOVES.contains(move);
    }

    /** 攻撃の主体が武器モジュールを持ったガード個体なら、その個体を返す。 */
    @Nullable
    private static RuinAndroid attacker(DamageSource source) {
        // This returns null for a non-RuinAndroid, a non-guard or an android without a module.
        // Both handlers can therefore switch on weaponModule() knowing it holds a kind.
        return source.getEntity() instanceof RuinAndroid android && android.isGuard()
                && android.weaponModule() != null ? android : null;
    }

    /**
     * 被弾前のダメージ補正:
     *  - Amplifier: 与ダメ×倍率
     *  - Heavy: 大技のみ×2.2
     *  - Warden: 対ボス×1.8
     */
    public static void onIncoming(LivingIncomingDamageEvent event) {
        RuinAndroid android = attacker(event.getSource());
        if (android == null || !(android.level() instanceof ServerLevel level)) {
            return;
        }
        ItemStack weapon = android.getMainHandItem();
        AndroidWeaponModuleItem.Kind kind = android.weaponModule();
        LivingEntity victim = event.getEntity();
        // The module factor is applied first, and enchantments then work on the product. For AMP_2
        // and a base of 10, the amount becomes 16, and EnchantmentHelper then modifies 16.
        float amount = event.getAmount() * modifier(kind, android.state(), victim);
        // Amplifierは手持ち武器のエンチャントによるダメージ補正も乗せる。
        if (kind.amplifier()) {
            amount = EnchantmentHelper.modifyDamage(level, weapon, victim, event.getSource(), amount);
        }
        // 貫通: 防具による軽減量を6割に抑える。
        if (kind == AndroidWeaponModuleItem.Kind.PIERCE) {
            // The lambda scales whatever armor would remove: 5 points of armor reduction become 3.
            event.addReductionModifier(DamageContainer.Reduction.ARMOR, (container, reductionAmount) -> reductionAmount * 0.6F);
        }
        event.setAmount(amount);
    }

    /** モジュールごとの与ダメ倍率を返す（倍率を持たないモジュールは1.0）。 */
    public static float modifier(AndroidWeaponModuleItem.Kind kind, int state, LivingEntity victim) {
        // RAPID, DRAIN, PIERCE and FROST return 1.0 here; their effects act elsewhere in this
        // class.
        return switch (kind) {
            case AMP_1, AMP_2, AMP_3 -> kind.multiplier;
            case HEAVY -> bigMove(state) ? AndroidWeaponModuleItem.HEAVY_BIG : AndroidWeaponModuleItem.HEAVY_NORMAL;
            case WARDEN -> RuinAndroid.isBoss(victim) ? AndroidWeaponModuleItem.WARDEN_BONUS : 1.0F;
            default -> 1.0F;
        };
    }

    /**
     * 命中後の効果: Amplifierは手持ち武器のエンチャントの攻撃後効果とノックバックを与える。
     * DRAINは与ダメの10%回復、FROSTは鈍足。
     */
    public static void onDamaged(LivingDamageEvent.Post event) {
        RuinAndroid android = attacker(event.getSource());
        // A hit that inflicted no damage, for example one fully absorbed, gives no heal, slowness
        // or enchantment effect.
        if (android == null || !(android.level() instanceof ServerLevel level) || event.getInflictedDamage() <= 0.0F) {
            return;
        }
        LivingEntity victim = event.getEntity();
        switch (android.weaponModule()) {
            case AMP_1, AMP_2, AMP_3 -> {
                ItemStack weapon = android.getMainHandItem();
                // 手持ち武器をエンチャント効果の発生源として渡す。
                EnchantmentHelper.doPostAttackEffectsWithItemSource(level, victim, event.getSource(), weapon);
                // エンチャントによるノックバック補正を別途適用する。
                float knockback = EnchantmentHelper.modifyKnockback(level, weapon, victim, event.getSource(), 0.0F);
                if (knockback > 0.0F) {
                    // The yaw is turned from degrees to radians. (sin, -cos) pushes the victim
                    // away along the android's facing, and the strength is halved.
                    float yaw = android.getYRot() * ((float) Math.PI / 180F);
                    victim.knockback(knockback * 0.5, Mth.sin(yaw), -Mth.cos(yaw));
                }
            }
            // The heal uses the damage after all reductions: 12 inflicted damage heals 1.2.
            case DRAIN -> android.heal(event.getInflictedDamage() * AndroidWeaponModuleItem.DRAIN_SHARE);
            // Amplifier 1 is the second level of slowness; the android is named as the effect's
            // source.
            case FROST -> victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, AndroidWeaponModuleItem.FROST_TICKS, 1), android);
            default -> {}
        }
    }
}
