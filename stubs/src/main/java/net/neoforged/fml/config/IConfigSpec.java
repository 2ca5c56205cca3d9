// Stand-in for FML's IConfigSpec; the real interface ships with FancyModLoader.
package net.neoforged.fml.config;

/** A config specification that a mod registers with its container. */
public interface IConfigSpec {
    boolean isLoaded();
}
