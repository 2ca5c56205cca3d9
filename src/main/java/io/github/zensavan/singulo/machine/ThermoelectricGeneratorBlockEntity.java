/*
 * Each server tick, the generator reads the temperature on all six sides, keeps the hottest and
 * coldest, and turns their gap into a rate. That rate goes into the energy buffer, which then
 * pushes up to its export limit to neighbours; the LIT state follows whether the rate is above
 * zero. The fields hot, cold and rate hold the last tick's results. The server menu reads them
 * live through SyncedInts, while the client menu is built from the block position written in
 * openMenu.
 */
package io.github.zensavan.singulo.machine;

import io.github.zensavan.singulo.data.PackBalance;
import io.github.zensavan.singulo.data.ThermalData;
import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * Turns a temperature difference into power: the hottest and the coldest fluid or block touching it
 * (lava against water, or a magma block against ice, whose temperatures come from {@link ThermalData})
 * give {@code thermoelectricCoefficient} FE a tick per kelvin between them. One alone, or none,
 * makes nothing.
 */
public class ThermoelectricGeneratorBlockEntity extends EnergyBufferBlockEntity
        implements MenuProvider, AbstractMachineBlock.MenuOpener {
    public static final int CAPACITY = 100_000;
    public static final int PUSH_PER_TICK = 1_000;

    private int hot;
    private int cold;
    private double rate;

    public ThermoelectricGeneratorBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.THERMOELECTRIC_GENERATOR.get(), pos, state, CAPACITY, 0, PUSH_PER_TICK);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, ThermoelectricGeneratorBlockEntity generator) {
        generator.tick(level, pos, state);
    }

    private void tick(Level level, BlockPos pos, BlockState state) {
        int fluids = 0;
        // Sentinels, reset every tick, so the first temperature found sets both hot and cold.
        hot = Integer.MIN_VALUE;
        cold = Integer.MAX_VALUE;
        for (Direction side : Direction.values()) {
            FluidState fluid = level.getFluidState(pos.relative(side));
            Integer block = ThermalData.INSTANCE.temperature(level.getBlockState(pos.relative(side)).getBlock());
            if (!fluid.isEmpty() || block != null) {
                // A fluid on the side wins over the block's own temperature. When the fluid is
                // empty, the condition above guarantees block is non-null, so unboxing it is safe.
                int kelvin = fluid.isEmpty() ? block : fluid.getType().getFluidType().getTemperature();
                hot = Math.max(hot, kelvin);
                cold = Math.min(cold, kelvin);
                // Despite the name, this counts every side with a temperature, whether it comes
                // from a fluid or a block.
                fluids++;
            }
        }
        // With no source the sentinels would reach the menu as extreme values, so both are shown
        // as 0.
        if (fluids == 0) {
            hot = 0;
            cold = 0;
        }
        // At least two sources are needed, but two at the same temperature still give 0. For
        // example, 1300 K against 300 K is a 1000 K gap; with a coefficient of 0.5 and a
        // multiplier of 1, the rate is 500 FE a tick.
        rate = fluids < 2 ? 0 : (hot - cold) * PackBalance.value(ServerConfig.THERMOELECTRIC_COEFFICIENT)
                * PackBalance.value(ServerConfig.GENERATOR_OUTPUT_MULTIPLIER);
        energy.generateRate(energy.prepareGeneration(rate));
        energy.pushToNeighbors(level, pos, energy.exportLimit());
        boolean lit = rate > 0;
        // The block is written only when LIT actually changes, so a steady generator causes no
        // block update each tick. The hasProperty check covers states without LIT.
        if (state.hasProperty(AbstractMachineBlock.LIT) && state.getValue(AbstractMachineBlock.LIT) != lit) {
            level.setBlock(pos, state.setValue(AbstractMachineBlock.LIT, lit), Block.UPDATE_ALL);
        }
    }

    /** FE made on the last tick. */
    public double rate() {
        return rate;
    }

    @Override
    public Component getDisplayName() {
        return getBlockState().getBlock().getName();
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new ThermoelectricGeneratorMenu(id, inventory, worldPosition,
                SyncedInts.server(ThermoelectricGeneratorMenu.COUNT, index -> switch (index) {
                    case ThermoelectricGeneratorMenu.D_HOT -> hot;
                    case ThermoelectricGeneratorMenu.D_COLD -> cold;
                    // The rate is sent as hundredths to keep two decimals in an int, capped at
                    // Integer.MAX_VALUE. For example, 12.345 FE becomes 1235.
                    case ThermoelectricGeneratorMenu.D_RATE_X100 -> (int) Math.min(Integer.MAX_VALUE, Math.round(rate * 100));
                    case ThermoelectricGeneratorMenu.D_ENERGY -> energy.getEnergyStored();
                    case ThermoelectricGeneratorMenu.D_CAPACITY -> energy.getMaxEnergyStored();
                    default -> 0;
                }));
    }

    @Override
    public void openMenu(ServerPlayer player) {
        // ThermoelectricGeneratorMenu.client reads this position back on the client.
        player.openMenu(this, buf -> buf.writeBlockPos(worldPosition));
    }
}
