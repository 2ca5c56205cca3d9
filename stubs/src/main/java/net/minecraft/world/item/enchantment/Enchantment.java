// Stand-in for Minecraft's Enchantment; the real record ships with the game.
package net.minecraft.world.item.enchantment;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonObject;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;

/**
 * An enchantment: its name, highest level and effects. Of the data-driven effects the stand-in
 * keeps the value effects that multiply (e.g. mending's experience-to-durability factor), by kind.
 */
public record Enchantment(Component description, int maxLevel, Map<DataComponentType<?>, Float> multipliers) {
    public Enchantment(Component description, int maxLevel) {
        this(description, maxLevel, Map.of());
    }

    /** The factor of the enchantment's multiplying effect of this kind, if it has one. */
    public java.util.Optional<Float> multiplier(DataComponentType<?> effect) {
        return java.util.Optional.ofNullable(multipliers.get(effect));
    }

    /** Reads an enchantment of a data pack: description, max level and its known multiplying effects. */
    public static Enchantment fromJson(JsonObject json) {
        JsonObject description = json.getAsJsonObject("description");
        Map<DataComponentType<?>, Float> multipliers = new HashMap<>();
        JsonObject effects = json.has("effects") ? json.getAsJsonObject("effects") : new JsonObject();
        for (var entry : effects.entrySet()) {
            DataComponentType<?> kind = EnchantmentEffectComponents.BY_NAME.get(entry.getKey());
            if (kind == null || !entry.getValue().isJsonArray()) continue;
            for (var element : entry.getValue().getAsJsonArray()) {
                JsonObject effect = element.getAsJsonObject().getAsJsonObject("effect");
                if (effect != null && "minecraft:multiply".equals(effect.get("type").getAsString())) {
                    multipliers.put(kind, effect.get("factor").getAsFloat());
                }
            }
        }
        return new Enchantment(description != null && description.has("translate")
                ? Component.translatable(description.get("translate").getAsString()) : Component.empty(),
                json.get("max_level").getAsInt(), Map.copyOf(multipliers));
    }
}
