// Stand-in for Minecraft's Gui (the in-game HUD); the real class ships with the game.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;

/** The in-game overlay; here its chat. */
public class Gui {
    private final ChatComponent chat = new ChatComponent();

    public ChatComponent getChat() {
        return chat;
    }
}
