// Stand-in for Jade's IJadeProvider; the real interface ships with Jade.
package snownee.jade.api;

import net.minecraft.resources.Identifier;

/** Anything Jade registers, named by id. */
public interface IJadeProvider {
    Identifier getUid();
}
