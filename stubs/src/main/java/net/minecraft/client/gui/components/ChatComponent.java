// Stand-in for Minecraft's ChatComponent; the real class ships with the game.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** The chat box: keeps the messages shown, so a run can print them. */
public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();

    public void addClientSystemMessage(Component message) {
        messages.add(message);
    }

    /** The messages added since the last call; the launcher prints them. */
    public List<Component> takeMessages() {
        List<Component> taken = List.copyOf(messages);
        messages.clear();
        return taken;
    }
}
