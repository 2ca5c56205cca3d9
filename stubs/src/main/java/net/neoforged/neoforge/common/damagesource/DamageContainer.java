// Stand-in for NeoForge's DamageContainer; the real class ships with NeoForge.
package net.neoforged.neoforge.common.damagesource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.damagesource.DamageSource;

/**
 * One hit's damage as it passes the damage events: the original amount, the current amount and
 * the reductions (with the modifiers listeners added to them).
 */
public class DamageContainer {
    /** The kinds of reduction a hit goes through. */
    public enum Reduction {
        INVULNERABILITY, ARMOR, ENCHANTMENTS, MOB_EFFECTS, ABSORPTION
    }

    private final DamageSource source;
    private final float originalDamage;
    private float newDamage;
    private float blockedDamage;
    private final Map<Reduction, Float> reductions = new EnumMap<>(Reduction.class);
    private final Map<Reduction, List<IReductionFunction>> modifiers = new EnumMap<>(Reduction.class);

    public DamageContainer(DamageSource source, float originalDamage) {
        this.source = source;
        this.originalDamage = originalDamage;
        this.newDamage = originalDamage;
    }

    public DamageSource getSource() {
        return source;
    }

    public float getOriginalDamage() {
        return originalDamage;
    }

    public float getNewDamage() {
        return newDamage;
    }

    public void setNewDamage(float damage) {
        this.newDamage = damage;
    }

    /** Damage a shield took off the hit. */
    public float getBlockedDamage() {
        return blockedDamage;
    }

    public void addModifier(Reduction type, IReductionFunction function) {
        modifiers.computeIfAbsent(type, t -> new ArrayList<>()).add(function);
    }

    /**
     * Sets a reduction, run through the modifiers added for it; returns the reduction kept. The
     * damage source of the hit (armour, absorption, ...) calls this when it computes one.
     */
    public float setReduction(Reduction type, float reduction) {
        float value = reduction;
        for (IReductionFunction function : modifiers.getOrDefault(type, List.of())) {
            value = function.modify(this, value);
        }
        value = Math.max(0.0F, value);
        reductions.put(type, value);
        return value;
    }

    public float getReduction(Reduction type) {
        return reductions.getOrDefault(type, 0.0F);
    }
}
