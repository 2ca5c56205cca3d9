// Stand-in for Minecraft's Commands; the real class ships with the game.
package net.minecraft.commands;

import net.minecraft.server.permissions.PermissionCheck;

/** The server's command tree; here only its permission levels. */
public final class Commands {
    public static final PermissionCheck LEVEL_ALL = PermissionCheck.atLeast(0);
    public static final PermissionCheck LEVEL_MODERATORS = PermissionCheck.atLeast(1);
    public static final PermissionCheck LEVEL_GAMEMASTERS = PermissionCheck.atLeast(2);
    public static final PermissionCheck LEVEL_ADMINS = PermissionCheck.atLeast(3);
    public static final PermissionCheck LEVEL_OWNERS = PermissionCheck.atLeast(4);

    private Commands() {
    }
}
