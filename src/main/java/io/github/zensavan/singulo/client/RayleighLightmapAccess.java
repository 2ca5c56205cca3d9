/*
 * Two prefixed lightmap hooks: a boolean query and a call taking a white-balance float.
 */
package io.github.zensavan.singulo.client;

public interface RayleighLightmapAccess {
	boolean singulo$isNoonPass();

	void singulo$ensureNoon(float whiteBalance);
}
