// Stand-in for Minecraft's EntityRenderState; the real class ships with the game.
package net.minecraft.client.renderer.entity.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.context.ContextKey;

import org.jspecify.annotations.Nullable;

/** What an entity renderer captured of an entity for one frame, plus data that mods attach by key. */
public class EntityRenderState {
    private final Map<ContextKey<?>, Object> renderData = new HashMap<>();
    public float ageInTicks;
    public double x;
    public double y;
    public double z;
    public int lightCoords;
    /** The glowing outline colour; 0 when the entity has no outline. */
    public int outlineColor;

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
