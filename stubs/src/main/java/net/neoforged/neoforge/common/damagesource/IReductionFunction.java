// Stand-in for NeoForge's IReductionFunction; the real interface ships with NeoForge.
package net.neoforged.neoforge.common.damagesource;

/** Changes one reduction (armour, enchantments, ...) of a damage container. */
@FunctionalInterface
public interface IReductionFunction {
    float modify(DamageContainer container, float reductionAmount);
}
