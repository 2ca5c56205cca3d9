// Stand-in for WTHIT's IClientRegistrar; the real interface ships with WTHIT.
package mcp.mobius.waila.api;

/** Where the client half registers its tooltip components. */
public interface IClientRegistrar {
    void body(IBlockComponentProvider provider, Class<?> targetClass);
}
