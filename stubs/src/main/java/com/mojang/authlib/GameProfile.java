// Stand-in for Mojang's authlib GameProfile; the real class ships with the game's libraries.
package com.mojang.authlib;

import java.util.UUID;

/** A player's account identity: its id and name. */
public record GameProfile(UUID id, String name) {
}
