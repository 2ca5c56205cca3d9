package io.github.zensavan.singulo.pipe;

import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.TransferPreconditions;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * A creative block that voids every fluid piped or poured into it. It needs no block entity: the
 * capability on every face and the one on its item are the shared {@link #SINK}.
 */
public class CreativeFluidTrashBlock extends Block {
    /**
     * One empty slot of unlimited room that accepts any fluid in full and never gives any back.
     * It holds no state, so one instance serves every position and stack.
     */
    public static final ResourceHandler<FluidResource> SINK = new ResourceHandler<>() {
        @Override
        public int size() {
            return 1;
        }

        @Override
        public FluidResource getResource(int index) {
            return FluidResource.EMPTY;
        }

        @Override
        public long getAmountAsLong(int index) {
            return 0;
        }

        @Override
        public long getCapacityAsLong(int index, FluidResource resource) {
            return index == 0 ? Integer.MAX_VALUE : 0;
        }

        @Override
        public boolean isValid(int index, FluidResource resource) {
            return index == 0 && !resource.isEmpty();
        }

        @Override
        public int insert(int index, FluidResource resource, int amount, TransactionContext transaction) {
            TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
            return index == 0 ? amount : 0;
        }

        @Override
        public int extract(int index, FluidResource resource, int amount, TransactionContext transaction) {
            return 0;
        }
    };

    public CreativeFluidTrashBlock(Properties properties) {
        super(properties);
    }
}
