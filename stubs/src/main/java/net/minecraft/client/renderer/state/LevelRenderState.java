// Stand-in for Minecraft's LevelRenderState; the real class ships with the game.
package net.minecraft.client.renderer.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.context.ContextKey;

import org.jspecify.annotations.Nullable;

/** What was captured of the level for one frame, plus data that mods attach by key. */
public class LevelRenderState {
    public final SkyRenderState skyRenderState = new SkyRenderState();
    private final Map<ContextKey<?>, Object> renderData = new HashMap<>();

    /** The data stored under the key, or null. */
    @SuppressWarnings("unchecked")
    public <T> @Nullable T getRenderData(ContextKey<T> key) {
        return (T) renderData.get(key);
    }

    /** Stores data under the key; null removes it. */
    public <T> void setRenderData(ContextKey<T> key, @Nullable T data) {
        if (data == null) {
            renderData.remove(key);
        } else {
            renderData.put(key, data);
        }
    }
}
