// Stand-in for NeoForge's ModConfigSpec; the real class ships with NeoForge.
package net.neoforged.neoforge.common;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

import net.neoforged.fml.config.IConfigSpec;

/**
 * A config: named values with defaults and validation. This stand-in keeps the values in memory;
 * before {@link #load()} every value reads as its default.
 */
public final class ModConfigSpec implements IConfigSpec {
    private final Map<List<String>, ConfigValue<?>> values;
    private boolean loaded;
    /** The TOML file the values were read from, which {@link #save()} writes back; null for none. */
    private Path file;

    private ModConfigSpec(Map<List<String>, ConfigValue<?>> values) {
        this.values = values;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    /** Marks the config loaded (the host does this when it fires the config loading event). */
    public void load() {
        loaded = true;
    }

    /**
     * Reads the values from a TOML file and marks the config loaded: a value missing from the file
     * or out of its range keeps its default (as NeoForge corrects it). A missing file is written
     * with the defaults, as NeoForge does; {@link #save()} writes to the file from then on.
     */
    public void load(Path file) {
        if (Files.isRegularFile(file)) {
            CommentedConfig config = TomlFormat.instance().createParser().parse(file, (path, format) -> false);
            values.forEach((path, value) -> {
                Object raw = config.get(path);
                if (raw != null && !value.accept(raw)) {
                    System.out.println("config " + file.getFileName() + ": " + String.join(".", path)
                            + " = " + raw + " is not allowed, kept " + value.get());
                }
            });
        }
        this.file = file;
        if (!Files.isRegularFile(file)) {
            try {
                Files.createDirectories(file.toAbsolutePath().getParent());
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            save();
        }
        load();
    }

    /** Puts every value back to its default. */
    public void resetToDefaults() {
        values.values().forEach(ConfigValue::reset);
    }

    /** Writes the values back to the file they were read from (none: kept in memory only). */
    public void save() {
        if (file == null) return;
        CommentedConfig config = TomlFormat.newConfig(java.util.LinkedHashMap::new);
        values.forEach((path, value) -> config.set(path, value.get() instanceof Enum<?> e ? e.name() : value.get()));
        TomlFormat.instance().createWriter().write(config, file, WritingMode.REPLACE);
    }

    /** Every value, keyed by its dotted path. */
    public Map<String, ConfigValue<?>> getValues() {
        Map<String, ConfigValue<?>> byName = new LinkedHashMap<>();
        values.forEach((path, value) -> byName.put(String.join(".", path), value));
        return byName;
    }

    /** Builds a spec section by section. */
    public static class Builder {
        private final List<String> current = new ArrayList<>();
        private final Map<List<String>, ConfigValue<?>> values = new LinkedHashMap<>();
        private final List<ConfigValue<?>> pending = new ArrayList<>();
        private ModConfigSpec built;

        public Builder comment(String... comment) {
            return this;
        }

        public Builder translation(String key) {
            return this;
        }

        public Builder push(String path) {
            for (String part : path.split("\\.")) {
                current.add(part);
            }
            return this;
        }

        public Builder push(List<String> path) {
            current.addAll(path);
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > current.size()) {
                throw new IllegalArgumentException("Attempted to pop " + count + " elements when only " + current.size() + " exist");
            }
            for (int i = 0; i < count; i++) {
                current.remove(current.size() - 1);
            }
            return this;
        }

        private <V, C extends ConfigValue<V>> C add(String name, C value) {
            List<String> path = new ArrayList<>(current);
            for (String part : name.split("\\.")) {
                path.add(part);
            }
            ConfigValue<?> plain = value;
            plain.path = List.copyOf(path);
            if (values.putIfAbsent(plain.path, value) != null) {
                throw new IllegalArgumentException("Config value already defined: " + String.join(".", path));
            }
            pending.add(value);
            return value;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(path, new BooleanValue(defaultValue));
        }

        public <T> ConfigValue<T> defineInList(String path, T defaultValue, Collection<? extends T> acceptable) {
            return add(path, new ConfigValue<>(defaultValue, acceptable::contains));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(path, new IntValue(defaultValue, min, max));
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return add(path, new LongValue(defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(path, new DoubleValue(defaultValue, min, max));
        }

        public ModConfigSpec build() {
            built = new ModConfigSpec(new LinkedHashMap<>(values));
            for (ConfigValue<?> value : pending) {
                value.spec = built;
            }
            pending.clear();
            return built;
        }
    }

    /** One setting; reads its current value, or the default before the config loads. */
    public static class ConfigValue<T> implements Supplier<T> {
        private final T defaultValue;
        private final Predicate<Object> validator;
        private T value;
        private List<String> path = List.of();
        private ModConfigSpec spec;

        ConfigValue(T defaultValue, Predicate<Object> validator) {
            this.defaultValue = defaultValue;
            this.validator = validator;
            this.value = defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        @Override
        public T get() {
            return value;
        }

        public T getDefault() {
            return defaultValue;
        }

        /** Sets the value; a value that fails validation is refused. */
        public void set(T newValue) {
            if (!validator.test(newValue)) {
                throw new IllegalArgumentException("Invalid value " + newValue + " for " + String.join(".", path));
            }
            value = newValue;
        }

        public void save() {
            if (spec != null) {
                spec.save();
            }
        }

        void reset() {
            value = defaultValue;
        }

        /** Takes a value as a config file holds it; false (value unchanged) if it does not fit. */
        boolean accept(Object raw) {
            Object converted = convert(raw);
            if (converted == null || !validator.test(converted)) return false;
            @SuppressWarnings("unchecked")
            T typed = (T) converted;
            value = typed;
            return true;
        }

        /** The file's value in this setting's type (files hold whole numbers as int or long). */
        Object convert(Object raw) {
            return raw;
        }

        public ModConfigSpec getSpec() {
            return spec;
        }
    }

    /** A boolean setting. */
    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) {
            super(defaultValue, v -> v instanceof Boolean);
        }

        public boolean getAsBoolean() {
            return get();
        }

        public boolean isFalse() {
            return !get();
        }
    }

    /** An int setting within [min, max]. */
    public static class IntValue extends ConfigValue<Integer> {
        IntValue(int defaultValue, int min, int max) {
            super(defaultValue, v -> v instanceof Integer i && i >= min && i <= max);
        }

        public int getAsInt() {
            return get();
        }

        @Override
        Object convert(Object raw) {
            return raw instanceof Number n && n.longValue() == n.intValue() && !(raw instanceof Double) ? n.intValue() : raw;
        }
    }

    /** A long setting within [min, max]. */
    public static class LongValue extends ConfigValue<Long> {
        LongValue(long defaultValue, long min, long max) {
            super(defaultValue, v -> v instanceof Long l && l >= min && l <= max);
        }

        public long getAsLong() {
            return get();
        }

        @Override
        Object convert(Object raw) {
            return raw instanceof Integer || raw instanceof Long ? ((Number) raw).longValue() : raw;
        }
    }

    /** A double setting within [min, max]. */
    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(double defaultValue, double min, double max) {
            super(defaultValue, v -> v instanceof Double d && d >= min && d <= max);
        }

        public double getAsDouble() {
            return get();
        }

        @Override
        Object convert(Object raw) {
            return raw instanceof Number n ? n.doubleValue() : raw;
        }
    }

    /** An enum setting. */
    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(T defaultValue) {
            super(defaultValue, v -> defaultValue.getDeclaringClass().isInstance(v));
        }

        @Override
        Object convert(Object raw) {
            if (!(raw instanceof String name)) return raw;
            for (T constant : getDefault().getDeclaringClass().getEnumConstants()) if (constant.name().equals(name)) return constant;
            return null;
        }
    }
}
