// Stand-in for NeoForge's RegisterRangeSelectItemModelPropertyEvent; the real class ships with NeoForge.
package net.neoforged.neoforge.client.event;

import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Registers numeric item model property types by id, for item model files to name. */
public class RegisterRangeSelectItemModelPropertyEvent extends Event implements IModBusEvent {
    private final Map<Identifier, MapCodec<? extends RangeSelectItemModelProperty>> codecs = new LinkedHashMap<>();

    public void register(Identifier id, MapCodec<? extends RangeSelectItemModelProperty> codec) {
        codecs.put(id, codec);
    }

    public Map<Identifier, MapCodec<? extends RangeSelectItemModelProperty>> codecs() {
        return codecs;
    }
}
