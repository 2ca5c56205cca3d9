// Stand-in for NeoForge's Resource; the real interface ships with NeoForge.
package net.neoforged.neoforge.transfer.resource;

/** An immutable kind of thing that a {@code ResourceHandler} stores in amounts. */
public interface Resource {
    boolean isEmpty();
}
