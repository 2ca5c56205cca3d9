// Stand-in for Minecraft's BuiltInRegistries (the game's fixed registries, held as plain maps); the real class ships with the game.
package net.minecraft.core.registries;

import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.material.Fluid;

/**
 * The fixed registries. Each is a {@link MappedRegistry}; {@link #REGISTRY} holds them all by name, so a
 * {@code DeferredRegister} finds its target registry through {@code REGISTRY.getValue(key.identifier())}.
 * The item, block and fluid registries answer unknown names with air / empty, as the game's do.
 */
public final class BuiltInRegistries {
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final Registry<Registry<?>> REGISTRY = new MappedRegistry<>((ResourceKey) Registries.ROOT_REGISTRY_NAME)
            .fillOnFirstRead(BuiltInRegistries::bootstrap);

    public static final Registry<Item> ITEM = create(Registries.ITEM, "air");
    public static final Registry<Block> BLOCK = create(Registries.BLOCK, "air");
    public static final Registry<Fluid> FLUID = create(Registries.FLUID, "empty");
    public static final Registry<EntityType<?>> ENTITY_TYPE = create(Registries.ENTITY_TYPE, "pig");
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = create(Registries.BLOCK_ENTITY_TYPE, null);
    public static final Registry<MenuType<?>> MENU = create(Registries.MENU, null);
    public static final Registry<RecipeType<?>> RECIPE_TYPE = create(Registries.RECIPE_TYPE, null);
    public static final Registry<RecipeSerializer<?>> RECIPE_SERIALIZER = create(Registries.RECIPE_SERIALIZER, null);
    public static final Registry<SoundEvent> SOUND_EVENT = create(Registries.SOUND_EVENT, null);
    public static final Registry<Attribute> ATTRIBUTE = create(Registries.ATTRIBUTE, null);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = create(Registries.CREATIVE_MODE_TAB, null);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = create(Registries.DATA_COMPONENT_TYPE, null);
    public static final Registry<StructureType<?>> STRUCTURE_TYPE = create(Registries.STRUCTURE_TYPE, null);
    public static final Registry<StructurePieceType> STRUCTURE_PIECE = create(Registries.STRUCTURE_PIECE, null);
    public static final Registry<TicketType> TICKET_TYPE = create(Registries.TICKET_TYPE, null);
    public static final Registry<CriterionTrigger<?>> TRIGGER_TYPES = create(Registries.TRIGGER_TYPE, null);

    /**
     * Damage types are data, not built in: the registry fills itself from every
     * {@code data/<namespace>/damage_type/*.json} on the class path when first read. It sits here
     * so that a level's registry access, which is made over {@link #REGISTRY}, finds it.
     */
    @SuppressWarnings("unused")
    private static final Registry<net.minecraft.world.damagesource.DamageType> DAMAGE_TYPE = dataRegistry(
            Registries.DAMAGE_TYPE, json -> new net.minecraft.world.damagesource.DamageType(
                    json.get("message_id").getAsString(), json.has("exhaustion") ? json.get("exhaustion").getAsFloat() : 0.0F));

    /** Enchantments are data too, read from {@code data/<namespace>/enchantment/*.json}. */
    @SuppressWarnings("unused")
    private static final Registry<net.minecraft.world.item.enchantment.Enchantment> ENCHANTMENT = dataRegistry(
            Registries.ENCHANTMENT, net.minecraft.world.item.enchantment.Enchantment::fromJson);

    /**
     * Structures and structure sets are data read through their codecs, from
     * {@code data/<namespace>/worldgen/structure/*.json} and {@code worldgen/structure_set/*.json}. A
     * structure may name sets to keep away from and a set names its structures, so both fill together on
     * the first read of either, after the mods have registered their structure types; a name is a
     * reference bound when its own file is read, and one with no file here (the game's own sets) stays
     * unbound.
     */
    private static final MappedRegistry<net.minecraft.world.level.levelgen.structure.Structure> STRUCTURE =
            worldgenRegistry(Registries.STRUCTURE);
    private static final MappedRegistry<net.minecraft.world.level.levelgen.structure.StructureSet> STRUCTURE_SET =
            worldgenRegistry(Registries.STRUCTURE_SET);
    private static boolean worldgenRead;

    private static <T> MappedRegistry<T> worldgenRegistry(ResourceKey<Registry<T>> key) {
        MappedRegistry<T> registry = new MappedRegistry<>(key);
        registry.fillOnFirstRead(BuiltInRegistries::readWorldgen);
        Registry.register(REGISTRY, key.identifier(), registry);
        return registry;
    }

    private static synchronized void readWorldgen() {
        if (worldgenRead) return;
        worldgenRead = true;
        var ops = net.minecraft.resources.RegistryOps.create(com.mojang.serialization.JsonOps.INSTANCE,
                net.minecraft.core.HolderLookup.Provider.create(java.util.stream.Stream.of(
                        references(STRUCTURE), references(STRUCTURE_SET))));
        readData("worldgen/structure", (id, json) -> STRUCTURE.register(ResourceKey.create(Registries.STRUCTURE, id),
                net.minecraft.world.level.levelgen.structure.Structure.DIRECT_CODEC.parse(ops, json)
                        .getOrThrow(error -> new IllegalStateException("Structure " + id + ": " + error))));
        readData("worldgen/structure_set", (id, json) -> STRUCTURE_SET.register(ResourceKey.create(Registries.STRUCTURE_SET, id),
                net.minecraft.world.level.levelgen.structure.StructureSet.DIRECT_CODEC.parse(ops, json)
                        .getOrThrow(error -> new IllegalStateException("Structure set " + id + ": " + error))));
    }

    /** A lookup that answers every name with the registry's reference for it, bound or not yet. */
    private static <T> net.minecraft.core.HolderLookup.RegistryLookup<T> references(MappedRegistry<T> registry) {
        return new net.minecraft.core.HolderLookup.RegistryLookup<>() {
            @Override
            public ResourceKey<? extends Registry<? extends T>> key() {
                return registry.key();
            }

            @Override
            public java.util.stream.Stream<net.minecraft.core.Holder.Reference<T>> listElements() {
                return registry.listElements();
            }

            @Override
            public java.util.Optional<net.minecraft.core.Holder.Reference<T>> get(ResourceKey<T> key) {
                return java.util.Optional.of(registry.reference(key));
            }

            @Override
            public java.util.Optional<net.minecraft.core.HolderSet.Named<T>> get(net.minecraft.tags.TagKey<T> tag) {
                return registry.get(tag);
            }
        };
    }

    private static <T> Registry<T> dataRegistry(ResourceKey<Registry<T>> key,
            java.util.function.Function<com.google.gson.JsonObject, T> read) {
        MappedRegistry<T> registry = new MappedRegistry<>(key);
        registry.fillOnFirstRead(() -> readData(key.identifier().getPath(), (id, json) ->
                registry.register(ResourceKey.create(key, id), read.apply(json))));
        Registry.register(REGISTRY, key.identifier(), registry);
        return registry;
    }

    /** Reads every {@code data/<namespace>/<folder>/<path>.json} in the class path's directories and jars. */
    private static void readData(String folder, java.util.function.BiConsumer<Identifier, com.google.gson.JsonObject> sink) {
        try {
            var roots = BuiltInRegistries.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                java.net.URI root = roots.nextElement().toURI();
                java.nio.file.FileSystem jar = null;
                if ("jar".equals(root.getScheme())) {
                    try {
                        jar = java.nio.file.FileSystems.newFileSystem(root, java.util.Map.of());
                    } catch (java.nio.file.FileSystemAlreadyExistsException e) {
                        // another reader has it open; read through that one
                    }
                }
                try (var namespaces = java.nio.file.Files.list(java.nio.file.Path.of(root))) {
                    for (java.nio.file.Path namespace : namespaces.toList()) {
                        java.nio.file.Path dir = namespace.resolve(folder);
                        if (!java.nio.file.Files.isDirectory(dir)) continue;
                        try (var files = java.nio.file.Files.walk(dir)) {
                            for (java.nio.file.Path file : files.filter(f -> f.toString().endsWith(".json")).toList()) {
                                String path = dir.relativize(file).toString().replace('\\', '/');
                                sink.accept(Identifier.fromNamespaceAndPath(namespace.getFileName().toString().replace("/", ""),
                                        path.substring(0, path.length() - ".json".length())),
                                        com.google.gson.JsonParser.parseString(java.nio.file.Files.readString(file)).getAsJsonObject());
                            }
                        }
                    }
                } finally {
                    if (jar != null) jar.close();
                }
            }
        } catch (java.io.IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Could not read the " + folder + " data", e);
        }
    }

    /** Whether {@link #bootstrap} has begun (it runs once, on the first lookup of any of these registries). */
    private static boolean bootstrapped;

    private BuiltInRegistries() {
    }

    private static <T> Registry<T> create(ResourceKey<Registry<T>> key, String defaultPath) {
        Registry<T> registry = new MappedRegistry<>(key, defaultPath == null ? null : Identifier.withDefaultNamespace(defaultPath))
                .fillOnFirstRead(BuiltInRegistries::bootstrap);
        Registry.register(REGISTRY, key.identifier(), registry);
        return registry;
    }

    /**
     * Loads the classes that hold the game's own entries (data components first, then Blocks,
     * Items, ...), so those register themselves before anything looks them up; classes absent from
     * the stand-in are skipped. It runs on the first lookup, not in this class's static
     * initialiser: those classes' initialisers lean on this one (and items on data components),
     * so loading them from here would let them see each other's constants still null.
     */
    private static synchronized void bootstrap() {
        if (bootstrapped) return;
        bootstrapped = true;
        String[] holders = {
            "net.minecraft.core.component.DataComponents",
            "net.minecraft.world.level.material.Fluids",
            "net.minecraft.world.level.block.Blocks",
            "net.minecraft.world.item.Items",
            "net.minecraft.world.entity.EntityType",
            "net.minecraft.world.level.block.entity.BlockEntityType",
        };
        for (String name : holders) {
            try {
                Class.forName(name, true, BuiltInRegistries.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                // not part of this stand-in build
            }
        }
    }
}
