// Stand-in for WTHIT's IBlockComponentProvider; the real interface ships with WTHIT.
package mcp.mobius.waila.api;

/** Adds lines to the body of a block's tooltip. */
public interface IBlockComponentProvider {
    default void appendBody(ITooltip tooltip, IBlockAccessor accessor, IPluginConfig config) {
    }
}
