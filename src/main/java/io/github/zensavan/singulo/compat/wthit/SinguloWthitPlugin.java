package io.github.zensavan.singulo.compat.wthit;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.machine.MachineReport;

import mcp.mobius.waila.api.IBlockAccessor;
import mcp.mobius.waila.api.IBlockComponentProvider;
import mcp.mobius.waila.api.IClientRegistrar;
import mcp.mobius.waila.api.ICommonRegistrar;
import mcp.mobius.waila.api.IDataProvider;
import mcp.mobius.waila.api.IDataWriter;
import mcp.mobius.waila.api.IPluginConfig;
import mcp.mobius.waila.api.IServerAccessor;
import mcp.mobius.waila.api.ITooltip;
import mcp.mobius.waila.api.IWailaClientPlugin;
import mcp.mobius.waila.api.IWailaCommonPlugin;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * WTHIT integration. Two pieces:
 *
 *  - An {@link IDataProvider} <em>server-side</em> that serializes the controller's
 *    {@link MachineReport} into the target data buffer (so it reaches the client).
 *  - An {@link IBlockComponentProvider} <em>client-side</em> that reads the synced report
 *    and writes the lines into the tooltip body.
 *
 * Toggled by the WTHIT feature {@code singulo:machine}.
 */
public final class SinguloWthitPlugin {

    /**
     * Both halves check this one feature key, so turning the feature off stops both the
     * server-side sync and the tooltip lines.
     */
    static final Identifier UID = Singulo.id("machine");
    /**
     * The tag key Data writes and Body reads. Both sides must use the same key or the tooltip
     * stays empty.
     */
    static final String KEY = "singulo_report";

    private SinguloWthitPlugin() {}

    /** Common plugin entry; registers the feature toggle and the {@code appendData} half. */
    public static final class Common implements IWailaCommonPlugin {
        @Override
        public void register(ICommonRegistrar registration) {
            registration.featureConfig(UID, true);
            // Registered for every block entity type. appendData narrows this to machines through
            // MachineReport.reports.
            registration.blockData(Data.INSTANCE, BlockEntity.class);
        }
    }

    /** Client-loaded counterpart; exposes the {@code appendBody} half. */
    public static final class Client implements IWailaClientPlugin {
        @Override
        public void register(IClientRegistrar registration) {
            // Registered for every block. Blocks whose synced data has no report under KEY add no
            // lines.
            registration.body(Body.INSTANCE, Block.class);
        }
    }

    /** Server-side: stuff the controller's report into the synced data tag. */
    enum Data implements IDataProvider<BlockEntity> {
        INSTANCE;

        @Override
        public void appendData(IDataWriter data, IServerAccessor<BlockEntity> accessor, IPluginConfig config) {
            if (!config.getBoolean(UID)) {
                return;
            }
            // Only block entities that report a machine are looked up.
            BlockEntity be = accessor.getTarget();
            if (!MachineReport.reports(be.getBlockState(), be)) {
                return;
            }
            MachineReport report = MachineReport.of(accessor.getLevel(), be.getBlockPos());
            // When there is no report, nothing is written. The client then finds no KEY and shows
            // nothing.
            if (report != null) {
                data.raw().put(KEY, report.save(accessor.getLevel().registryAccess()));
            }
        }
    }

    /** Client-side: render the synced report as tooltip lines. */
    enum Body implements IBlockComponentProvider {
        INSTANCE;

        @Override
        public void appendBody(ITooltip tooltip, IBlockAccessor accessor, IPluginConfig config) {
            if (!config.getBoolean(UID)) {
                return;
            }
            CompoundTag tag = accessor.getData().raw();
            if (!tag.contains(KEY)) {
                return;
            }
            MachineReport report = MachineReport.load(
                    tag.getCompoundOrEmpty(KEY),
                    accessor.getLevel().registryAccess());
            // A tag that fails to load yields no lines instead of partial ones.
            if (report != null) {
                // Shown as soon as the body is hovered — no shift needed.
                for (Component line : report.lines(false)) {
                    tooltip.addLine(line);
                }
            }
        }
    }
}
