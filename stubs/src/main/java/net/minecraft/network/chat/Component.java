// Stand-in for Minecraft's Component (styled chat/GUI text); the real class ships with the game.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;
import org.jspecify.annotations.Nullable;

/** Text made of its own contents followed by its siblings, each with a style. */
public interface Component {
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    /** The plain text: the contents, then every sibling's text. */
    default String getString() {
        StringBuilder sb = new StringBuilder(getContents().text());
        for (Component sibling : getSiblings()) {
            sb.append(sibling.getString());
        }
        return sb.toString();
    }

    default MutableComponent copy() {
        return new MutableComponent(getContents(), new ArrayList<>(getSiblings()), getStyle());
    }

    default FormattedCharSequence getVisualOrderText() {
        return FormattedCharSequence.forward(getString(), getStyle());
    }

    static MutableComponent literal(String text) {
        return MutableComponent.create(PlainTextContents.create(text));
    }

    static MutableComponent empty() {
        return MutableComponent.create(PlainTextContents.EMPTY);
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.create(new TranslatableContents(key, null, new Object[0]));
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }

    static MutableComponent translatableWithFallback(String key, @Nullable String fallback, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, fallback, args));
    }

    /** Components to and from their JSON text. */
    final class Serializer {
        private Serializer() {
        }

        public static String toJson(Component component, HolderLookup.Provider registries) {
            return ComponentSerialization.CODEC.encodeStart(registries.createSerializationContext(JsonOps.INSTANCE), component)
                    .getOrThrow().toString();
        }

        public static @Nullable MutableComponent fromJson(String json, HolderLookup.Provider registries) {
            JsonElement element = JsonParser.parseString(json);
            // Valid JSON that is not a component gives null here, where the game throws a parse
            // exception.
            return ComponentSerialization.CODEC.parse(registries.createSerializationContext(JsonOps.INSTANCE), element)
                    .result().map(Component::copy).orElse(null);
        }
    }
}
