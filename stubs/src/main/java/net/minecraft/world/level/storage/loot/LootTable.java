// Stand-in for Minecraft's LootTable; the real class ships with the game.
package net.minecraft.world.level.storage.loot;

import java.util.List;
import java.util.function.Predicate;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/** A loot table: fixed stacks, or the pools of a data pack's table. */
public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());

    private final List<ItemStack> items;

    public LootTable(List<ItemStack> items) {
        this.items = List.copyOf(items);
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) {
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        for (ItemStack stack : items) {
            out.add(stack.copy());
        }
        net.minecraft.util.RandomSource random = params.getLevel().getRandom();
        for (Pool pool : pools) {
            int rolls = pool.rolls().roll(random);
            if (!pool.when().test(params)) continue;
            for (int roll = 0; roll < rolls; roll++) {
                List<Entry> open = pool.entries().stream().filter(e -> e.when().test(params)).toList();
                if (open.isEmpty()) break;
                Entry entry = open.get(random.nextInt(open.size()));
                int count = entry.countWhen().test(params) ? entry.count().roll(random) : 1;
                if (count > 0) out.add(entry.copy() == null ? new ItemStack(entry.item(), count)
                        : entry.copy().apply(new ItemStack(entry.item(), count), params));
            }
        }
        return out;
    }

    /** The pools read from a data pack's table; each roll picks one item entry whose conditions hold. */
    private List<Pool> pools = List.of();

    private record Range(int min, int max) {
        int roll(net.minecraft.util.RandomSource random) {
            return max <= min ? min : min + random.nextInt(max - min + 1);
        }

        /** A number, or a uniform {@code {min, max}}. */
        static Range of(com.google.gson.JsonElement json) {
            if (json == null) return new Range(1, 1);
            if (json.isJsonPrimitive()) return new Range(json.getAsInt(), json.getAsInt());
            var object = json.getAsJsonObject();
            return new Range(object.get("min").getAsInt(), object.get("max").getAsInt());
        }
    }

    private record Entry(net.minecraft.world.item.Item item, Range count, Predicate<LootParams> countWhen, Predicate<LootParams> when,
            @org.jspecify.annotations.Nullable CopyComponents copy) {
    }

    /**
     * A {@code minecraft:copy_components} function from the broken block entity: the components it
     * keeps on its item, those named in {@code include} (all when absent), set on the dropped stack.
     */
    private record CopyComponents(@org.jspecify.annotations.Nullable List<Identifier> include) {
        ItemStack apply(ItemStack stack, LootParams params) {
            var blockEntity = params.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
            if (blockEntity == null) return stack;
            var components = blockEntity.collectComponents();
            for (var type : components.keySet()) {
                if (include == null || include.contains(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type))) {
                    set(stack, type, components);
                }
            }
            return stack;
        }

        private static <T> void set(ItemStack stack, net.minecraft.core.component.DataComponentType<T> type,
                net.minecraft.core.component.DataComponentMap components) {
            stack.set(type, components.get(type));
        }
    }

    private record Pool(Range rolls, List<Entry> entries, Predicate<LootParams> when) {
    }

    /** All of a pool's or entry's {@code conditions}; an absent list always holds. */
    private static Predicate<LootParams> conditions(JsonObject json) {
        Predicate<LootParams> all = params -> true;
        if (!json.has("conditions")) return all;
        for (JsonElement element : json.getAsJsonArray("conditions")) {
            all = all.and(condition(element.getAsJsonObject()));
        }
        return all;
    }

    /**
     * One condition: {@code block_state_property} (the broken block and its named property values) or
     * {@code survives_explosion} (always without a blast radius, else one chance in the radius); others
     * are not checked.
     */
    private static Predicate<LootParams> condition(JsonObject json) {
        return switch (json.get("condition").getAsString()) {
            case "minecraft:block_state_property" -> {
                Identifier block = Identifier.parse(json.get("block").getAsString());
                JsonObject properties = json.has("properties") ? json.getAsJsonObject("properties") : new JsonObject();
                yield params -> {
                    BlockState state = params.getOptionalParameter(LootContextParams.BLOCK_STATE);
                    if (state == null || !state.is(BuiltInRegistries.BLOCK.getValue(block))) return false;
                    for (var property : properties.entrySet()) {
                        Property<?> named = state.getBlock().getStateDefinition().getProperty(property.getKey());
                        if (named == null || !valueName(state, named).equals(property.getValue().getAsString())) return false;
                    }
                    return true;
                };
            }
            case "minecraft:survives_explosion" -> params -> {
                Float radius = params.getOptionalParameter(LootContextParams.EXPLOSION_RADIUS);
                return radius == null || params.getLevel().getRandom().nextFloat() <= 1.0f / radius;
            };
            default -> params -> true;
        };
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    /**
     * Reads a table's JSON: its pools' rolls and conditions, and their {@code minecraft:item}
     * entries with their conditions, a {@code minecraft:set_count} function (under its conditions) and a
     * {@code minecraft:copy_components} one from the block entity; other functions are not applied.
     */
    public static LootTable fromJson(com.google.gson.JsonObject json) {
        List<Pool> pools = new java.util.ArrayList<>();
        for (var poolJson : json.has("pools") ? json.getAsJsonArray("pools") : new com.google.gson.JsonArray()) {
            var pool = poolJson.getAsJsonObject();
            List<Entry> entries = new java.util.ArrayList<>();
            for (var entryJson : pool.getAsJsonArray("entries")) {
                var entry = entryJson.getAsJsonObject();
                if (!"minecraft:item".equals(entry.get("type").getAsString())) continue;
                Range count = new Range(1, 1);
                Predicate<LootParams> countWhen = params -> true;
                CopyComponents copy = null;
                if (entry.has("functions")) {
                    for (var function : entry.getAsJsonArray("functions")) {
                        var f = function.getAsJsonObject();
                        if ("minecraft:set_count".equals(f.get("function").getAsString())) {
                            count = Range.of(f.get("count"));
                            countWhen = conditions(f);
                        }
                        if ("minecraft:copy_components".equals(f.get("function").getAsString())
                                && "block_entity".equals(f.get("source").getAsString())) {
                            copy = new CopyComponents(f.has("include") ? f.getAsJsonArray("include").asList().stream()
                                    .map(id -> Identifier.parse(id.getAsString())).toList() : null);
                        }
                    }
                }
                entries.add(new Entry(BuiltInRegistries.ITEM.getValue(Identifier.parse(entry.get("name").getAsString())),
                        count, countWhen, conditions(entry), copy));
            }
            pools.add(new Pool(Range.of(pool.get("rolls")), entries, conditions(pool)));
        }
        LootTable table = new LootTable(List.of());
        table.pools = List.copyOf(pools);
        return table;
    }

    /**
     * Rolls the table into {@code container}: each stack goes to a free slot picked by a random
     * seeded with {@code seed}, so one seed always fills the same way. Stacks beyond the free
     * slots are dropped.
     */
    public void fill(net.minecraft.world.Container container, LootParams params, long seed) {
        net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.create(seed);
        List<Integer> free = new java.util.ArrayList<>();
        for (int i = 0; i < container.getContainerSize(); i++) {
            if (container.getItem(i).isEmpty()) free.add(i);
        }
        for (ItemStack stack : getRandomItems(params)) {
            if (free.isEmpty()) return;
            container.setItem(free.remove(random.nextInt(free.size())), stack);
        }
    }
}
