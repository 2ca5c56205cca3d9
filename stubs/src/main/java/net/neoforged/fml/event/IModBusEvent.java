// Stand-in for FML's IModBusEvent; the real interface ships with FancyModLoader.
package net.neoforged.fml.event;

/** Marks events posted on a mod's own event bus. */
public interface IModBusEvent {
}
