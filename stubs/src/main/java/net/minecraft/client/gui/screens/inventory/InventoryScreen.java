// Stand-in for Minecraft's InventoryScreen; the real class ships with the game.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

/** The player's own inventory screen; also draws an entity in a GUI box (not drawn here). */
public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    public InventoryScreen(Player player) {
        super(player.inventoryMenu, player.getInventory(), Component.translatable("container.crafting"));
    }

    /**
     * Draws the entity inside the box {@code x0,y0 - x1,y1} at {@code scale}, turned toward the
     * pointer; no model is drawn without a GPU.
     */
    public static void extractEntityInInventoryFollowsMouse(GuiGraphicsExtractor graphics, int x0, int y0, int x1,
            int y1, int scale, float yOffset, float mouseX, float mouseY, LivingEntity entity) {
    }
}
