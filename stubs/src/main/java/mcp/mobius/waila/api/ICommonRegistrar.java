// Stand-in for WTHIT's ICommonRegistrar; the real interface ships with WTHIT.
package mcp.mobius.waila.api;

import net.minecraft.resources.Identifier;

/** Where the server half registers its features and data providers. */
public interface ICommonRegistrar {
    /** Declares a user switch, on or off by default. */
    void featureConfig(Identifier key, boolean defaultValue);

    <T> void blockData(IDataProvider<T> provider, Class<T> targetClass);
}
