/*
 * Exposes the cauldron block at one position as a single-tank fluid handler, reading and writing
 * the block state directly. The layered variant reports a third of a bucket per level, while the
 * other filled variant always reports a full bucket. Fill and drain move only whole buckets: fill
 * needs the base block and at least a bucket offered, drain needs a full bucket stored and at
 * least a bucket requested, and anything less moves nothing.
 */
package io.github.zensavan.singulo.compat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.fluids.capability.IFluidHandler;

public final class LegacyCauldron implements IFluidHandler {
	private final Level level;
	private final BlockPos pos;

	public LegacyCauldron(Level level, BlockPos pos) {
		this.level = level;
		this.pos = pos.m_7949_();
	}

	public static boolean supports(BlockState state) {
		return state.m_60713_(Blocks.f_50256_)
				|| state.m_60713_(Blocks.f_152476_)
				|| state.m_60713_(Blocks.f_152477_);
	}

	@Override
	public int getTanks() {
		return 1;
	}

	@Override
	public int getTankCapacity(int tank) {
		return tank == 0 ? FluidType.BUCKET_VOLUME : 0;
	}

	@Override
	public FluidStack getFluidInTank(int tank) {
		if (tank != 0 || !level.m_46749_(pos)) {
			return FluidStack.EMPTY;
		}
		BlockState state = level.m_8055_(pos);
		if (state.m_60713_(Blocks.f_152477_)) {
			return new FluidStack(Fluids.f_76195_, FluidType.BUCKET_VOLUME);
		}
		if (state.m_60713_(Blocks.f_152476_)) {
			int level = state.m_61143_(LayeredCauldronBlock.f_153514_);
			// Integer division gives 333 mB at level 1 and 666 mB at level 2, so only level 3
			// reaches the 1000 mB that drain requires.
			return new FluidStack(Fluids.f_76193_, FluidType.BUCKET_VOLUME * level / 3);
		}
		return FluidStack.EMPTY;
	}

	@Override
	public boolean isFluidValid(int tank, FluidStack stack) {
		return tank == 0 && (stack.getFluid() == Fluids.f_76193_ || stack.getFluid() == Fluids.f_76195_);
	}

	@Override
	public int fill(FluidStack resource, FluidAction action) {
		if (!level.m_46749_(pos) || !isFluidValid(0, resource)
				|| resource.getAmount() < FluidType.BUCKET_VOLUME
				|| !level.m_8055_(pos).m_60713_(Blocks.f_50256_)) {
			return 0;
		}
		// In simulate mode the same amount is reported, but the block is not changed.
		if (action.execute()) {
			level.m_46597_(pos, resource.getFluid() == Fluids.f_76195_
					? Blocks.f_152477_.m_49966_()
					: Blocks.f_152476_.m_49966_().m_61124_(LayeredCauldronBlock.f_153514_, 3));
		}
		// Exactly one bucket is reported as used even when more is offered; for example, 2500
		// offered gives 1000.
		return FluidType.BUCKET_VOLUME;
	}

	@Override
	public FluidStack drain(FluidStack resource, FluidAction action) {
		// Cauldron contents never carry a tag, so a tagged request never matches.
		if (resource.isEmpty() || resource.hasTag() || resource.getFluid() != getFluidInTank(0).getFluid()) {
			return FluidStack.EMPTY;
		}
		return drain(resource.getAmount(), action);
	}

	@Override
	public FluidStack drain(int maxDrain, FluidAction action) {
		FluidStack stored = getFluidInTank(0);
		// Partial levels cannot be drained: level 2 stores 666 mB, which is not a full bucket, so
		// the result is empty.
		if (maxDrain < FluidType.BUCKET_VOLUME || stored.getAmount() != FluidType.BUCKET_VOLUME) {
			return FluidStack.EMPTY;
		}
		if (action.execute()) {
			// Draining always restores the base block that fill requires.
			level.m_46597_(pos, Blocks.f_50256_.m_49966_());
		}
		return stored;
	}
}
