// Stand-in for WTHIT's start-up and tooltip: the host's part that reads the plug-in files and calls the plug-ins; the real one ships with WTHIT.
package mcp.mobius.waila.host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mcp.mobius.waila.api.IBlockAccessor;
import mcp.mobius.waila.api.IBlockComponentProvider;
import mcp.mobius.waila.api.IClientRegistrar;
import mcp.mobius.waila.api.ICommonRegistrar;
import mcp.mobius.waila.api.IDataProvider;
import mcp.mobius.waila.api.IDataReader;
import mcp.mobius.waila.api.IDataWriter;
import mcp.mobius.waila.api.IPluginConfig;
import mcp.mobius.waila.api.IServerAccessor;
import mcp.mobius.waila.api.IWailaClientPlugin;
import mcp.mobius.waila.api.IWailaCommonPlugin;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Plays WTHIT's part in one call: {@link #start} reads every {@code waila_plugins.json} on the
 * class path, constructs each plug-in's common and client entry points and calls their
 * registration; {@link Started#tooltip} then runs a look at a block the way WTHIT does (server
 * data for the block entity, body lines for the block), with each feature at its default.
 */
public final class WthitHost {
    /** The plug-in file at the root of a mod. */
    public static final String PLUGIN_FILE = "waila_plugins.json";

    private WthitHost() {
    }

    /** A provider and the class of target it was registered for. */
    public record Registered<P>(P provider, Class<?> target) {
    }

    /** What the plug-ins registered. */
    public record Started(List<String> pluginIds, Map<Identifier, Boolean> features,
            List<Registered<IDataProvider<?>>> dataProviders, List<Registered<IBlockComponentProvider>> bodies) {

        /** The body lines for the block at {@code pos}: the server data is written, sent as a copy, then read. */
        public List<Component> tooltip(Level level, BlockPos pos) {
            return tooltip(level, level, pos);
        }

        /** As {@link #tooltip(Level, BlockPos)}, the data written on the server's level and read on the client's. */
        @SuppressWarnings({"unchecked", "rawtypes"})
        public List<Component> tooltip(Level level, Level clientLevel, BlockPos pos) {
            IPluginConfig config = key -> {
                Boolean value = features.get(key);
                if (value == null) throw new IllegalArgumentException("unknown config key " + key);
                return value;
            };
            BlockEntity be = level.getBlockEntity(pos);
            CompoundTag data = new CompoundTag();
            if (be != null) {
                for (Registered<IDataProvider<?>> registered : dataProviders) {
                    if (!registered.target().isInstance(be)) continue;
                    IServerAccessor accessor = new IServerAccessor() {
                        @Override
                        public Level getLevel() {
                            return level;
                        }

                        @Override
                        public Object getTarget() {
                            return be;
                        }
                    };
                    ((IDataProvider) registered.provider()).appendData((IDataWriter) () -> data, accessor, config);
                }
            }
            CompoundTag sent = data.copy();
            BlockState seen = clientLevel.getBlockState(pos);
            BlockEntity seenEntity = clientLevel.getBlockEntity(pos);
            IBlockAccessor accessor = new IBlockAccessor() {
                @Override
                public Level getLevel() {
                    return clientLevel;
                }

                @Override
                public IDataReader getData() {
                    return () -> sent;
                }
            };
            List<Component> lines = new ArrayList<>();
            for (Registered<IBlockComponentProvider> registered : bodies) {
                if (registered.target().isInstance(seen.getBlock()) || registered.target().isInstance(seenEntity)) {
                    registered.provider().appendBody(lines::add, accessor, config);
                }
            }
            return lines;
        }
    }

    /** Reads the plug-in files and runs the registration, as WTHIT does at start-up. */
    public static Started start() {
        List<String> ids = new ArrayList<>();
        Map<Identifier, Boolean> features = new LinkedHashMap<>();
        List<Registered<IDataProvider<?>>> data = new ArrayList<>();
        List<Registered<IBlockComponentProvider>> bodies = new ArrayList<>();
        ICommonRegistrar common = new ICommonRegistrar() {
            @Override
            public void featureConfig(Identifier key, boolean defaultValue) {
                features.put(key, defaultValue);
            }

            @Override
            public <T> void blockData(IDataProvider<T> provider, Class<T> targetClass) {
                data.add(new Registered<>(provider, targetClass));
            }
        };
        IClientRegistrar client = (provider, target) -> bodies.add(new Registered<>(provider, target));
        try {
            for (URL file : Collections.list(WthitHost.class.getClassLoader().getResources(PLUGIN_FILE))) {
                try (Reader reader = new InputStreamReader(file.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject plugins = JsonParser.parseReader(reader).getAsJsonObject();
                    for (String id : plugins.keySet()) {
                        JsonObject entrypoints = plugins.getAsJsonObject(id).getAsJsonObject("entrypoints");
                        ids.add(id);
                        if (entrypoints.has("common")) {
                            ((IWailaCommonPlugin) construct(entrypoints.get("common").getAsString())).register(common);
                        }
                        if (entrypoints.has("client")) {
                            ((IWailaClientPlugin) construct(entrypoints.get("client").getAsString())).register(client);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Started(ids, features, data, bodies);
    }

    private static Object construct(String className) {
        try {
            var constructor = Class.forName(className).getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot construct WTHIT plug-in " + className, e);
        }
    }
}
