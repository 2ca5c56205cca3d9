// Stand-in for NeoForge's LevelTickEvent; the real class ships with NeoForge.
package net.neoforged.neoforge.event.tick;

import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

/** Game-bus events around each level tick; listeners take Pre or Post. */
public abstract class LevelTickEvent extends Event {
    private final Level level;

    protected LevelTickEvent(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    /** Before the level ticks. */
    public static class Pre extends LevelTickEvent {
        public Pre(Level level) {
            super(level);
        }
    }

    /** After the level ticked. */
    public static class Post extends LevelTickEvent {
        public Post(Level level) {
            super(level);
        }
    }
}
