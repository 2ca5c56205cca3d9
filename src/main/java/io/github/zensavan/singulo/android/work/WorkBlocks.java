package io.github.zensavan.singulo.android.work;

import io.github.zensavan.singulo.machine.SimpleMachineBlock;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.redstone.Orientation;

import org.jspecify.annotations.Nullable;

/**
 * The workshop blocks: the {@link Console}, its ports, the recipe rack and the workbenches. Each
 * ticks its block entity on the server, at least its indicator eyes, which otherwise would stay lit
 * after an android woke them.
 */
public final class WorkBlocks {
    private WorkBlocks() {
    }

    /** Ticks only the eyes of a block entity that has no work of its own each tick. */
    private static <T extends AndroidEyes.Holder> void tickEyes(Level level, BlockPos pos, BlockState state, T host) {
        host.eyes().tick(level, pos, state);
    }

    /**
     * The work console. Redstone at the block drives its pulse and keep-while-powered standing
     * orders; comparators read 15 while any order runs.
     */
    public static class Console extends SimpleMachineBlock<WorkConsoleBlockEntity> {
        public Console(BlockBehaviour.Properties properties) {
            super(properties, SinguloBlockEntities.ANDROID_WORK_CONSOLE, WorkConsoleBlockEntity::new,
                    WorkConsoleBlockEntity::serverTick);
        }

        @Override
        protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor,
                @Nullable Orientation orientation, boolean movedByPiston) {
            super.neighborChanged(state, level, pos, neighbor, orientation, movedByPiston);
            signal(level, pos);
        }

        @Override
        protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
            super.onPlace(state, level, pos, oldState, movedByPiston);
            // A console placed beside a powered block sees the signal at once; a LIT toggle does not count.
            if (!oldState.is(state.getBlock())) signal(level, pos);
        }

        private static void signal(Level level, BlockPos pos) {
            if (!level.isClientSide() && level.getBlockEntity(pos) instanceof WorkConsoleBlockEntity console) {
                console.onSignal(level.hasNeighborSignal(pos));
            }
        }

        @Override
        protected boolean hasAnalogOutputSignal(BlockState state) {
            return true;
        }

        @Override
        protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) {
            return level.getBlockEntity(pos) instanceof WorkConsoleBlockEntity console
                    && !console.orders().isEmpty() ? 15 : 0;
        }
    }

    /** The delivery port: pushes finished orders to its neighbours. */
    public static class DeliveryPort extends SimpleMachineBlock<DeliveryPortBlockEntity> {
        public DeliveryPort(BlockBehaviour.Properties properties) {
            super(properties, SinguloBlockEntities.ANDROID_DELIVERY_PORT, DeliveryPortBlockEntity::new,
                    DeliveryPortBlockEntity::serverTick);
        }
    }

    /** The supply port: its neighbours' storage is the workshop's stock. */
    public static class SupplyPort extends SimpleMachineBlock<SupplyPortBlockEntity> {
        public SupplyPort(BlockBehaviour.Properties properties) {
            super(properties, SinguloBlockEntities.ANDROID_SUPPLY_PORT, SupplyPortBlockEntity::new, WorkBlocks::tickEyes);
        }
    }

    /** The recipe rack: the cards the console plans with. */
    public static class RecipeRack extends SimpleMachineBlock<RecipeRackBlockEntity> {
        public RecipeRack(BlockBehaviour.Properties properties) {
            super(properties, SinguloBlockEntities.ANDROID_RECIPE_RACK, RecipeRackBlockEntity::new, WorkBlocks::tickEyes);
        }
    }

    /** A workbench of any tier; the block entity reads its tier from the block. */
    public static class Workbench extends SimpleMachineBlock<AndroidWorkbenchBlockEntity> {
        public Workbench(BlockBehaviour.Properties properties) {
            super(properties, SinguloBlockEntities.ANDROID_WORKBENCH, AndroidWorkbenchBlockEntity::new, WorkBlocks::tickEyes);
        }
    }
}
