// Stand-in for NeoForge's RegisterRenderPipelinesEvent; the real class ships with NeoForge.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Fired on the mod bus so mods register the pipelines they draw with. */
public class RegisterRenderPipelinesEvent extends Event implements IModBusEvent {
    private final List<RenderPipeline> pipelines = new ArrayList<>();

    public void registerPipeline(RenderPipeline pipeline) {
        pipelines.add(pipeline);
    }

    /** The pipelines registered so far. */
    public List<RenderPipeline> pipelines() {
        return pipelines;
    }
}
