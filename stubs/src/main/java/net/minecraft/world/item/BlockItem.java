// Stand-in for Minecraft's BlockItem; the real class ships with the game.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import org.jspecify.annotations.Nullable;

/** An item that places its block. */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    @Override
    public String getDescriptionId() {
        var key = BuiltInRegistries.ITEM.getKey(this);
        return key == null ? super.getDescriptionId()
                : "block." + key.getNamespace() + "." + key.getPath().replace('/', '.');
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return place(new BlockPlaceContext(context));
    }

    /**
     * Places the block where the context says, loads the stack's block-entity data, hands the
     * block entity the stack's components (what the block keeps on its item), uses one item.
     */
    public InteractionResult place(BlockPlaceContext context) {
        if (!context.canPlace()) return InteractionResult.FAIL;
        BlockState state = getPlacementState(context);
        if (state == null) return InteractionResult.FAIL;
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        if (!level.setBlock(pos, state, Block.UPDATE_ALL_IMMEDIATE)) return InteractionResult.FAIL;
        ItemStack stack = context.getItemInHand();
        Player player = context.getPlayer();
        updateCustomBlockEntityTag(level, player, pos, stack);
        BlockEntity placedEntity = level.getBlockEntity(pos);
        if (placedEntity != null) {
            placedEntity.applyComponentsFromItemStack(stack);
            placedEntity.setChanged();
        }
        BlockState placed = level.getBlockState(pos);
        placed.getBlock().setPlacedBy(level, pos, placed, player, stack);
        stack.consume(1, player);
        return InteractionResult.SUCCESS;
    }

    /**
     * The game's BlockItem also gives null when the state cannot survive here or would collide
     * with an entity; this stub does not check.
     */
    protected @Nullable BlockState getPlacementState(BlockPlaceContext context) {
        return getBlock().getStateForPlacement(context);
    }

    /** Loads the stack's {@code block_entity_data} into the block entity now at pos. */
    public static boolean updateCustomBlockEntityTag(Level level, @Nullable Player player, BlockPos pos, ItemStack stack) {
        if (level.isClientSide()) return false;
        TypedEntityData<BlockEntityType<?>> data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        if (data == null) return false;
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null || blockEntity.getType() != data.type()) return false;
        // The game's BlockItem loads this only if the type is not operator-only or the player can
        // use game-master blocks; this stub always loads it.
        blockEntity.loadCustomOnly(net.minecraft.world.level.storage.TagValueInput.create(
                net.minecraft.util.ProblemReporter.DISCARDING, level.registryAccess(), data.copyTagWithoutId()));
        blockEntity.setChanged();
        return true;
    }
}
