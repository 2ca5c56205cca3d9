// Stand-in for Minecraft's PermissionCheck; the real interface ships with the game.
package net.minecraft.server.permissions;

/** A test of a permission set, e.g. "is at least a game master". */
@FunctionalInterface
public interface PermissionCheck {
    boolean check(PermissionSet permissions);

    static PermissionCheck atLeast(int level) {
        return permissions -> permissions.level() >= level;
    }
}
