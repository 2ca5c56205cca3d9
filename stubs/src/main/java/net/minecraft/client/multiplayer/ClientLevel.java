// Stand-in for Minecraft's ClientLevel; the real class ships with the game.
package net.minecraft.client.multiplayer;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** The level as the client sees it. */
public abstract class ClientLevel extends Level implements BlockAndTintGetter {
    protected ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }
}
