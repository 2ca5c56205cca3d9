/*
 * Acts as a bottomless energy source block: its handler always reports full, accepts no insertion
 * and grants any extraction in full. The static server tick offers that energy to each loaded
 * neighbor exposing a block energy capability, skipping other creative sources. Opening its menu
 * only shows the player an overlay hint.
 */
package io.github.zensavan.singulo.machine;

import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.energy.EnergyTransfers;
import io.github.zensavan.singulo.energy.LongEnergyHandler;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

public class CreativeEnergyBlockEntity extends LegacyBlockEntity implements AbstractMachineBlock.MenuOpener {

    /**
     * The handler keeps no stored amount, so repeated extractions never deplete it and every
     * instance behaves identically.
     */
    private final LongEnergyHandler infinite = new LongEnergyHandler() {
        @Override
        public long insertLong(long amount, TransactionContext transaction) {
            if (amount < 0L) {
                throw new IllegalArgumentException("Negative energy insertion");
            }
            // Returning zero means no energy is ever accepted, matching canReceive returning
            // false.
            return 0L;
        }

        @Override
        public long extractLong(long amount, TransactionContext transaction) {
            if (amount < 0L) {
                throw new IllegalArgumentException("Negative energy extraction");
            }
            // Hands back the whole requested amount, so any non-negative extraction succeeds in
            // full.
            return amount;
        }

        @Override
        public long getAmountAsLong() {
            // Reporting the maximum for both amount and capacity makes the source always look
            // completely full.
            return Long.MAX_VALUE;
        }

        @Override
        public long getCapacityAsLong() {
            return Long.MAX_VALUE;
        }

        public boolean canExtract() {
            return true;
        }

        public boolean canReceive() {
            return false;
        }
    };

    public CreativeEnergyBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.CREATIVE_ENERGY.get(), pos, state);
    }

    public LongEnergyHandler energy() {
        return infinite;
    }

    public static void serverTick(
            Level level,
            BlockPos pos,
            BlockState state,
            CreativeEnergyBlockEntity entity
    ) {
        for (Direction dir : Direction.values()) {
            BlockPos neighborPos = pos.relative(dir);
            // Skipping unloaded positions means the capability lookup below only runs on positions
            // that are already loaded.
            if (!level.isLoaded(neighborPos)) {
                continue;
            }

            // The neighbor is queried on the face touching this block, hence the opposite
            // direction.
            EnergyHandler cap = level.getCapability(Capabilities.Energy.BLOCK, neighborPos, dir.getOpposite());
            if (cap == null) {
                continue;
            }

            // Never push into another creative source
            if (level.getBlockEntity(neighborPos) instanceof CreativeEnergyBlockEntity) {
                continue;
            }

            // Long.MAX_VALUE >> 2 is 2305843009213693951, the most offered to one neighbor per
            // call; the private handler is reachable here because this static method sits in the
            // same class.
            EnergyTransfers.moveLong(entity.infinite, cap, Long.MAX_VALUE >> 2);
        }
    }

    @Override
    public void openMenu(ServerPlayer player) {
        // No menu is opened; the player only receives a translated overlay hint.
        player.sendOverlayMessage(Component.translatable("tooltip.singulo.creative_energy.hint"));
    }
}
