// Stand-in for WTHIT's IWailaCommonPlugin; the real interface ships with WTHIT.
package mcp.mobius.waila.api;

/** The server half of a WTHIT plug-in. */
public interface IWailaCommonPlugin {
    void register(ICommonRegistrar registrar);
}
