// Stand-in for Minecraft's TicketType; the real record ships with the game.
package net.minecraft.server.level;

/** A kind of chunk ticket: how long it lasts (0 = until removed) and its flags. */
public record TicketType(long timeout, int flags) {
    public boolean hasTimeout() {
        return timeout > 0L;
    }
}
