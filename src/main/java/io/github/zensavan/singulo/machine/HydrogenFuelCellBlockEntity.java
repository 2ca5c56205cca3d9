/*
 * Turns the hydrogen and oxygen in two fill-only tanks into buffered energy on each server tick
 * and pushes that energy to neighbouring blocks. serverTick forwards to tick, which sets an output
 * cap, toggles standby by buffer fullness, converts the smaller of the energy room and the fuel on
 * hand into an mB amount, drains fuel in whole two-mB hydrogen steps, and records the rate. Fluid
 * inserted through the access object goes to whichever tank accepts it, and draining is always
 * refused. The tanks, carry and generation state are saved and loaded together, and openMenu
 * reports them as an overlay message.
 */
package io.github.zensavan.singulo.machine;

import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.compat.TankFluidAccess;
import io.github.zensavan.singulo.compat.TransactionalFluidTank;
import io.github.zensavan.singulo.data.ConfiguredFluidTank;
import io.github.zensavan.singulo.data.PackBalance;
import io.github.zensavan.singulo.energy.EnergyText;
import io.github.zensavan.singulo.energy.SinguloEnergyStorage;
import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;
import io.github.zensavan.singulo.registry.SinguloFluids;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * Generates energy from the hydrogen and oxygen in its tanks. Each mB of hydrogen (with half as
 * much oxygen) yields {@link #fePerMb()}.
 */
public class HydrogenFuelCellBlockEntity extends LegacyBlockEntity implements AbstractMachineBlock.MenuOpener {
	public static final double ELECTROLYSIS_FE_PER_MB = 8;
	public static final double EFFICIENCY = 0.6;
	public static final int MAX_OUTPUT = 240;
	public static final int HYDROGEN_TANK = 16_000;
	/**
	 * Half the hydrogen amount, matching the 2:1 ratio in which tick drains the two fluids.
	 */
	public static final int OXYGEN_TANK = HYDROGEN_TANK / 2;
	static final int PUSH_PER_TICK = 2_000;
	private final SinguloEnergyStorage energy =
			new SinguloEnergyStorage(50_000, 0, PUSH_PER_TICK, this::setChanged);
	private final TransactionalFluidTank hydrogen = tank(HYDROGEN_TANK, "hydrogen");
	private final TransactionalFluidTank oxygen = tank(OXYGEN_TANK, "oxygen");
	/**
	 * Tank index 0 means hydrogen and every other index means oxygen; insertion tries hydrogen
	 * first, then oxygen, and returns 0 for any other fluid.
	 */
	private final TankFluidAccess fluids = new TankFluidAccess() {
		@Override
		public int getTanks() {
			return 2;
		}

		@Override
		public FluidStack getFluidInTank(final int tank) {
			return (tank == 0 ? hydrogen : oxygen).getFluid();
		}

		@Override
		public int getTankCapacity(final int tank) {
			return (tank == 0 ? hydrogen : oxygen).getCapacity();
		}

		@Override
		public boolean isFluidValid(final int tank, final FluidStack stack) {
			return (tank == 0 ? hydrogen : oxygen).isFluidValid(stack);
		}

		@Override
		public boolean allowsExtract(final int tank) {
			return false;
		}

		@Override
		public TransactionalFluidTank tankAt(final int tank) {
			return tank == 0 ? hydrogen : oxygen;
		}

		@Override
		public int fill(final FluidStack stack, final IFluidHandler.FluidAction action) {
			if (hydrogen.isFluidValid(stack)) return hydrogen.fill(stack, action);
			return oxygen.isFluidValid(stack) ? oxygen.fill(stack, action) : 0;
		}

		@Override
		public FluidStack drain(final FluidStack stack, final IFluidHandler.FluidAction action) {
			return FluidStack.EMPTY;
		}

		@Override
		public FluidStack drain(final int maxDrain, final IFluidHandler.FluidAction action) {
			return FluidStack.EMPTY;
		}
	};
	/**
	 * Fractional hydrogen carried between ticks. Fuel is drained in whole two-mB steps of hydrogen
	 * (with half as much oxygen), so small outputs do not produce energy for free.
	 */
	private double carry;
	private double rate;
	private boolean standby;

	public HydrogenFuelCellBlockEntity(final BlockPos pos, final BlockState state) {
		super(SinguloBlockEntities.HYDROGEN_FUEL_CELL.get(), pos, state);
	}

	/**
	 * Capacity is read from the supplier on demand, and a stack is valid only if its fluid is the
	 * registered fluid for id; each content change marks the block entity dirty so the new amounts
	 * get saved.
	 */
	private TransactionalFluidTank tank(final int amount, final String id) {
		return new ConfiguredFluidTank(
				() -> PackBalance.dedicatedTank(amount),
				stack -> stack.getFluid().isSame(SinguloFluids.get(id))) {
			@Override
			protected void onContentsChanged() {
				HydrogenFuelCellBlockEntity.this.setChanged();
			}
		};
	}

	/**
	 * With the server config not loaded this is 8 × 1.0 × 0.6 = 4.8 FE per mB of hydrogen.
	 */
	public static double fePerMb() {
		return ELECTROLYSIS_FE_PER_MB
				* (ServerConfig.SPEC.isLoaded() ? ServerConfig.MACHINE_ENERGY_MULTIPLIER.get() : 1.0)
				* EFFICIENCY;
	}

	public SinguloEnergyStorage energy() {
		return energy;
	}

	public TankFluidAccess fluids() {
		return fluids;
	}

	public TransactionalFluidTank hydrogen() {
		return hydrogen;
	}

	public TransactionalFluidTank oxygen() {
		return oxygen;
	}

	public static void serverTick(
			final Level level,
			final BlockPos position,
			final BlockState state,
			final HydrogenFuelCellBlockEntity blockEntity) {
		blockEntity.tick(level, position, state);
	}

	private void tick(final Level level, final BlockPos position, final BlockState state) {
		// Reset first, so the LIT state and the overlay reflect only what this tick generated.
		rate = 0;
		double output = energy.prepareGeneration(ServerConfig.SPEC.isLoaded()
				? ServerConfig.FUEL_CELL_OUTPUT.get()
						* ServerConfig.GENERATOR_OUTPUT_MULTIPLIER.get()
				: MAX_OUTPUT);
		double fullness = (double) energy.getEnergyStored() / energy.getMaxEnergyStored();
		// Hysteresis: stop near full, resume once the buffer has drained to three quarters.
		if (standby ? fullness < 0.75 : fullness >= 0.98) {
			standby = !standby;
		}

		double energyPerMb = fePerMb();
		if (!standby && energyPerMb > 0) {
			// The amount is in mB of hydrogen: the energy cap divided by FE per mB, limited by the
			// fuel on hand, which is whole oxygen-backed pairs (hydrogen halved with integer
			// division) doubled, plus carry; e.g. a 240 cap at 4.8 FE per mB allows 50 mB.
			double amount = Math.min(Math.min(output,
					energy.getMaxEnergyStored() - energy.getEnergyStored()) / energyPerMb,
					Math.min(hydrogen.getFluidAmount() / 2, oxygen.getFluidAmount()) * 2.0 + carry);
			if (amount > 0) {
				// Worked case with carry 0 and amount 3: carry becomes -3, consumed is 2 ×
				// ceil(1.5) = 4, and carry ends at 1; on the next tick, amount 3 gives carry -2,
				// consumed 2, and carry 0. Starting in [0, 2), carry stays in that range.
				carry -= amount;
				int consumed = 2 * (int) Math.ceil(Math.max(0.0, -carry) / 2.0);
				carry += consumed;
				if (consumed > 0) {
					hydrogen.drain(consumed, IFluidHandler.FluidAction.EXECUTE);
					// consumed is always even, so halving it for oxygen is exact.
					oxygen.drain(consumed / 2, IFluidHandler.FluidAction.EXECUTE);
				}
				// The rate uses the fractional amount rather than the drained steps; carry absorbs
				// the difference.
				rate = amount * energyPerMb;
				energy.generateRate(rate);
			}
		}

		// Pushing happens even in standby, so the buffer can drain below three quarters and
		// generation resumes.
		energy.pushToNeighbors(level, position, energy.exportLimit());
		boolean powered = rate > 0;
		// The block state is written only when the lit flag actually differs, avoiding a block
		// update every tick.
		if (state.hasProperty(AbstractMachineBlock.LIT)
				&& state.getValue(AbstractMachineBlock.LIT) != powered) {
			level.setBlock(position, state.setValue(AbstractMachineBlock.LIT, powered), Block.UPDATE_ALL);
		}
	}

	public double rate() {
		return rate;
	}

	/**
	 * Sends the tank and energy status as an overlay message instead of opening a menu.
	 */
	@Override
	public void openMenu(final ServerPlayer player) {
		MutableComponent rateText = standby
				? Component.translatable("message.singulo.fuel_cell.standby")
				: Component.translatable("gui.singulo.energy_rate", EnergyText.of(rate));
		player.sendOverlayMessage(Component.translatable(
				"message.singulo.fuel_cell.status",
				hydrogen.getFluidAmount(),
				hydrogen.getCapacity(),
				oxygen.getFluidAmount(),
				oxygen.getCapacity(),
				energy.getEnergyStored(),
				energy.getMaxEnergyStored(),
				rateText));
	}

	@Override
	protected void saveAdditional(final CompoundTag tag, final HolderLookup.Provider provider) {
		super.saveAdditional(tag, provider);
		energy.saveGeneration(tag);
		tag.put("hydrogen", NbtCompat.writeTank(hydrogen, provider, new CompoundTag()));
		tag.put("oxygen", NbtCompat.writeTank(oxygen, provider, new CompoundTag()));
		// carry is stored so that fuel already drained but not yet turned into energy survives a
		// reload.
		tag.putDouble("carry", carry);
	}

	@Override
	protected void loadAdditional(final CompoundTag tag, final HolderLookup.Provider provider) {
		super.loadAdditional(tag, provider);
		energy.loadGeneration(tag);
		NbtCompat.readTank(hydrogen, provider, tag.getCompoundOrEmpty("hydrogen"));
		NbtCompat.readTank(oxygen, provider, tag.getCompoundOrEmpty("oxygen"));
		// Older data without the key starts with no carried fuel.
		carry = tag.getDoubleOr("carry", 0);
	}
}
