// Stand-in for Jade's start-up and tooltip: the host's part that finds the plug-ins and calls them; the real one ships with Jade.
package snownee.jade.host;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.AnnotationScan;

import org.jspecify.annotations.Nullable;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;

/**
 * Plays Jade's part in one call: {@link #start} constructs every {@code @WailaPlugin} class on the
 * class path and calls its common and client registration; {@link Started#tooltip} then runs a
 * look at a block the way Jade does (server data from the data providers, lines from the
 * components), with every feature switched on.
 */
public final class JadeHost {
    private JadeHost() {
    }

    /** A provider and the block class it was registered for. */
    public record Registered<P>(P provider, Class<? extends Block> target) {
    }

    /** What the plug-ins registered. */
    public record Started(List<IWailaPlugin> plugins, List<Registered<IServerDataProvider<BlockAccessor>>> dataProviders,
            List<Registered<IBlockComponentProvider>> components) {

        /** The tooltip lines for the block at {@code pos}: the server data is written, sent as a copy, then read. */
        public List<Component> tooltip(Level level, BlockPos pos) {
            return tooltip(level, level, pos);
        }

        /** As {@link #tooltip(Level, BlockPos)}, the data written on the server's level and read on the client's. */
        public List<Component> tooltip(Level serverLevel, Level clientLevel, BlockPos pos) {
            BlockState state = serverLevel.getBlockState(pos);
            CompoundTag data = new CompoundTag();
            BlockAccessor server = accessor(serverLevel, pos, state, serverLevel.getBlockEntity(pos), data);
            for (Registered<IServerDataProvider<BlockAccessor>> registered : dataProviders) {
                if (registered.target().isInstance(state.getBlock()) && registered.provider().shouldRequestData(server)) {
                    registered.provider().appendServerData(data, server);
                }
            }
            state = clientLevel.getBlockState(pos);
            BlockAccessor client = accessor(clientLevel, pos, state, clientLevel.getBlockEntity(pos), data.copy());
            List<Component> lines = new ArrayList<>();
            for (Registered<IBlockComponentProvider> registered : components) {
                if (registered.target().isInstance(state.getBlock())) {
                    registered.provider().appendTooltip(lines::add, client, key -> true);
                }
            }
            return lines;
        }
    }

    /** Finds the plug-ins and runs their registration, as Jade does at start-up. */
    public static Started start() {
        List<IWailaPlugin> plugins = new ArrayList<>();
        for (Class<?> type : AnnotationScan.classesWith(WailaPlugin.class)) {
            try {
                var constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                plugins.add((IWailaPlugin) constructor.newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot construct Jade plug-in " + type.getName(), e);
            }
        }
        List<Registered<IServerDataProvider<BlockAccessor>>> data = new ArrayList<>();
        List<Registered<IBlockComponentProvider>> components = new ArrayList<>();
        IWailaCommonRegistration common = (provider, target) -> data.add(new Registered<>(provider, target));
        IWailaClientRegistration client = (provider, target) -> components.add(new Registered<>(provider, target));
        plugins.forEach(plugin -> plugin.register(common));
        plugins.forEach(plugin -> plugin.registerClient(client));
        return new Started(plugins, data, components);
    }

    private static BlockAccessor accessor(Level level, BlockPos pos, BlockState state, @Nullable BlockEntity be,
            CompoundTag data) {
        return new BlockAccessor() {
            @Override
            public Level getLevel() {
                return level;
            }

            @Override
            public CompoundTag getServerData() {
                return data;
            }

            @Override
            public BlockPos getPosition() {
                return pos;
            }

            @Override
            public BlockState getBlockState() {
                return state;
            }

            @Override
            public @Nullable BlockEntity getBlockEntity() {
                return be;
            }
        };
    }
}
