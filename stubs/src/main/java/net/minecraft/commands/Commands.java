// Stand-in for Minecraft's Commands; the real class ships with the game.
package net.minecraft.commands;

import net.minecraft.server.permissions.PermissionCheck;

/** The server's command tree; here only its permission levels. */
public final class Commands {
    public static final PermissionCheck LEVEL_GAMEMASTERS = PermissionCheck.atLeast(2);

    private Commands() {
    }
}
