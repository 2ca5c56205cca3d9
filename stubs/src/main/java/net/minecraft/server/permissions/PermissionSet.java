// Stand-in for Minecraft's PermissionSet; the real interface ships with the game.
package net.minecraft.server.permissions;

/** What a player or command source may do, as an operator level from 0 (all) to 4 (owners). */
public interface PermissionSet {
    PermissionSet ALL = () -> 0;

    int level();

    static PermissionSet ofLevel(int level) {
        return () -> level;
    }
}
