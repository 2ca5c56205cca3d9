// Stand-in for NeoForge's ExtractLevelRenderStateEvent; the real class ships with NeoForge.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.LevelRenderState;
import net.neoforged.bus.api.Event;

/** Fired on the game bus when a frame's level render state is captured, so mods add their own data. */
public class ExtractLevelRenderStateEvent extends Event {
    private final ClientLevel level;
    private final Camera camera;
    private final DeltaTracker deltaTracker;
    private final LevelRenderState renderState;

    public ExtractLevelRenderStateEvent(ClientLevel level, Camera camera, DeltaTracker deltaTracker,
            LevelRenderState renderState) {
        this.level = level;
        this.camera = camera;
        this.deltaTracker = deltaTracker;
        this.renderState = renderState;
    }

    public ClientLevel getLevel() {
        return level;
    }

    public Camera getCamera() {
        return camera;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public LevelRenderState getRenderState() {
        return renderState;
    }
}
