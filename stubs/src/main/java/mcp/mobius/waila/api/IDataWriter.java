// Stand-in for WTHIT's IDataWriter; the real interface ships with WTHIT.
package mcp.mobius.waila.api;

import net.minecraft.nbt.CompoundTag;

/** The data sent to the client; {@link #raw} is its tag. */
public interface IDataWriter {
    CompoundTag raw();
}
