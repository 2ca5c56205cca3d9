// Stand-in for NeoForge's PlayerMainInvWrapper; the real class ships with NeoForge.
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.world.entity.player.Inventory;

/** The 36 main slots (hotbar and backpack) of a player's inventory. */
public class PlayerMainInvWrapper extends RangedWrapper {
    private final Inventory inventoryPlayer;

    public PlayerMainInvWrapper(Inventory inv) {
        super(new InvWrapper(inv), 0, Inventory.INVENTORY_SIZE);
        this.inventoryPlayer = inv;
    }
}
