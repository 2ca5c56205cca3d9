// Stand-in for Minecraft's ChestBlockEntity; the real class ships with the game.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A chest's 27 slots, opened as a three-row chest menu. */
public class ChestBlockEntity extends RandomizableContainerBlockEntity implements net.minecraft.world.MenuProvider {
    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.CHEST, pos, state, 27);
    }

    @Override
    public net.minecraft.network.chat.Component getDisplayName() {
        return net.minecraft.network.chat.Component.translatable("container.chest");
    }

    @Override
    public net.minecraft.world.inventory.AbstractContainerMenu createMenu(int containerId,
            net.minecraft.world.entity.player.Inventory inventory, net.minecraft.world.entity.player.Player player) {
        return net.minecraft.world.inventory.ChestMenu.threeRows(containerId, inventory, this);
    }
}
