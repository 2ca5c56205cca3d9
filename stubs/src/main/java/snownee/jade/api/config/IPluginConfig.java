// Stand-in for Jade's IPluginConfig; the real interface ships with Jade.
package snownee.jade.api.config;

import net.minecraft.resources.Identifier;

/** The user's switches for plug-in features. */
public interface IPluginConfig {
    boolean get(Identifier key);
}
