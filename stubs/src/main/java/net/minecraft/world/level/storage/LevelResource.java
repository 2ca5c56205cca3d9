// Stand-in for Minecraft's LevelResource; the real class ships with the game.
package net.minecraft.world.level.storage;

/** A named place inside a world folder. */
public final class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");

    private final String id;

    public LevelResource(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "/" + id;
    }
}
