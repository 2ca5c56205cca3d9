// Stand-in for Sodium's QuadLightData; the real class ships with Sodium.
package net.caffeinemc.mods.sodium.client.model.light.data;

/** The brightness and packed light of a quad's four corners. */
public class QuadLightData {
    public final float[] br = new float[4];
    public final int[] lm = new int[4];
}
