// Stand-in for Minecraft's Abilities; the real class ships with the game.
package net.minecraft.world.entity.player;

/** What a player may do: fly, build, take damage. */
public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    public boolean mayBuild = true;
}
