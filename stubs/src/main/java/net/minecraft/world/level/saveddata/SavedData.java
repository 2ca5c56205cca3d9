// Stand-in for Minecraft's SavedData; the real class ships with the game.
package net.minecraft.world.level.saveddata;

/** Data kept per level beside the blocks, written when dirty. */
public abstract class SavedData {
    private boolean dirty;

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }
}
