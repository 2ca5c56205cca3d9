/*
 * Serializes a chat component to a JSON string through the component codec, with registry access
 * so registry-backed content can be encoded.
 */
package io.github.zensavan.singulo.compat;

import com.mojang.serialization.JsonOps;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;

/** Encodes text components to their codec JSON form. */
public final class JsonComponents {
    private JsonComponents() {
    }

    /**
     * getOrThrow makes an encoding failure throw instead of yielding partial JSON.
     */
    public static String toJson(Component component, HolderLookup.Provider registries) {
        return ComponentSerialization.CODEC
                .encodeStart(registries.createSerializationContext(JsonOps.INSTANCE), component)
                .getOrThrow()
                .toString();
    }
}
