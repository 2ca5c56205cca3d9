package io.github.zensavan.singulo.multiblock;

import io.github.zensavan.singulo.machine.AbstractMachineBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Right-clicking any part of a formed structure with an empty hand opens its controller's menu,
 * so a large structure can be used from wherever the player stands.
 */
public final class MultiblockInteraction {
    private MultiblockInteraction() {
    }

    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Level level = event.getLevel();
        BlockPos pos = event.getPos();
        if (event.getHand() != InteractionHand.MAIN_HAND || !event.getEntity().getMainHandItem().isEmpty()
                || event.getEntity().isSecondaryUseActive()
                || !(level.getBlockState(pos).getBlock() instanceof MultiblockPart)) return;
        BlockPos controller = Blueprints.controllerOf(level, pos);
        if (controller == null || !(level.getBlockEntity(controller) instanceof AbstractMachineBlock.MenuOpener opener)) return;
        if (event.getEntity() instanceof ServerPlayer player) opener.openMenu(player);
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }
}
