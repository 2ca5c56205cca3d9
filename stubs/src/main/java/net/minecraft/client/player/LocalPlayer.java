// Stand-in for Minecraft's LocalPlayer; the real class ships with the game.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.level.Level;
import net.minecraft.world.entity.player.Player;

/** The player this client controls. */
public abstract class LocalPlayer extends Player {
    protected LocalPlayer(Level level, GameProfile gameProfile) {
        super(level, gameProfile);
    }
}
