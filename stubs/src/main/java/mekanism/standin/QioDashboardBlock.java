// Stand-in for Mekanism's QIO dashboard block and its block entity; the real ones ship with Mekanism.
package mekanism.standin;

import com.mojang.serialization.MapCodec;

import mekanism.api.Action;
import mekanism.api.inventory.qio.IQIOComponent;
import mekanism.api.inventory.qio.IQIOFrequency;
import mekanism.api.security.ISecurityObject;
import mekanism.api.security.SecurityMode;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * A dashboard with a facing, tuned to its own public frequency (named after where it stands, owned by whoever
 * placed it). A player's use with an item in hand puts the held stack into the frequency.
 */
public final class QioDashboardBlock extends BaseEntityBlock {
    /**
     * In Mekanism, using a QIO dashboard opens its item screen; this stub has no screen, and a use
     * with a non-empty hand moves the whole held stack straight into the dashboard's frequency on
     * the server side instead.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;

    public QioDashboardBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<QioDashboardBlock> codec() {
        return simpleCodec(QioDashboardBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new Entity(pos, state);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        if (placer != null && level.getBlockEntity(pos) instanceof Entity dashboard) dashboard.frequency.owner = placer.getUUID();
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        if (stack.isEmpty() || !(level.getBlockEntity(pos) instanceof Entity dashboard)) return InteractionResult.TRY_WITH_EMPTY_HAND;
        if (!level.isClientSide()) stack.shrink((int) dashboard.frequency.massInsert(stack, stack.getCount(), Action.EXECUTE));
        return InteractionResult.SUCCESS;
    }

    /** The dashboard's block entity: a QIO component and the security object of its frequency. */
    public static final class Entity extends BlockEntity implements IQIOComponent, ISecurityObject {
        final QioFrequency frequency;

        public Entity(BlockPos pos, BlockState state) {
            super(MekanismStandIn.DASHBOARD_ENTITY.get(), pos, state);
            // In Mekanism, a dashboard has no frequency until one is picked in its screen. Here
            // each block entity builds its own frequency at construction, and changes to it mark
            // this entity changed through setChanged.
            frequency = new QioFrequency("dashboard " + pos.toShortString(), this::setChanged);
        }

        @Override
        public IQIOFrequency getQIOFrequency() {
            return frequency;
        }

        @Override
        public SecurityMode getSecurityMode() {
            return frequency.getSecurity();
        }

        @Override
        protected void loadAdditional(ValueInput input) {
            frequency.load(input.childOrEmpty("frequency"));
        }

        @Override
        protected void saveAdditional(ValueOutput output) {
            frequency.save(output.child("frequency"));
        }
    }
}
