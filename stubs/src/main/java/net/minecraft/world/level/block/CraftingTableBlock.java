// Stand-in for Minecraft's CraftingTableBlock; the real class ships with the game.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;


/** A crafting table. */
public class CraftingTableBlock extends Block {


    public CraftingTableBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends CraftingTableBlock> codec() {
        return simpleCodec(CraftingTableBlock::new);
    }

    /** A right click opens the crafting menu (on the server). */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // No interaction statistic is awarded here, unlike the game, which counts each use of a
        // crafting table.
        if (!level.isClientSide()) {
            player.openMenu(new SimpleMenuProvider((id, inventory, user) -> new CraftingMenu(id, inventory, pos),
                    Component.translatable("container.crafting")));
        }
        return InteractionResult.SUCCESS;
    }
}
