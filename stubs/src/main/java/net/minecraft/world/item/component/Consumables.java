// Stand-in for Minecraft's Consumables presets; the real class ships with the game.
package net.minecraft.world.item.component;

/** Starting points for food and drink. */
public final class Consumables {
    private Consumables() {
    }

    public static Consumable.Builder defaultFood() {
        return Consumable.builder().consumeSeconds(1.6F);
    }

    public static Consumable.Builder defaultDrink() {
        return Consumable.builder().consumeSeconds(1.6F).drink();
    }
}
