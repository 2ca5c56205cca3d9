// Stand-in for WTHIT's IDataReader; the real interface ships with WTHIT.
package mcp.mobius.waila.api;

import net.minecraft.nbt.CompoundTag;

/** The data the server sent; {@link #raw} is its tag. */
public interface IDataReader {
    CompoundTag raw();
}
