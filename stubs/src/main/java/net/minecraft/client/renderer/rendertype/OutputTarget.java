// Stand-in for Minecraft's OutputTarget; the real class ships with the game.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/** Where a render type draws: a named render target looked up when needed. */
public class OutputTarget {
    public static final OutputTarget MAIN_TARGET = new OutputTarget("main_target", () -> null);
    public static final OutputTarget WEATHER_TARGET = new OutputTarget("weather_target", () -> null);
    public static final OutputTarget ITEM_ENTITY_TARGET = new OutputTarget("item_entity_target", () -> null);

    private final String name;
    private final Supplier<@Nullable RenderTarget> target;

    public OutputTarget(String name, Supplier<@Nullable RenderTarget> target) {
        this.name = name;
        this.target = target;
    }

    @Override
    public String toString() {
        return name;
    }
}
