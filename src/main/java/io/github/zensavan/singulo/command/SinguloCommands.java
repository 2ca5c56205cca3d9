package io.github.zensavan.singulo.command;

import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * The mod's server commands. Singulo currently ships none: the listener stays subscribed so a
 * command added later only needs registering here.
 */
public final class SinguloCommands {
    private SinguloCommands() {
    }

    /** Game-bus listener for {@link RegisterCommandsEvent}; adds no command yet. */
    public static void register(RegisterCommandsEvent event) {
    }
}
