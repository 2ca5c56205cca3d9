// Stand-in for WTHIT's IBlockAccessor; the real interface ships with WTHIT.
package mcp.mobius.waila.api;

import net.minecraft.world.level.Level;

/** The block looked at on the client, with the data the server sent. */
public interface IBlockAccessor {
    Level getLevel();

    IDataReader getData();
}
