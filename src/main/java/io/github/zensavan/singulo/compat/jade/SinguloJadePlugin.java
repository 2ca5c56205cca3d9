/*
 * Registers Jade providers for every block class so that machine reports appear in the look-at
 * tooltip. On the server, the provider builds a MachineReport for the targeted position and saves
 * it under KEY. On the client, the component loads the report from that same key and adds its
 * lines. Both sides share UID and KEY, so the two must stay in step.
 */
package io.github.zensavan.singulo.compat.jade;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.machine.MachineReport;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.config.IPluginConfig;

@WailaPlugin
public final class SinguloJadePlugin implements IWailaPlugin {
    static final Identifier UID = Singulo.id("machine"); static final String KEY = "singulo_report";
    @Override public void register(IWailaCommonRegistration registration) { registration.registerBlockDataProvider(Server.INSTANCE, Block.class); }
    @Override public void registerClient(IWailaClientRegistration registration) { registration.registerBlockComponent(Client.INSTANCE, Block.class); }

    enum Server implements IServerDataProvider<BlockAccessor> {
        INSTANCE;

        @Override public void appendServerData(CompoundTag data, BlockAccessor accessor) {
            MachineReport report = MachineReport.of(accessor.getLevel(), accessor.getPosition());
            // When no report exists, nothing is written, and the client side then adds no lines.
            if (report != null) data.put(KEY, report.save(accessor.getLevel().registryAccess()));
        }
        /**
         * The client only requests server data when MachineReport.reports accepts the block state
         * and block entity.
         */
        @Override public boolean shouldRequestData(BlockAccessor accessor) { return MachineReport.reports(accessor.getBlockState(), accessor.getBlockEntity()); }
        @Override public Identifier getUid() { return UID; }
    }

    enum Client implements IBlockComponentProvider {
        INSTANCE;

        @Override public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
            CompoundTag data = accessor.getServerData();
            // Data without the key adds nothing to the tooltip, and a null result from load also
            // adds nothing.
            if (!data.contains(KEY)) return;
            MachineReport report = MachineReport.load(data.getCompoundOrEmpty(KEY), accessor.getLevel().registryAccess());
            if (report == null) return;
            for (Component line : report.lines(false)) tooltip.add(line);
        }
        @Override public Identifier getUid() { return UID; }
    }
}
