// Stand-in for NeoForge's RegisterRenderStateModifiersEvent; the real class ships with NeoForge.
package net.neoforged.neoforge.client.renderstate;

import com.google.common.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Registers code that adds data to entity render states after a renderer of a given type extracted them. */
public class RegisterRenderStateModifiersEvent extends Event implements IModBusEvent {
    private final List<Modifier<?, ?>> modifiers = new ArrayList<>();

    public <E extends Entity, S extends EntityRenderState> void registerEntityModifier(
            TypeToken<? extends EntityRenderer<? extends E, ? extends S>> rendererType, BiConsumer<E, S> modifier) {
        modifiers.add(new Modifier<>(rendererType, modifier));
    }

    /** The modifiers registered so far. */
    public List<Modifier<?, ?>> modifiers() {
        return modifiers;
    }

    /** One modifier and the renderer type it applies to. */
    public record Modifier<E extends Entity, S extends EntityRenderState>(
            TypeToken<? extends EntityRenderer<? extends E, ? extends S>> rendererType, BiConsumer<E, S> modifier) {
    }
}
