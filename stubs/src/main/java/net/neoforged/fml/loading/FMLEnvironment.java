// Stand-in for FML's FMLEnvironment; the real class ships with FancyModLoader.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

/** The running side; the host sets it before constructing mods. */
public final class FMLEnvironment {
    private static Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {
    }

    public static void setDist(Dist value) {
        dist = value;
    }
}
