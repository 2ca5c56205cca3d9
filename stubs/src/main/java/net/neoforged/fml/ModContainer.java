// Stand-in for FML's ModContainer; the real class ships with FancyModLoader.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

import org.jspecify.annotations.Nullable;

/** A loaded mod: its id, its event bus and the configs it registered. */
public class ModContainer {
    private final String modId;
    private final @Nullable IEventBus eventBus;
    private final IModInfo modInfo;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId, @Nullable IEventBus eventBus) {
        this(modId, modId, eventBus);
    }

    public ModContainer(String modId, String displayName, @Nullable IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
        this.modInfo = new IModInfo(modId, displayName);
    }

    public String getModId() {
        return modId;
    }

    public IModInfo getModInfo() {
        return modInfo;
    }

    public @Nullable IEventBus getEventBus() {
        return eventBus;
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        registerConfig(type, spec, modId + "-" + type.extension() + ".toml");
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
        configs.add(new ModConfig(type, spec, this, fileName));
    }

    /** The configs registered so far, in order. */
    public List<ModConfig> getConfigs() {
        return List.copyOf(configs);
    }

    /** The mod's metadata. */
    public record IModInfo(String getModId, String getDisplayName) {
    }
}
