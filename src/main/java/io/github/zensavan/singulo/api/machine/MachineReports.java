package io.github.zensavan.singulo.api.machine;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.machine.MachineReport;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jspecify.annotations.Nullable;

/**
 * Access to Singulo machine reports.
 */
public final class MachineReports {
    private MachineReports() {
    }

    /** Capability for retrieving a {@link MachineReport}. */
    public static final BlockCapability<MachineReport.Source, Void> CAPABILITY =
            BlockCapability.createVoid(Singulo.id("machine_report"), MachineReport.Source.class);

    /**
     * Returns a report source from an existing block entity.
     *
     * <p>This checks the exact entity instance first and falls back to a {@link #CAPABILITY}
     * registered at the entity position.
     */
    public static MachineReport.@Nullable Source source(@Nullable BlockEntity entity) {
        if (entity == null || entity.isRemoved()) {
            return null;
        }
        // A block entity that implements Source directly is used without a capability lookup.
        if (entity instanceof MachineReport.Source source) {
            return source;
        }
        Level level = entity.getLevel();
        // An entity not attached to a level has no capability and yields null.
        return level == null ? null : level.getCapability(
                CAPABILITY,
                entity.getBlockPos(),
                entity.getBlockState(),
                entity);
    }

    /** Reads a current machine report; must be called on the server thread. */
    public static Optional<MachineReport> read(ServerLevel level, BlockPos position) {
        // Off the server thread this throws, not returning empty.
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("MachineReports.read requires the server thread");
        }
        // Unloaded positions give empty without loading the chunk.
        if (!level.isLoaded(position)) {
            return Optional.empty();
        }
        MachineReport.Source source = source(level.getBlockEntity(position));
        // report() runs on every read; nothing is cached here.
        return source == null ? Optional.empty() : Optional.of(source.report());
    }
}
