// Stand-in for Minecraft's ClickEvent (what clicking text does); the real class ships with the game.
package net.minecraft.network.chat;

import java.net.URI;

public interface ClickEvent {
    /** Opens a web address. */
    record OpenUrl(URI uri) implements ClickEvent {
    }
}
