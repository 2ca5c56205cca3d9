// Stand-in for WTHIT's IServerAccessor; the real interface ships with WTHIT.
package mcp.mobius.waila.api;

import net.minecraft.world.level.Level;

/** The target on the server side. */
public interface IServerAccessor<T> {
    Level getLevel();

    T getTarget();
}
