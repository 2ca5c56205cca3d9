// Stand-in for Minecraft's Advancement; the real record ships with the game.
package net.minecraft.advancements;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * An advancement as its data file gives it: its criteria (all of them make it done) and the title
 * its display shows; parents, rewards and the rest of the display are not read.
 */
public record Advancement(Map<String, Criterion<?>> criteria, Optional<Component> title) {
    /**
     * Reads {@code data/<namespace>/advancement/<path>.json}: each criterion's {@code trigger} is
     * looked up in the trigger registry and its {@code conditions} are decoded by that trigger's codec.
     */
    public static Advancement read(JsonObject json, DynamicOps<JsonElement> ops) {
        Map<String, Criterion<?>> criteria = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("criteria").entrySet()) {
            JsonObject criterion = entry.getValue().getAsJsonObject();
            Identifier id = Identifier.parse(criterion.get("trigger").getAsString());
            if (!BuiltInRegistries.TRIGGER_TYPES.containsKey(id)) throw new IllegalArgumentException("unknown criterion trigger " + id);
            CriterionTrigger<?> trigger = BuiltInRegistries.TRIGGER_TYPES.getValue(id);
            criteria.put(entry.getKey(), criterion(trigger, criterion.has("conditions") ? criterion.get("conditions") : new JsonObject(), ops));
        }
        if (criteria.isEmpty()) throw new IllegalArgumentException("an advancement needs criteria");
        Optional<Component> title = Optional.ofNullable(json.getAsJsonObject("display"))
                .map(display -> display.get("title"))
                .map(text -> text.isJsonObject() && text.getAsJsonObject().has("translate")
                        ? Component.translatable(text.getAsJsonObject().get("translate").getAsString())
                        : Component.literal(text.isJsonPrimitive() ? text.getAsString() : text.toString()));
        return new Advancement(criteria, title);
    }

    private static <T extends CriterionTriggerInstance> Criterion<T> criterion(CriterionTrigger<T> trigger,
            JsonElement conditions, DynamicOps<JsonElement> ops) {
        return new Criterion<>(trigger, trigger.codec().parse(ops, conditions).getOrThrow());
    }
}
