// Stand-in for WTHIT's IPluginConfig; the real interface ships with WTHIT.
package mcp.mobius.waila.api;

import net.minecraft.resources.Identifier;

/** The user's switches for plug-in features. */
public interface IPluginConfig {
    boolean getBoolean(Identifier key);
}
