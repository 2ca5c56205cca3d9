// Stand-in for Minecraft's TextureSetup; the real record ships with the game.
package net.minecraft.client.gui.render;

/** The textures a GUI element samples; {@link #noTexture()} for flat colour. */
public record TextureSetup() {
    private static final TextureSetup NO_TEXTURE = new TextureSetup();

    public static TextureSetup noTexture() {
        return NO_TEXTURE;
    }
}
