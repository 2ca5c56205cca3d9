// Stand-in for WTHIT's IWailaClientPlugin; the real interface ships with WTHIT.
package mcp.mobius.waila.api;

/** The client half of a WTHIT plug-in. */
public interface IWailaClientPlugin {
    void register(IClientRegistrar registrar);
}
