// Stand-in for Minecraft's TextureAtlasSprite; the real class ships with the game.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** One texture's rectangle within an atlas, in 0..1 atlas coordinates. */
public class TextureAtlasSprite {
    private final Identifier atlasLocation;
    private final Identifier name;
    private final float u0;
    private final float v0;
    private final float u1;
    private final float v1;

    public TextureAtlasSprite(Identifier atlasLocation, Identifier name, float u0, float v0, float u1, float v1) {
        this.atlasLocation = atlasLocation;
        this.name = name;
        this.u0 = u0;
        this.v0 = v0;
        this.u1 = u1;
        this.v1 = v1;
    }

    public Identifier atlasLocation() {
        return atlasLocation;
    }

    public Identifier name() {
        return name;
    }

    public float getU0() {
        return u0;
    }

    public float getU1() {
        return u1;
    }

    public float getV0() {
        return v0;
    }

    public float getV1() {
        return v1;
    }

    /** The atlas u at a 0..1 position across this sprite. */
    public float getU(float offset) {
        return u0 + (u1 - u0) * offset;
    }

    /** The atlas v at a 0..1 position down this sprite. */
    public float getV(float offset) {
        return v0 + (v1 - v0) * offset;
    }

    @Override
    public String toString() {
        return "TextureAtlasSprite[" + name + "]";
    }
}
