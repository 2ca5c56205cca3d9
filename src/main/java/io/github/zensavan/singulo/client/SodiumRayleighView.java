/*
 * Exposes a RayleighSky sunlight snapshot and a long epoch value through two accessors.
 */
package io.github.zensavan.singulo.client;

import io.github.zensavan.singulo.ruin.lab.RayleighSky;

public interface SodiumRayleighView {
	RayleighSky.LightSnapshot singulo$sunlight();

	long singulo$lightEpoch();
}
