// Stand-in for NeoForge's RegisterSpecialModelRendererEvent; the real class ships with NeoForge.
package net.neoforged.neoforge.client.event;

import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Registers the codecs of special (code-drawn) item models by type id. */
public class RegisterSpecialModelRendererEvent extends Event implements IModBusEvent {
    private final Map<Identifier, MapCodec<? extends SpecialModelRenderer.Unbaked<?>>> codecs = new LinkedHashMap<>();

    public void register(Identifier id, MapCodec<? extends SpecialModelRenderer.Unbaked<?>> codec) {
        if (codecs.putIfAbsent(id, codec) != null) {
            throw new IllegalArgumentException("Special model renderer " + id + " registered twice");
        }
    }

    /** The codecs registered so far. */
    public Map<Identifier, MapCodec<? extends SpecialModelRenderer.Unbaked<?>>> codecs() {
        return codecs;
    }
}
