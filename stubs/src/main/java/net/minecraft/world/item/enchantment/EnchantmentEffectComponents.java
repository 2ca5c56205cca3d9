// Stand-in for Minecraft's EnchantmentEffectComponents; the real class ships with the game.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.component.DataComponentType;
import com.mojang.datafixers.util.Unit;

/** Kinds of enchantment effect the project asks about. */
public final class EnchantmentEffectComponents {
    public static final DataComponentType<Unit> REPAIR_WITH_XP = DataComponentType.<Unit>builder().build();

    /** The kinds by their data-pack name, for reading enchantments. */
    static final java.util.Map<String, DataComponentType<?>> BY_NAME = java.util.Map.of(
            "minecraft:repair_with_xp", REPAIR_WITH_XP);

    private EnchantmentEffectComponents() {
    }
}
