// Stand-in for WTHIT's IDataProvider; the real interface ships with WTHIT.
package mcp.mobius.waila.api;

/** Writes server-side data about a target for the client tooltip. */
public interface IDataProvider<T> {
    void appendData(IDataWriter data, IServerAccessor<T> accessor, IPluginConfig config);
}
