// Stand-in for Minecraft's LanguageManager; the real class ships with the game.
package net.minecraft.client.resources.language;

/** The chosen game language; {@code en_us} unless a run sets another. */
public class LanguageManager {
    private String selected = "en_us";

    public String getSelected() {
        return selected;
    }
}
