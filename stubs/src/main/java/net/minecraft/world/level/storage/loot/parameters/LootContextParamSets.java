// Stand-in for Minecraft's LootContextParamSets; the real class ships with the game.
package net.minecraft.world.level.storage.loot.parameters;

/** The named sets of parameters a kind of loot roll takes. */
public final class LootContextParamSets {
    public static final ParamSet CHEST = new ParamSet("chest");
    public static final ParamSet FISHING = new ParamSet("fishing");
    public static final ParamSet BLOCK = new ParamSet("block");
    public static final ParamSet ENTITY = new ParamSet("entity");

    private LootContextParamSets() {
    }

    /** One named set. */
    public record ParamSet(String name) {
    }
}
