// Stand-in for Jade's IWailaPlugin; the real interface ships with Jade.
package snownee.jade.api;

/** A Jade plug-in: registers server data providers and client tooltip components. */
public interface IWailaPlugin {
    default void register(IWailaCommonRegistration registration) {
    }

    default void registerClient(IWailaClientRegistration registration) {
    }
}
