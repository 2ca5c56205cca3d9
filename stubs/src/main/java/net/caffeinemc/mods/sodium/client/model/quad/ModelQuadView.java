// Stand-in for Sodium's ModelQuadView; the real interface ships with Sodium.
package net.caffeinemc.mods.sodium.client.model.quad;

/** A read-only view of a quad's vertices. */
public interface ModelQuadView {
}
