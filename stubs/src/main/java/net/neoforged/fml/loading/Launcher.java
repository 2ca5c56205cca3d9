// Stand-in for the game's launcher and dedicated server: the host's part that loads the mods, starts a server and plays commands.
package net.neoforged.fml.loading;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Loads the mods found on the class path by their {@code @Mod} annotation, fires the loading
 * events in NeoForge's order (registries, then the tags of {@code data/<namespace>/tags}), starts a
 * server with an overworld and one player (its data load reads the recipes and runs the reload
 * listeners over the class path's {@code data/}), and then reads
 * the player's commands from standard input. {@code --client} also loads the client-only mods.
 */
public final class Launcher {
    /** Registries that others lean on fire first; the rest follow in declaration order. */
    private static final List<String> FIRST = List.of("minecraft:data_component_type", "minecraft:sound_event",
            "minecraft:attribute", "neoforge:fluid_type", "minecraft:fluid", "minecraft:block",
            "minecraft:entity_type", "minecraft:item");
    private static final String MOD_MARK = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER_MARK = "Lnet/neoforged/fml/common/EventBusSubscriber;";

    private final Dist dist;
    private final Map<String, IEventBus> modBuses = new LinkedHashMap<>();
    private final Map<Identifier, Integer> received = new LinkedHashMap<>();
    private final RegisterMenuScreensEvent screens = new RegisterMenuScreensEvent();
    private MinecraftServer server;
    private ServerLevel level;
    private ServerPlayer player;

    private Launcher(Dist dist) {
        this.dist = dist;
    }

    public static void main(String[] args) throws IOException {
        if (net.neoforged.fml.loading.mixin.MixinClassLoader.relaunch(Launcher.class, args)) return;
        Launcher launcher = new Launcher(List.of(args).contains("--client") ? Dist.CLIENT : Dist.DEDICATED_SERVER);
        launcher.loadMods();
        launcher.startServer();
        if (launcher.received.isEmpty()) System.out.println("no registry received entries");
        launcher.received.forEach((registry, count) -> System.out.println("registry " + registry + ": " + count));
        if (launcher.dist == Dist.CLIENT) launcher.connectClient();
        launcher.play(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    /** The server-side launch that {@link #startForTests} made, shared by the tests of one JVM. */
    private static Launcher forTests;

    /**
     * Loads the mods and starts the server once per JVM, as {@link #main} does before it reads
     * commands, and returns the overworld; JUnit tests reach the mod's registries and blocks
     * through it.
     */
    public static synchronized ServerLevel startForTests() {
        Launcher launcher = modsForTests();
        if (launcher.server == null) launcher.startServer();
        return launcher.level;
    }

    /** The launch of this JVM's tests with its mods loaded (once), but no server started yet. */
    private static synchronized Launcher modsForTests() {
        if (forTests == null) {
            Launcher launcher = new Launcher(Dist.DEDICATED_SERVER);
            launcher.tests = true;
            try {
                launcher.loadMods();
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            forTests = launcher;
        }
        return forTests;
    }

    /**
     * Loads the mods once per JVM, the way {@link #startForTests} does (registries, tags,
     * capabilities, configs), without starting the launcher's own server. A host server (the
     * GameTest server) calls this before it makes its levels, then {@link #startServerForTests}.
     */
    public static void loadModsForTests() {
        modsForTests();
    }

    /**
     * Starts a server the host made (the GameTest server) as the launcher starts its own: its data
     * (reload listeners, recipes) loaded from the class path, then the commands, starting and
     * started events, with the server as the running one. No player joins.
     */
    public static synchronized void startServerForTests(MinecraftServer server) {
        modsForTests();
        net.neoforged.neoforge.server.ServerLifecycleHooks.setCurrentServer(server);
        loadServerData(server);
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.RegisterCommandsEvent());
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    /** Whether this is the tests' launch, which writes no missing config file into the game folder (the worktree). */
    private boolean tests;
    /** Whether {@link #clientForTests} has added the client half to the tests' launch. */
    private boolean clientLoaded;
    /** The entity renderers the client made, by entity type. */
    private final Map<EntityType<?>, net.minecraft.client.renderer.entity.EntityRenderer<?, ?>> entityRenderers =
            new LinkedHashMap<>();

    /** The player renderers the client made, by skin model. */
    private final Map<net.minecraft.world.entity.player.PlayerModelType,
            net.minecraft.client.renderer.entity.EntityRenderer<?, ?>> playerRenderers = new LinkedHashMap<>();

    /** The player renderers of the tests' client, made as the client loaded. */
    public static synchronized Map<net.minecraft.world.entity.player.PlayerModelType,
            net.minecraft.client.renderer.entity.EntityRenderer<?, ?>> playerRenderersForTests() {
        clientForTests();
        return forTests.playerRenderers;
    }

    /** The block entity renderers the client made, by block entity type. */
    private final Map<net.minecraft.world.level.block.entity.BlockEntityType<?>,
            net.minecraft.client.renderer.blockentity.BlockEntityRenderer<?, ?>> blockEntityRenderers = new LinkedHashMap<>();

    /** The block entity renderers of the tests' client, made as the client loaded. */
    public static synchronized Map<net.minecraft.world.level.block.entity.BlockEntityType<?>,
            net.minecraft.client.renderer.blockentity.BlockEntityRenderer<?, ?>> blockEntityRenderersForTests() {
        clientForTests();
        return forTests.blockEntityRenderers;
    }

    /** The entity renderers of the tests' client, made as the client loaded. */
    public static synchronized Map<EntityType<?>, net.minecraft.client.renderer.entity.EntityRenderer<?, ?>> entityRenderersForTests() {
        clientForTests();
        return forTests.entityRenderers;
    }

    /**
     * The client half on top of {@link #startForTests}, as a client runs beside its integrated
     * server: constructs the client-only mods on the same mod buses, fires the client loading
     * events and gives the client the launch's player. Returns the registered screens.
     */
    public static synchronized RegisterMenuScreensEvent clientForTests() {
        startForTests();
        if (!forTests.clientLoaded) {
            try {
                for (Class<?> type : scanClasses()) {
                    Mod mod = type.getAnnotation(Mod.class);
                    if (mod != null && List.of(mod.dist()).equals(List.of(Dist.CLIENT))) {
                        forTests.construct(type, forTests.modBuses.get(mod.value()),
                                ModList.get().getModContainerById(mod.value()).orElseThrow());
                    }
                }
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            forTests.loadClient();
            forTests.clientView();
            forTests.clientLoaded = true;
        }
        return forTests.screens;
    }

    // ---- loading -------------------------------------------------------------------------------

    private void loadMods() throws IOException {
        FMLEnvironment.setDist(dist);
        List<Class<?>> classes = scanClasses();
        List<Class<?>> mods = classes.stream().filter(c -> c.isAnnotationPresent(Mod.class)
                && List.of(c.getAnnotation(Mod.class).dist()).contains(dist))
                .sorted(Comparator.comparingInt(c -> -c.getAnnotation(Mod.class).dist().length)).toList();
        if (mods.isEmpty()) System.out.println("no @Mod classes found for " + dist);
        // With the client the launcher plays JEI's host: JEI is a loaded mod, as when it is installed.
        if (dist == Dist.CLIENT) ModList.get().add(new ModContainer("jei", null));
        for (Class<?> type : mods) {
            String modId = type.getAnnotation(Mod.class).value();
            IEventBus bus = modBuses.computeIfAbsent(modId, id -> BusBuilder.builder()
                    .markerType(IModBusEvent.class).allowPerPhasePost().build());
            ModContainer container = ModList.get().getModContainerById(modId).orElseGet(() -> new ModContainer(modId, bus));
            ModList.get().add(container);
            construct(type, bus, container);
            System.out.println("constructed " + modId + " (" + type.getName() + ")");
        }
        for (Class<?> type : classes) {
            EventBusSubscriber sub = type.getAnnotation(EventBusSubscriber.class);
            if (sub != null && List.of(sub.value()).contains(dist)) {
                subscribe(type, sub.modid().isEmpty() ? modBuses.values().stream().findFirst().orElse(null) : modBuses.get(sub.modid()));
            }
        }
        fireRegistries();
        postToMods(new RegisterCapabilitiesEvent());
        postToMods(new RegisterPayloadHandlersEvent());
        postToMods(new EntityAttributeCreationEvent()).getAttributes().forEach(DefaultAttributes::put);
        postToMods(new RegisterTicketControllersEvent());
        loadConfigs();
        int sources = 0;
        for (boolean trusted : new boolean[] {true, false}) {
            List<net.minecraft.server.packs.repository.RepositorySource> found =
                    postToMods(new AddPackFindersEvent(PackType.SERVER_DATA, trusted)).getSources();
            PACK_SOURCES.addAll(found);
            sources += found.size();
        }
        System.out.println("pack finders: " + sources + " sources");
        // The server's data (tags first) is read with the packs those sources find on top.
        loadTags();
        if (dist == Dist.CLIENT) loadClient();
    }

    /**
     * The client's resources (the class path's assets), then its loading events in NeoForge's
     * order: screens, model layers, then the renderers (each made once, as the game does when it
     * builds its dispatchers), layers (the player renderers' too), tints, models and pipelines. Prints what each received and the mod's entity types left without a renderer.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void loadClient() {
        // The client's resource packs: the class path's assets.
        net.minecraft.client.Minecraft.getInstance().setResourceManager(ClassPathResources.scan("assets"));
        // The game's own screens: a chest's menu opens the chest screen.
        screens.register(net.minecraft.world.inventory.ChestMenu.GENERIC_9X3, net.minecraft.client.gui.screens.inventory.ContainerScreen::new);
        postToMods(screens);
        int withScreen = 0;
        for (var type : BuiltInRegistries.MENU) {
            Identifier id = BuiltInRegistries.MENU.getKey(type);
            if (!modBuses.containsKey(id.getNamespace())) continue;
            if (screens.has(type)) withScreen++;
            else System.out.println("no screen for menu " + id);
        }
        System.out.println("menu screens: " + withScreen);
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        postToMods(new net.neoforged.neoforge.client.event.EntityRenderersEvent.RegisterLayerDefinitions(minecraft.getEntityModels()));
        var renderers = postToMods(new net.neoforged.neoforge.client.event.EntityRenderersEvent.RegisterRenderers());
        Map<EntityType<?>, net.minecraft.client.renderer.entity.EntityRenderer<?, ?>> made = entityRenderers;
        renderers.entityRenderers().forEach((type, provider) -> made.put(type,
                provider.create(new net.minecraft.client.renderer.entity.EntityRendererProvider.Context(minecraft.getEntityModels()))));
        renderers.blockEntityRenderers().forEach((type, provider) -> blockEntityRenderers.put(type,
                provider.create(new net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider.Context())));
        System.out.println("entity renderers: " + made.size() + ", block entity renderers: " + renderers.blockEntityRenderers().size());
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            Identifier id = EntityType.getKey(type);
            if (modBuses.containsKey(id.getNamespace()) && !made.containsKey(type)) System.out.println("no renderer for entity " + id);
        }
        // The player renderers, one per skin model, are built apart from the entity types' and handed out with them.
        for (var skin : net.minecraft.world.entity.player.PlayerModelType.values()) {
            playerRenderers.put(skin, new net.minecraft.client.renderer.entity.player.AvatarRenderer(
                    new net.minecraft.client.renderer.entity.EntityRendererProvider.Context(minecraft.getEntityModels()),
                    skin == net.minecraft.world.entity.player.PlayerModelType.SLIM));
        }
        postToMods(new net.neoforged.neoforge.client.event.EntityRenderersEvent.AddLayers(made, playerRenderers));
        playerRenderers.forEach((skin, renderer) -> System.out.println("player renderer " + skin.name().toLowerCase()
                + ": layers " + call(() -> {
                    Field layers = net.minecraft.client.renderer.entity.LivingEntityRenderer.class.getDeclaredField("layers");
                    layers.setAccessible(true);
                    return ((List<?>) layers.get(renderer)).stream().map(layer -> layer.getClass().getSimpleName()).toList();
                })));
        postToMods(new net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent());
        postToMods(new net.neoforged.neoforge.client.event.RegisterItemDecorationsEvent());
        postToMods(new net.neoforged.neoforge.client.event.RegisterColorHandlersEvent.BlockTintSources(new net.minecraft.client.color.block.BlockColors()));
        postToMods(new net.neoforged.neoforge.client.event.RegisterColorHandlersEvent.ItemTintSources());
        postToMods(new net.neoforged.neoforge.client.event.RegisterRangeSelectItemModelPropertyEvent());
        postToMods(new net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent());
        postToMods(new net.neoforged.neoforge.client.event.ModelEvent.RegisterStandalone());
        postToMods(new net.neoforged.neoforge.client.event.RegisterSpecialModelRendererEvent());
        postToMods(new net.neoforged.neoforge.client.event.ModelEvent.ModifyBakingResult(
                new net.minecraft.client.resources.model.ModelBakery.BakingResult(new java.util.HashMap<>())));
        var pipelines = postToMods(new net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent());
        System.out.println("render pipelines: " + pipelines.pipelines().size());
    }

    /**
     * The player lets go of the use key: with {@code --client} the client's player first, then the
     * server handles the client's release action: the item in use gets its release.
     */
    private String release() {
        ItemStack held = player.getMainHandItem();
        if (dist == Dist.CLIENT && Minecraft.getInstance().player != null) Minecraft.getInstance().player.releaseUsingItem();
        player.releaseUsingItem();
        return "released the use key" + (held.isEmpty() ? "" : " holding " + stack(held));
    }

    /** The classes that carry {@code @Mod} or {@code @EventBusSubscriber}, loaded without initialising. */
    private static List<Class<?>> scanClasses() throws IOException {
        Set<Path> roots = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (!entry.isEmpty()) roots.add(Path.of(entry).toAbsolutePath());
        }
        if (Launcher.class.getClassLoader() instanceof URLClassLoader loader) { // e.g. under mvn exec:java
            for (URL url : loader.getURLs()) {
                try {
                    roots.add(Path.of(url.toURI()).toAbsolutePath());
                } catch (URISyntaxException | IllegalArgumentException e) {
                    // not a file on disk
                }
            }
        }
        List<String> names = new ArrayList<>();
        for (Path root : roots) {
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                        if (marked(Files.readAllBytes(file))) names.add(root.relativize(file).toString());
                    }
                }
            } else if (root.toString().endsWith(".jar") && Files.isRegularFile(root)) {
                try (JarFile jar = new JarFile(root.toFile())) {
                    if (jar.getEntry("META-INF/neoforge.mods.toml") == null) continue;
                    for (JarEntry entry : jar.stream().filter(e -> e.getName().endsWith(".class")).toList()) {
                        if (marked(jar.getInputStream(entry).readAllBytes())) names.add(entry.getName());
                    }
                }
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            String className = name.substring(0, name.length() - ".class".length()).replace(File.separatorChar, '.').replace('/', '.');
            try {
                classes.add(Class.forName(className, false, Launcher.class.getClassLoader()));
            } catch (ClassNotFoundException | LinkageError e) {
                System.out.println("cannot load " + className + ": " + e);
            }
        }
        return classes;
    }

    /**
     * Binds the tags of the item, block, fluid and entity type registries from the
     * {@code data/<namespace>/tags/<registry>/<path>.json} files on the class path, as the server's data load does:
     * files of one tag merge, {@code #namespace:path} names another tag, unknown ids are skipped.
     */
    private static void loadTags() throws IOException {
        Map<String, Registry<?>> folders = Map.of("item", BuiltInRegistries.ITEM, "block", BuiltInRegistries.BLOCK,
                "fluid", BuiltInRegistries.FLUID, "entity_type", BuiltInRegistries.ENTITY_TYPE);
        for (Map.Entry<String, Registry<?>> folder : folders.entrySet()) {
            net.minecraft.resources.FileToIdConverter lister = net.minecraft.resources.FileToIdConverter.json("tags/" + folder.getKey());
            Map<Identifier, List<String>> tags = new LinkedHashMap<>();
            serverData().listResourceStacks(lister.prefix(), file -> file.getPath().endsWith(lister.extension())).forEach((file, stack) -> {
                List<String> values = tags.computeIfAbsent(lister.fileToId(file), k -> new ArrayList<>());
                for (net.minecraft.server.packs.resources.Resource resource : stack) {
                    try (java.io.Reader reader = resource.openAsReader()) {
                        com.google.gson.JsonObject json = com.google.gson.JsonParser.parseReader(reader).getAsJsonObject();
                        // A higher pack's file with "replace" drops what the lower packs said.
                        if (json.has("replace") && json.get("replace").getAsBoolean()) values.clear();
                        for (com.google.gson.JsonElement value : json.getAsJsonArray("values")) {
                            values.add(value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString());
                        }
                    } catch (IOException | RuntimeException e) {
                        System.out.println("cannot read tag file " + file + ": " + e);
                    }
                }
            });
            tags.keySet().forEach(id -> bindTag(folder.getValue(), tags, id));
        }
    }

    private static <T> void bindTag(Registry<T> registry, Map<Identifier, List<String>> tags, Identifier id) {
        List<T> values = new ArrayList<>();
        collect(registry, tags, id, values, new LinkedHashSet<>());
        registry.bindTag(net.minecraft.tags.TagKey.create(registry.key(), id), values);
    }

    private static <T> void collect(Registry<T> registry, Map<Identifier, List<String>> tags, Identifier id, List<T> into, Set<Identifier> seen) {
        if (!seen.add(id)) return;
        for (String value : tags.getOrDefault(id, List.of())) {
            if (value.startsWith("#")) {
                collect(registry, tags, Identifier.parse(value.substring(1)), into, seen);
            } else {
                registry.getOptional(Identifier.parse(value)).filter(v -> !into.contains(v)).ifPresent(into::add);
            }
        }
    }

    /** Whether the class file names one of the two annotations (a plain look into its constant pool). */
    private static boolean marked(byte[] classFile) {
        String text = new String(classFile, StandardCharsets.ISO_8859_1);
        return text.contains(MOD_MARK) || text.contains(SUBSCRIBER_MARK);
    }

    /** Calls the constructor NeoForge allows: any of (IEventBus, ModContainer, Dist), in any order. */
    private void construct(Class<?> type, IEventBus bus, ModContainer container) {
        Constructor<?> best = null;
        Object[] bestArgs = null;
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            Class<?>[] params = constructor.getParameterTypes();
            Object[] args = new Object[params.length];
            for (int i = 0; i < params.length && args != null; i++) {
                args[i] = params[i] == IEventBus.class ? bus : params[i] == ModContainer.class ? container
                        : params[i] == Dist.class ? dist : null;
                if (args[i] == null) args = null;
            }
            if (args != null && (best == null || args.length > bestArgs.length)) {
                best = constructor;
                bestArgs = args;
            }
        }
        if (best == null) throw new IllegalStateException(type + " has no constructor of (IEventBus, ModContainer, Dist)");
        Constructor<?> chosen = best;
        Object[] args = bestArgs;
        chosen.setAccessible(true);
        call(() -> chosen.newInstance(args));
    }

    /** Adds the static {@code @SubscribeEvent} methods: mod-bus events to the mod bus, the rest to the game bus. */
    @SuppressWarnings("unchecked")
    private void subscribe(Class<?> type, IEventBus modBus) {
        for (Method method : type.getDeclaredMethods()) {
            SubscribeEvent annotation = method.getAnnotation(SubscribeEvent.class);
            if (annotation == null) continue;
            if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1) {
                throw new IllegalStateException("@SubscribeEvent method must be static with one parameter: " + method);
            }
            Class<? extends Event> eventType = (Class<? extends Event>) method.getParameterTypes()[0];
            IEventBus bus = IModBusEvent.class.isAssignableFrom(eventType) ? modBus : NeoForge.EVENT_BUS;
            if (bus == null) throw new IllegalStateException("no mod bus for " + type.getName());
            method.setAccessible(true);
            bus.addListener(annotation.priority(), annotation.receiveCanceled(), (Class<Event>) eventType,
                    event -> call(() -> method.invoke(null, event)));
        }
    }

    /** One RegisterEvent per registry key; what the mods register goes into that registry. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void fireRegistries() {
        List<ResourceKey<? extends Registry<?>>> keys = new ArrayList<>();
        for (Class<?> holder : List.of(Registries.class, NeoForgeRegistries.Keys.class)) {
            for (Field field : holder.getFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == ResourceKey.class) {
                    keys.add((ResourceKey<? extends Registry<?>>) call(() -> field.get(null)));
                }
            }
        }
        keys.removeIf(key -> key.equals(Registries.ROOT_REGISTRY_NAME));
        keys.sort(Comparator.comparingInt(key -> {
            int index = FIRST.indexOf(key.identifier().toString());
            return index < 0 ? FIRST.size() : index;
        }));
        for (ResourceKey<? extends Registry<?>> key : keys) {
            Registry registry = BuiltInRegistries.REGISTRY.getValue(key.identifier());
            Registry target = registry != null ? registry : new MappedRegistry(key);
            postToMods(new RegisterEvent(key, (id, value) -> {
                if (target != registry && BuiltInRegistries.REGISTRY.getValue(key.identifier()) == null) {
                    Registry.register((Registry) BuiltInRegistries.REGISTRY, key.identifier(), target);
                }
                Registry.register(target, id, value);
                received.merge(key.identifier(), 1, Integer::sum);
            }));
        }
    }

    /**
     * Loads each registered config (client configs only on the client) from its file in the game
     * directory, as a dedicated server does: {@code serverconfig/} for server configs, {@code config/}
     * for the others. A missing file is written with the defaults, as NeoForge does (the tests' launch
     * keeps them in memory only).
     */
    private void loadConfigs() {
        for (ModContainer container : ModList.get().getSortedMods()) {
            for (ModConfig config : container.getConfigs()) {
                if (config.getType() == ModConfig.Type.CLIENT && dist != Dist.CLIENT) continue;
                Path file = FMLPaths.GAMEDIR.get().resolve(config.getType() == ModConfig.Type.SERVER ? "serverconfig" : "config")
                        .resolve(config.getFileName());
                if (Files.isRegularFile(file)) System.out.println("config: reading " + file);
                if (config.getSpec() instanceof ModConfigSpec spec) {
                    if (tests && !Files.isRegularFile(file)) spec.load();
                    else spec.load(file);
                }
                IEventBus bus = container.getEventBus();
                if (bus != null) bus.post(new ModConfigEvent.Loading(config));
            }
        }
    }

    /** The advancements of the server's data, by id (read with the server's data). */
    private static Map<Identifier, net.minecraft.advancements.Advancement> advancements = Map.of();

    /**
     * Reads each {@code data/<namespace>/advancement/<path>.json} (criteria through their triggers'
     * codecs); a file that cannot be read is reported and left out.
     */
    private static void loadAdvancements(MinecraftServer server, ClassPathResources resources) {
        var ops = server.registryAccess().createSerializationContext(com.mojang.serialization.JsonOps.INSTANCE);
        net.minecraft.resources.FileToIdConverter lister = net.minecraft.resources.FileToIdConverter.json("advancement");
        Map<Identifier, net.minecraft.advancements.Advancement> loaded = new LinkedHashMap<>();
        resources.listResources(lister.prefix(), file -> file.getPath().endsWith(lister.extension())).forEach((file, resource) -> {
            Identifier id = lister.fileToId(file);
            try (java.io.Reader reader = resource.openAsReader()) {
                loaded.put(id, net.minecraft.advancements.Advancement.read(
                        com.google.gson.JsonParser.parseReader(reader).getAsJsonObject(), ops));
            } catch (IOException | RuntimeException e) {
                System.out.println("cannot read advancement " + id + ": " + (e.getMessage() != null ? e.getMessage() : e));
            }
        });
        advancements = Map.copyOf(loaded);
        System.out.println("advancements: " + loaded.size());
    }

    /**
     * A player logs in, as the server's player list does it: its advancement progress listens to
     * the criteria it lacks, then NeoForge's logged-in event fires.
     */
    private static void logIn(ServerPlayer player) {
        player.getAdvancements().load(advancements);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    private <E extends Event> E postToMods(E event) {
        modBuses.values().forEach(bus -> bus.post(event));
        return event;
    }

    // ---- the server ----------------------------------------------------------------------------

    /** Server events in the game's order, then the overworld gets a player and ticks once. */
    private void startServer() {
        server = new MinecraftServer();
        net.neoforged.neoforge.server.ServerLifecycleHooks.setCurrentServer(server);
        level = server.overworld();
        // The server's data load: the listeners and recipes read the data files shipped on the class path.
        loadServerData(server);
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.RegisterCommandsEvent());
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        player = new ServerPlayer(server, level, new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8)), "Player"));
        player.snapTo(0.5, 0, 0.5);
        level.addFreshEntity(player);
        logIn(player);
        // The server sends its data to the joining player; listeners name the recipe types that go along.
        synced = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.OnDatapackSyncEvent(server.getPlayerList(), player))
                .getRecipeTypes();
        tick();
        System.out.println("server started: " + level.dimension().identifier() + ", player #" + player.getId() + " at 0.5 0 0.5");
    }

    /** The server data of the class path (data/...), scanned once per JVM. */
    private static ClassPathResources serverData;
    /** The sources of server data packs that the mods' pack finders added. */
    private static final List<net.minecraft.server.packs.repository.RepositorySource> PACK_SOURCES = new ArrayList<>();

    /**
     * The class path's data, then the packs the pack finders' sources find, each on top (a server
     * enables packs of the server source by itself).
     */
    private static synchronized ClassPathResources serverData() {
        if (serverData == null) {
            ClassPathResources resources = ClassPathResources.scan();
            for (var source : PACK_SOURCES) {
                source.loadPacks(pack -> {
                    resources.addPack(pack);
                    System.out.println("data pack: " + pack.getId() + " (" + pack.root() + ")");
                });
            }
            serverData = resources;
        }
        return serverData;
    }

    /**
     * The server's data load, in the game's order: the tags are bound already (at mod loading),
     * so {@code TagsUpdatedEvent} tells it; then the recipes from {@code data/<namespace>/recipe},
     * then the reload listeners the mods add through {@code AddServerReloadListenersEvent}, each
     * run over the class path's data.
     */
    private static void loadServerData(MinecraftServer server) {
        ClassPathResources resources = serverData();
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.TagsUpdatedEvent(server.registryAccess(),
                net.neoforged.neoforge.event.TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD));
        List<net.minecraft.world.item.crafting.RecipeHolder<?>> recipes = loadRecipes(server, resources);
        server.getRecipeManager().replaceRecipes(recipes);
        System.out.println("recipes: " + recipes.size());
        Map<Identifier, net.minecraft.server.packs.resources.PreparableReloadListener> listeners =
                NeoForge.EVENT_BUS.post(new AddServerReloadListenersEvent()).getListeners();
        listeners.forEach((id, listener) -> listener.reload(resources));
        System.out.println("reload listeners: " + listeners.size());
        loadAdvancements(server, resources);
    }

    /**
     * Reads each {@code data/<namespace>/recipe/<path>.json} through the codec of the recipe
     * serializer its {@code type} names; a file that cannot be read is reported and left out.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<net.minecraft.world.item.crafting.RecipeHolder<?>> loadRecipes(MinecraftServer server,
            ClassPathResources resources) {
        var ops = server.registryAccess().createSerializationContext(com.mojang.serialization.JsonOps.INSTANCE);
        net.minecraft.resources.FileToIdConverter lister = net.minecraft.resources.FileToIdConverter.json("recipe");
        List<net.minecraft.world.item.crafting.RecipeHolder<?>> recipes = new ArrayList<>();
        resources.listResources(lister.prefix(), file -> file.getPath().endsWith(lister.extension())).forEach((file, resource) -> {
            Identifier id = lister.fileToId(file);
            try (java.io.Reader reader = resource.openAsReader()) {
                com.google.gson.JsonElement json = com.google.gson.JsonParser.parseReader(reader);
                String type = json.getAsJsonObject().get("type").getAsString();
                net.minecraft.world.item.crafting.RecipeSerializer<?> serializer =
                        BuiltInRegistries.RECIPE_SERIALIZER.getValue(Identifier.parse(type));
                if (serializer == null) throw new IllegalArgumentException("unknown recipe type " + type);
                net.minecraft.world.item.crafting.Recipe<?> recipe = (net.minecraft.world.item.crafting.Recipe<?>)
                        serializer.codec().codec().parse((com.mojang.serialization.DynamicOps) ops, json).getOrThrow();
                recipes.add(new net.minecraft.world.item.crafting.RecipeHolder(
                        ResourceKey.create(Registries.RECIPE, id), recipe));
            } catch (IOException | RuntimeException e) {
                System.out.println("cannot read recipe " + id + ": " + (e.getMessage() != null ? e.getMessage() : e));
            }
        });
        return recipes;
    }

    /** The recipe types the server syncs to the player's client (what {@code OnDatapackSyncEvent} listeners asked for). */
    private List<net.minecraft.world.item.crafting.RecipeType<?>> synced = List.of();

    /** One server tick, between NeoForge's pre and post server tick events. */
    private void tick() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
        server.tickServer();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        clientTick();
    }

    /** Reads commands until {@code stop} or the end of input; each prints its result or its error. */
    private void play(BufferedReader in) throws IOException {
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] w = line.trim().split("\\s+");
            if (w[0].isEmpty() || w[0].startsWith("#")) continue;
            if (w[0].equals("stop")) break;
            System.out.println("> " + line.trim());
            try {
                System.out.println(run(w) + afterCommand());
            } catch (Exception | LinkageError e) {
                System.out.println("error: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
            }
            printMessages();
        }
        if (dist == Dist.CLIENT && !away) NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut(Minecraft.getInstance().player));
        server.stopServer();
        System.out.println("stopped");
    }

    private String run(String[] w) {
        return switch (w[0]) {
            case "setblock" -> setBlock(pos(w, 1), block(w[4]), w.length > 5 ? w[5] : null);
            case "use" -> use(pos(w, 1), w.length > 4 ? item(w[4]) : null, w.length > 5 ? face(w[5]) : Direction.UP);
            case "release" -> release();
            case "click" -> "button " + w[1] + ": " + player.containerMenu.clickMenuButton(player, Integer.parseInt(w[1]))
                    + "\n" + menu() + screen();
            case "shift" -> {
                player.containerMenu.clicked(Integer.parseInt(w[1]), 0, net.minecraft.world.inventory.ContainerInput.QUICK_MOVE, player);
                yield "shift-clicked slot " + w[1] + "\n" + (player.hasContainerOpen() ? menu() : ownMenu()) + screen();
            }
            case "give" -> {
                ItemStack stack = new ItemStack(item(w[1]), w.length > 2 ? Integer.parseInt(w[2]) : 1);
                String text = stack(stack);
                yield "gave " + text + (player.getInventory().add(stack) ? "" : ", " + stack.getCount() + " left over");
            }
            case "summon" -> summon(w[1], Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]),
                    w.length > 7 ? new Vec3(Double.parseDouble(w[5]), Double.parseDouble(w[6]), Double.parseDouble(w[7])) : Vec3.ZERO);
            case "place" -> place(w[1], Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
            case "break" -> breakBlock(pos(w, 1));
            case "tnt" -> tnt(pos(w, 1));
            case "effect" -> effect(entity(w[1]), w[2], w.length > 3 ? Integer.parseInt(w[3]) : 30, w.length > 4 ? Integer.parseInt(w[4]) : 0);
            case "tp" -> teleport(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
            case "tick" -> ticks(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            case "press" -> press(w);
            case "hover" -> hover(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
            case "layout" -> layout();
            case "type" -> type(String.join(" ", List.of(w).subList(1, w.length)));
            case "key" -> key(w[1]);
            case "jei" -> jei(w);
            case "look" -> look(pos(w, 1));
            case "draw" -> draw(entity(w[1]));
            case "data" -> {
                BlockEntity entity = level.getBlockEntity(pos(w, 1));
                if (entity == null) throw new IllegalArgumentException("no block entity at " + pos(w, 1).toShortString());
                yield entity.saveWithFullMetadata(level.registryAccess()).toString();
            }
            case "entities" -> entities(w.length > 1 ? Double.parseDouble(w[1]) : 16.0);
            case "inventory" -> inventory();
            case "sneak" -> {
                player.setShiftKeyDown(on(w));
                if (dist == Dist.CLIENT) Minecraft.getInstance().holdShift(on(w));
                yield "sneaking " + (player.isShiftKeyDown() ? "on" : "off");
            }
            case "sprint" -> {
                player.setSprinting(on(w));
                yield "sprinting " + (player.isSprinting() ? "on" : "off");
            }
            case "glide" -> glide();
            case "select" -> select(Integer.parseInt(w[1]));
            case "interact" -> interact(entity(w[1]));
            case "attack" -> attack(entity(w[1]));
            case "hit" -> hit(pos(w, 1));
            case "pick" -> pick(Integer.parseInt(w[1]), w.length > 2 && w[2].equals("right"));
            case "op" -> op();
            case "join" -> join(w[1]);
            case "leave" -> leave(w[1]);
            case "fill" -> fill(pos(w, 1), w[4], Integer.parseInt(w[5]), w.length > 6 ? face(w[6]) : null);
            default -> throw new IllegalArgumentException("unknown command " + w[0]
                    + " (setblock, use, click, shift, pick, release, give, summon, place, break, hit, tp, tick, data, entities,"
                    + " inventory, select, sneak, sprint, glide, interact, attack, op, join, leave, fill, press, type, key, jei, look, hover, draw,"
                    + " tnt, effect, stop)");
        };
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private String setBlock(BlockPos pos, Block block, String facing) {
        BlockState state = block.defaultBlockState();
        if (facing != null) {
            // A facing, or any PROPERTY=VALUE of the state, as /setblock's block state takes it.
            String name = facing.contains("=") ? facing.substring(0, facing.indexOf('=')) : "facing";
            String wanted = facing.substring(facing.indexOf('=') + 1);
            Property property = state.getProperties().stream().filter(p -> p.getName().equals(name)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException(key(block) + " has no " + name));
            Comparable value = (Comparable) ((Optional<?>) property.getValue(wanted))
                    .orElseThrow(() -> new IllegalArgumentException("bad " + name + " " + wanted));
            state = state.setValue(property, value);
        }
        level.setBlock(pos, state, Block.UPDATE_ALL);
        BlockEntity entity = level.getBlockEntity(pos);
        return "set " + pos.toShortString() + " to " + level.getBlockState(pos)
                + (entity != null ? " with block entity " + BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(entity.getType()) : "");
    }

    /**
     * A right click on a face of the block (the top one unless named), as the server handles it:
     * NeoForge's event, the held item's {@code onItemUseFirst}, the block (skipped while sneaking with
     * something in hand), then the item on the block, then the item itself. Where no block stands
     * it is a click into the air: the item's own use only.
     */
    private String use(BlockPos pos, Item item, Direction face) {
        if (player.hasContainerOpen()) player.closeContainer();
        if (item != null) player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        ItemStack held = player.getMainHandItem();
        String with = held.isEmpty() ? "" : " with " + stack(held);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5,
                face.getStepZ() * 0.5), face, pos, false);
        String client = clientUse(hit);
        BlockState state = level.getBlockState(pos);
        // No block there: a click into the air, the held item's own use alone.
        if (state.isAir()) return client + "used " + (held.isEmpty() ? "nothing" : stack(held)) + " in the air: "
                + (held.isEmpty() ? InteractionResult.PASS : useItem(held)).getClass().getSimpleName() + "\n" + menu() + screen();
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(
                new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos, hit));
        UseOnContext context = new UseOnContext(player, InteractionHand.MAIN_HAND, hit);
        InteractionResult result = InteractionResult.PASS;
        if (event.isCanceled()) {
            result = event.getCancellationResult();
        } else {
            if (!event.getUseItem().isFalse() && !held.isEmpty()) result = held.getItem().onItemUseFirst(held, context);
            boolean skipBlock = player.isSecondaryUseActive()
                    && (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty());
            if (result instanceof InteractionResult.Pass && (event.getUseBlock() == net.minecraft.util.TriState.TRUE
                    || event.getUseBlock() == net.minecraft.util.TriState.DEFAULT && !skipBlock)) {
                result = state.useItemOn(held, level, player, InteractionHand.MAIN_HAND, hit);
                if (result instanceof InteractionResult.TryEmptyHandInteraction) result = state.useWithoutItem(level, player, hit);
            }
            if (passed(result) && !event.getUseItem().isFalse() && !held.isEmpty()) {
                result = held.useOn(context);
                if (passed(result)) result = useItem(held);
            }
        }
        return client + "used " + state + with + ": " + result.getClass().getSimpleName() + "\n" + menu() + screen();
    }

    /**
     * A lit TNT block at the position goes off where it stands, as primed TNT explodes (power 4);
     * prints the blocks within eight of it that the blast changed.
     */
    private String tnt(BlockPos pos) {
        Map<BlockPos, BlockState> before = new LinkedHashMap<>();
        for (BlockPos at : BlockPos.betweenClosed(pos.offset(-8, -8, -8), pos.offset(8, 8, 8))) before.put(at.immutable(), level.getBlockState(at));
        level.explode(null, pos.getX() + 0.5, pos.getY() + 0.0625, pos.getZ() + 0.5, 4.0F, net.minecraft.world.level.Level.ExplosionInteraction.TNT);
        StringBuilder out = new StringBuilder("TNT went off at " + pos.toShortString());
        before.forEach((at, state) -> {
            if (level.getBlockState(at) != state) out.append("\n  ").append(at.toShortString()).append(": ").append(state)
                    .append(" is now ").append(level.getBlockState(at));
        });
        return out.toString();
    }

    /**
     * The player breaks the block, as the server handles a finished dig: NeoForge's break event
     * first (a cancelled one leaves the block), then the block's {@code onDestroyedByPlayer} decides
     * whether it goes; a block that went drops what the held tool harvests, unless in creative.
     */
    private String breakBlock(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return "nothing to break at " + pos.toShortString();
        if (net.neoforged.neoforge.common.CommonHooks.fireBlockBreak(level, player.gameMode(), player, pos, state).isCanceled()) {
            return "breaking " + state + " at " + pos.toShortString() + " was cancelled";
        }
        BlockEntity entity = level.getBlockEntity(pos);
        ItemStack tool = player.getMainHandItem().copy();
        boolean harvest = !player.isCreative() && state.getBlock().canHarvestBlock(state, level, pos, player);
        if (!state.getBlock().onDestroyedByPlayer(state, level, pos, player, player.getMainHandItem(), harvest, level.getFluidState(pos))) {
            return "broke at " + pos.toShortString() + ": " + state + " is now " + level.getBlockState(pos);
        }
        if (harvest) Block.dropResources(state, level, pos, entity, player, tool);
        return "broke " + state + " at " + pos.toShortString();
    }

    /** The teleport command: NeoForge's {@code EntityTeleportEvent.TeleportCommand} may move or cancel it. */
    private String teleport(double x, double y, double z) {
        var event = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityTeleportEvent.TeleportCommand(player, x, y, z));
        if (event.isCanceled()) return "teleport cancelled";
        player.teleportTo(event.getTargetX(), event.getTargetY(), event.getTargetZ());
        return "teleported to " + event.getTargetX() + " " + event.getTargetY() + " " + event.getTargetZ();
    }

    // ---- the player's input ----------------------------------------------------------------------

    /** Whether a use went on to the next step: a pass (a fail or success ends it). */
    private static boolean passed(InteractionResult result) {
        return result instanceof InteractionResult.Pass || result instanceof InteractionResult.TryEmptyHandInteraction;
    }

    /** The item's own use (a right click in the air), as the server handles it; a success may put another stack in the hand. */
    private InteractionResult useItem(ItemStack held) {
        if (player.getCooldowns().isOnCooldown(held)) return InteractionResult.PASS;
        PlayerInteractEvent.RightClickItem event = NeoForge.EVENT_BUS.post(
                new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND));
        if (event.isCanceled()) return event.getCancellationResult();
        InteractionResult result = held.getItem().use(level, player, InteractionHand.MAIN_HAND);
        if (result instanceof InteractionResult.Success success && success.heldItemTransformedTo() != null
                && success.heldItemTransformedTo() != held) {
            player.setItemInHand(InteractionHand.MAIN_HAND, success.heldItemTransformedTo());
        }
        return result;
    }

    private static Direction face(String name) {
        Direction face = Direction.byName(name);
        if (face == null) throw new IllegalArgumentException("bad face " + name + " (down, up, north, south, west, east)");
        return face;
    }

    private static boolean on(String[] w) {
        if (w.length < 2 || !w[1].equals("on") && !w[1].equals("off")) throw new IllegalArgumentException(w[0] + " on|off");
        return w[1].equals("on");
    }

    /** Ticks the server; a tick that meets an error is reported with its number and the rest still run. */
    private String ticks(int count) {
        StringBuilder out = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            try {
                tick();
            } catch (Exception | LinkageError e) {
                out.append("error at tick ").append(i).append(" (game time ").append(level.getGameTime()).append("): ")
                        .append(e.getMessage() != null ? e.getMessage() : e.toString()).append('\n');
            }
        }
        return out + "ticked " + count + ", game time " + level.getGameTime();
    }

    /** Prints the chat and overlay messages sent to the players since the last command (another player's with its name). */
    private void printMessages() {
        for (ServerPlayer each : server.getPlayerList().getPlayers()) {
            String who = each == player ? "" : "[" + each.getGameProfile().name() + "] ";
            for (ServerPlayer.Message message : each.takeMessages()) {
                System.out.println(who + (message.overlay() ? "overlay: " : "chat: ") + message.text().getString());
            }
        }
        if (dist == Dist.CLIENT) {
            for (Component message : Minecraft.getInstance().gui.getChat().takeMessages()) {
                System.out.println("client chat: " + message.getString());
            }
        }
    }

    /**
     * The entities within the radius of the player (the player too): id, type, position, health, effects (with the
     * movement speed they leave) and target.
     */
    private String entities(double radius) {
        StringBuilder out = new StringBuilder();
        int count = 0;
        for (Entity entity : level.getAllEntities()) {
            if (entity.isRemoved() || entity.distanceTo(player) > radius) continue;
            count++;
            out.append('\n').append(describe(entity)).append(String.format(" at %.2f %.2f %.2f", entity.getX(), entity.getY(), entity.getZ()));
            if (entity instanceof net.minecraft.world.entity.LivingEntity living) {
                out.append(String.format(" health %.1f/%.1f", living.getHealth(), living.getMaxHealth()));
                if (living.isDeadOrDying()) out.append(" dead");
                if (!living.getActiveEffects().isEmpty()) {
                    out.append(" effects ").append(living.getActiveEffects());
                    var speed = living.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED);
                    if (speed != null) out.append(String.format(" movement speed %.3f of %.3f", speed.getValue(), speed.getBaseValue()));
                }
            }
            if (entity instanceof net.minecraft.world.entity.Mob mob && mob.getTarget() != null) {
                out.append(" target ").append(describe(mob.getTarget()));
            }
            if (entity instanceof net.minecraft.world.entity.item.ItemEntity item) out.append(" item ").append(stack(item.getItem()));
        }
        return count + " entities within " + radius + " of the player" + out;
    }

    private static String describe(Entity entity) {
        return "#" + entity.getId() + " " + EntityType.getKey(entity.getType())
                + (entity instanceof ServerPlayer other ? " " + other.getGameProfile().name() : "");
    }

    /** The player's filled slots (0-8 hotbar, 9-35 main, 36-39 feet to head, 40 offhand) with their components. */
    private String inventory() {
        var inventory = player.getInventory();
        StringBuilder out = new StringBuilder("selected slot " + inventory.getSelectedSlot());
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.isEmpty()) continue;
            out.append("\n  slot ").append(i).append(": ").append(stack(stack));
            if (!stack.getComponentsPatch().isEmpty()) out.append(' ').append(stack.getComponentsPatch());
        }
        return out.toString();
    }

    private String select(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("hotbar slot 0-8");
        player.getInventory().setSelectedSlot(slot);
        ItemStack held = player.getMainHandItem();
        return "selected slot " + slot + (held.isEmpty() ? ", empty" : ": " + stack(held));
    }

    /** The client's start of fall-flying: it starts when the player can glide (in the air, a gliding chest item worn). */
    private String glide() {
        if (!player.isFallFlying() && player.canGlide() && !player.isInWater()) player.startFallFlying();
        return player.isFallFlying() ? "gliding" : "cannot glide";
    }

    /**
     * The game's {@code /effect give} on one entity: the effect (one of the stand-in's
     * {@code MobEffects}, by its id) for SECONDS, an instant one once, at AMPLIFIER. Prints the
     * entity's health before and after.
     */
    @SuppressWarnings("unchecked")
    private String effect(Entity target, String id, int seconds, int amplifier) {
        if (!(target instanceof net.minecraft.world.entity.LivingEntity living)) throw new IllegalArgumentException(describe(target) + " takes no effects");
        net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect;
        try {
            effect = (net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect>) net.minecraft.world.effect.MobEffects.class
                    .getField(Identifier.parse(id).getPath().toUpperCase(java.util.Locale.ROOT)).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("unknown effect " + id);
        }
        float before = living.getHealth();
        boolean given = living.addEffect(new net.minecraft.world.effect.MobEffectInstance(effect,
                effect.value().isInstantenous() ? 1 : seconds * 20, amplifier));
        return (given ? "gave " : "could not give ") + id + " to " + describe(target)
                + String.format(", health %.1f -> %.1f", before, living.getHealth());
    }

    private Entity entity(String id) {
        Entity entity = level.getEntity(Integer.parseInt(id.startsWith("#") ? id.substring(1) : id));
        if (entity == null || entity.isRemoved()) throw new IllegalArgumentException("no entity #" + id.replace("#", ""));
        return entity;
    }

    /** A right click on the entity, as the server handles it: NeoForge's event, then the entity's own interaction. */
    private String interact(Entity target) {
        if (player.hasContainerOpen()) player.closeContainer();
        PlayerInteractEvent.EntityInteract event = NeoForge.EVENT_BUS.post(
                new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, target));
        InteractionResult result = event.isCanceled() ? event.getCancellationResult()
                : target.interact(player, InteractionHand.MAIN_HAND);
        return "interacted with " + describe(target) + ": " + result.getClass().getSimpleName() + "\n" + menu() + screen();
    }

    /** A left click on the entity: the player attacks it with the held item. */
    private String attack(Entity target) {
        ItemStack held = player.getMainHandItem();
        player.attack(target);
        String health = target instanceof net.minecraft.world.entity.LivingEntity living
                ? String.format(", health %.1f/%.1f", living.getHealth(), living.getMaxHealth()) : "";
        return "attacked " + describe(target) + (held.isEmpty() ? "" : " with " + stack(held)) + health;
    }

    /** A left click on the block, as the start of a dig: the block's own attack. */
    private String hit(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!player.isCreative()) state.attack(level, pos, player);
        return "hit " + state + " at " + pos.toShortString();
    }

    /**
     * A plain left click on a slot of the open menu (with none open, of the player's own inventory
     * menu): picks up, places, merges or swaps with the carried stack; a right click picks up half
     * or places one.
     */
    private String pick(int slot, boolean right) {
        player.containerMenu.clicked(slot, right ? 1 : 0, net.minecraft.world.inventory.ContainerInput.PICKUP, player);
        ItemStack carried = player.containerMenu.getCarried();
        return (right ? "right-clicked slot " : "clicked slot ") + slot + (carried.isEmpty() ? "" : ", carrying " + stack(carried)) + "\n"
                + (player.hasContainerOpen() ? menu() : ownMenu()) + screen();
    }

    /** The player becomes an operator, with the level a single-player world's owner has. */
    private String op() {
        server.getPlayerList().op(new net.minecraft.server.players.NameAndId(player.getGameProfile()));
        return "Player is an operator (level " + player.permissions().level() + ")";
    }

    /** The other players logged in by {@code join}, by name. */
    private final Map<String, ServerPlayer> others = new LinkedHashMap<>();

    /** Whether the first player has logged out ({@code leave}) and not logged in again. */
    private boolean away;

    /** A second player logs in beside the first, or the first logs in again. */
    private String join(String name) {
        if (away && name.equals(player.getGameProfile().name())) return rejoin();
        if (name.equals(player.getGameProfile().name()) || others.containsKey(name)) throw new IllegalArgumentException(name + " is online");
        ServerPlayer other = new ServerPlayer(server, level, new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        other.snapTo(player.getX(), player.getY(), player.getZ());
        level.addFreshEntity(other);
        others.put(name, other);
        logIn(other);
        return name + " joined as #" + other.getId();
    }

    /**
     * The first player logs in again as a new player object, as the server makes one on each log-in;
     * the stand-in saves no player files, so it takes the saved data and inventory the first one left with.
     * With {@code --client} the client joins the world again.
     */
    private String rejoin() {
        ServerPlayer left = player;
        var saved = net.minecraft.world.level.storage.TagValueOutput.createWithContext(
                net.minecraft.util.ProblemReporter.DISCARDING, level.registryAccess());
        left.saveWithoutId(saved);
        player = new ServerPlayer(server, level, left.getGameProfile());
        player.load(net.minecraft.world.level.storage.TagValueInput.create(
                net.minecraft.util.ProblemReporter.DISCARDING, level.registryAccess(), saved.buildResult()));
        for (int i = 0; i < left.getInventory().getContainerSize(); i++) player.getInventory().setItem(i, left.getInventory().getItem(i));
        away = false;
        level.addFreshEntity(player);
        logIn(player);
        if (dist == Dist.CLIENT) connectClient();
        return player.getGameProfile().name() + " joined as #" + player.getId();
    }

    /** A player logs out: one that {@code join} logged in, or the first (with {@code --client} its client leaves the world). */
    private String leave(String name) {
        ServerPlayer other = !away && name.equals(player.getGameProfile().name()) ? player : others.remove(name);
        if (other == player) away = true;
        if (other == null) throw new IllegalArgumentException(name + " is not online");
        if (other == player && dist == Dist.CLIENT) disconnectClient();
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(other));
        server.getPlayerList().remove(other);
        return name + " left";
    }

    /** The game's {@code /summon}; a motion is what its data tag's {@code Motion} sets (blocks a tick). */
    private String summon(String id, double x, double y, double z, Vec3 motion) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(known(BuiltInRegistries.ENTITY_TYPE, id));
        Entity entity = type.create(level, EntitySpawnReason.COMMAND);
        if (entity == null) throw new IllegalStateException(id + " cannot be summoned");
        entity.snapTo(x, y, z);
        entity.setDeltaMovement(motion);
        level.addFreshEntity(entity);
        return "summoned " + EntityType.getKey(type) + " #" + entity.getId() + " at " + x + " " + y + " " + z
                + (motion.equals(Vec3.ZERO) ? "" : " moving " + motion);
    }

    /**
     * Fluid poured into the block's fluid capability from the face (no side when none is named), as
     * another mod's pipe or tank would: one insert in a transaction that is committed.
     */
    private String fill(BlockPos pos, String fluid, int amount, @org.jspecify.annotations.Nullable Direction face) {
        if (mekanism.api.MekanismAPI.CHEMICAL_REGISTRY.containsKey(Identifier.parse(fluid))) return pour(pos, fluid, amount, face);
        var resource = net.neoforged.neoforge.transfer.fluid.FluidResource.of(
                BuiltInRegistries.FLUID.getValue(known(BuiltInRegistries.FLUID, fluid)));
        var handler = level.getCapability(net.neoforged.neoforge.capabilities.Capabilities.Fluid.BLOCK, pos, face);
        String into = "poured " + amount + " mB " + fluid + " into " + level.getBlockState(pos)
                + (face == null ? "" : " through its " + face.getName() + " face") + ": ";
        if (handler == null) return into + "no fluid handler, 0 accepted";
        int accepted;
        try (var transaction = net.neoforged.neoforge.transfer.transaction.Transaction.openRoot()) {
            accepted = handler.insert(resource, amount, transaction);
            transaction.commit();
        }
        return into + accepted + " accepted";
    }

    /**
     * A registered chemical poured into the block's chemical handler (the capability Mekanism's
     * tanks and pipes use) from the face, or no side, as a Mekanism pipe would: one executed insert.
     */
    private String pour(BlockPos pos, String id, int amount, @org.jspecify.annotations.Nullable Direction face) {
        var chemical = mekanism.api.MekanismAPI.CHEMICAL_REGISTRY.getValue(Identifier.parse(id));
        var handler = level.getCapability(net.neoforged.neoforge.capabilities.BlockCapability.createSided(
                Identifier.fromNamespaceAndPath("mekanism", "chemical_handler"), mekanism.api.chemical.IChemicalHandler.class), pos, face);
        String into = "poured " + amount + " mB " + id + " into " + level.getBlockState(pos)
                + (face == null ? "" : " through its " + face.getName() + " face") + ": ";
        if (handler == null) return into + "no chemical handler, 0 accepted";
        long left = handler.insertChemical(new mekanism.api.chemical.ChemicalStack(chemical, amount), mekanism.api.Action.EXECUTE).getAmount();
        return into + (amount - left) + " accepted";
    }

    /**
     * The place command, as the game's {@code /place structure}: the structure finds its own
     * generation point in the chunk of (x, z) and lays out its pieces, which are built chunk by
     * chunk. The start is kept in its chunk and referenced by every chunk it covers, as world
     * generation keeps it, so searches and lookups by structure find it. The stand-in has no
     * terrain, so the generator's ground there is taken to be at y.
     */
    private String place(String id, int x, int y, int z) {
        Registry<net.minecraft.world.level.levelgen.structure.Structure> structures =
                level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        var structure = structures.getValue(known(structures, id));
        var ground = new net.minecraft.world.level.chunk.ChunkGenerator(y);
        net.minecraft.world.level.ChunkPos chunk = new net.minecraft.world.level.ChunkPos(x >> 4, z >> 4);
        var start = structure.generate(new net.minecraft.world.level.levelgen.structure.Structure.GenerationContext(
                level.registryAccess(), ground, new net.minecraft.world.level.biome.BiomeSource(),
                new net.minecraft.world.level.levelgen.RandomState(), server.getStructureManager(), level.getSeed(), chunk,
                level, biome -> true), 0);
        if (!start.isValid()) return id + " does not start in chunk " + chunk.x() + " " + chunk.z();
        level.getChunk(chunk.x(), chunk.z()).setStartForStructure(structure, start);
        var box = start.getBoundingBox();
        for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++) {
            for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) {
                net.minecraft.world.level.ChunkPos at = new net.minecraft.world.level.ChunkPos(cx, cz);
                level.getChunk(cx, cz).addReferenceForStructure(structure, chunk.pack());
                start.placeInChunk(level, level.structureManager(), ground, level.getRandom(),
                        new net.minecraft.world.level.levelgen.structure.BoundingBox(at.getMinBlockX(), level.getMinY(),
                                at.getMinBlockZ(), at.getMaxBlockX(), level.getMaxY(), at.getMaxBlockZ()), at);
            }
        }
        return "placed " + id + " in chunk " + chunk.x() + " " + chunk.z() + ": " + start.getPieces().size()
                + " pieces within " + box.minX() + " " + box.minY() + " " + box.minZ() + " to "
                + box.maxX() + " " + box.maxY() + " " + box.maxZ();
    }

    /** The open menu and the contents of its filled slots. */
    private String menu() {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu == player.inventoryMenu) return "no menu open";
        return slots(menu, "menu " + BuiltInRegistries.MENU.getKey(menu.getType()) + " (" + menu.getClass().getSimpleName() + ")");
    }

    /** The player's own inventory menu (0-26 main, 27-35 hotbar, 36-39 head to feet, 40 offhand) and its filled slots. */
    private String ownMenu() {
        return slots(player.inventoryMenu, "the player's inventory menu");
    }

    private static String slots(AbstractContainerMenu menu, String name) {
        StringBuilder out = new StringBuilder(name + ", " + menu.slots.size() + " slots");
        for (int i = 0; i < menu.slots.size(); i++) {
            Slot slot = menu.slots.get(i);
            if (slot.hasItem()) out.append("\n  slot ").append(i).append(": ").append(stack(slot.getItem()));
        }
        return out.toString();
    }

    /**
     * The client's own view of the game, made once: a client level of the overworld and the
     * launch's player as the client's player, so that what a screen sends reaches that player's
     * menu on the server.
     */
    private void clientView() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) return;
        minecraft.level = new net.minecraft.client.multiplayer.ClientLevel(level.dimension()) {
        };
        minecraft.player = new net.minecraft.client.player.LocalPlayer(minecraft.level, player.getGameProfile()) {
            @Override
            public net.minecraft.world.level.GameType gameMode() {
                return net.minecraft.world.level.GameType.SURVIVAL;
            }
        };
        // The client receives the recipes of the synced types, as from the server's packet.
        receivedRecipes = server.getRecipeManager().getRecipes().stream()
                .filter(holder -> synced.contains(holder.value().getType())).toList();
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RecipesReceivedEvent(
                net.minecraft.world.item.crafting.RecipeMap.create(receivedRecipes)));
    }

    /** The recipes the client received from the server. */
    private List<net.minecraft.world.item.crafting.RecipeHolder<?>> receivedRecipes = List.of();

    /** With {@code --client}: whether the last command already printed the open screen. */
    private boolean screenShown;
    /** With {@code --client}: the screen open after the last command. */
    private Screen lastScreen;

    /**
     * With {@code --client}: the text the client's open screen draws in one frame (a menu's
     * screen or any other), after the client took what the server sent.
     */
    private String screen() {
        if (dist != Dist.CLIENT) return "";
        syncClient();
        screenShown = true;
        Minecraft minecraft = Minecraft.getInstance();
        Screen screen = minecraft.screen;
        if (screen == null) return player.hasContainerOpen() ? "\nno screen registered for this menu" : "";
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(screen.width, screen.height);
        String failed = "";
        try {
            // NeoForge's client posts the pre-render event before the screen draws; a cancelled one skips the drawing.
            if (!NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ScreenEvent.Render.Pre(
                    screen, graphics, mouseX, mouseY, 0.0F)).isCanceled()) screen.extractRenderState(graphics, mouseX, mouseY, 0.0F);
        } catch (RuntimeException e) {
            failed = " (drawing failed: " + e + ")";
        }
        StringBuilder out = new StringBuilder("\nscreen " + screen.getClass().getSimpleName() + " draws: "
                + String.join(" | ", graphics.drawnText()) + failed);
        if (!graphics.tooltip().isEmpty()) out.append("\n  tooltip: ").append(String.join(" | ", graphics.tooltip()));
        List<net.minecraft.client.gui.components.AbstractWidget> widgets = screen.children();
        for (int i = 0; i < widgets.size(); i++) {
            var widget = widgets.get(i);
            out.append(i == 0 ? "\n  widgets: " : " | ").append(i).append(' ').append(widget.getClass().getSimpleName())
                    .append(' ').append(widget instanceof net.minecraft.client.gui.components.EditBox box
                            ? "\"" + box.getValue() + "\"" : widget.getMessage().getString())
                    .append(widget.isFocused() ? " (focused)" : "");
        }
        return out.toString();
    }

    /**
     * With {@code --client}, after each command: the open screen, if any, unless the command printed
     * it; a screen that closed; and every payload handler that threw since the last command.
     */
    private String afterCommand() {
        StringBuilder out = new StringBuilder();
        if (dist == Dist.CLIENT && !screenShown) {
            syncClient();
            if (Minecraft.getInstance().screen != null) out.append(screen());
        }
        screenShown = false;
        Screen now = Minecraft.getInstance().screen;
        if (lastScreen != null && now == null) out.append("\nscreen ").append(lastScreen.getClass().getSimpleName()).append(" closed");
        lastScreen = now;
        for (NetworkRegistry.Failure failure : NetworkRegistry.takeFailures()) {
            out.append("\npayload ").append(failure.payload()).append(" failed on the ")
                    .append(failure.direction() == NetworkRegistry.Direction.TO_CLIENT ? "client" : "server").append(": ")
                    .append(failure.error());
        }
        return out.toString();
    }

    /**
     * With {@code --client}: the client joins the launch's player, gets the chunks around it (every
     * chunk of the stand-in's level: its blocks and its block entities' update tags), the payloads sent to it so far
     * arrive, and the client's logging-in event fires; then JEI starts, as it does when the client joins a world.
     */
    private void connectClient() {
        clientView();
        for (BlockPos pos : level.blockPositions()) {
            Minecraft.getInstance().level.setBlock(pos, level.getBlockState(pos), Block.UPDATE_KNOWN_SHAPE);
            BlockEntity entity = level.getBlockEntity(pos);
            BlockEntity seen = Minecraft.getInstance().level.getBlockEntity(pos);
            // A chunk packet carries no data for a block entity whose update tag is empty.
            net.minecraft.nbt.CompoundTag tag = entity == null ? new net.minecraft.nbt.CompoundTag() : entity.getUpdateTag(level.registryAccess());
            if (seen != null && !tag.isEmpty()) seen.loadWithComponents(tag, Minecraft.getInstance().level.registryAccess());
        }
        NetworkRegistry.attachClient(() -> Minecraft.getInstance().player);
        syncClient();
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingIn(Minecraft.getInstance().player));
        jei = mezz.jei.host.JeiHost.start();
    }

    /**
     * With {@code --client}, as the first player leaves: the client leaves the world. Its
     * logging-out event fires, JEI ends its runtime, and the client drops its screen, level and
     * player; {@link #connectClient} makes them anew when the player joins again.
     */
    private void disconnectClient() {
        Minecraft minecraft = Minecraft.getInstance();
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut(minecraft.player));
        if (jei != null) jei.stop();
        jei = null;
        minecraft.setScreen(null);
        minecraft.level = null;
        minecraft.player = null;
    }

    /**
     * The client takes what the server sent since the last call, as the game's connection carries
     * it: changed blocks with the block entities' update packets, the time, the player's inventory, a menu
     * opened or closed, and the open menu's changes. A menu screen the client closed closes the
     * menu on the server.
     */
    private void syncClient() {
        Minecraft minecraft = Minecraft.getInstance();
        if (dist != Dist.CLIENT || minecraft.player == null) return;
        net.minecraft.client.player.LocalPlayer local = minecraft.player;
        for (BlockPos pos : level.getChunkSource().takeChangedBlocks()) {
            minecraft.level.setBlock(pos, level.getBlockState(pos), Block.UPDATE_ALL | Block.UPDATE_KNOWN_SHAPE);
            BlockEntity entity = level.getBlockEntity(pos);
            BlockEntity seen = minecraft.level.getBlockEntity(pos);
            if (entity != null && seen != null
                    && entity.getUpdatePacket() instanceof net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket data) {
                seen.loadWithComponents(data.getTag(), minecraft.level.registryAccess());
            }
        }
        trackEntities(minecraft.level);
        if (minecraft.level.getLevelData() instanceof net.minecraft.world.level.storage.ServerLevelData time) {
            time.setGameTime(level.getGameTime());
            time.setDayTime(level.getDayTime());
        }
        local.snapTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        local.setShiftKeyDown(player.isShiftKeyDown());
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (!ItemStack.matches(local.getInventory().getItem(i), player.getInventory().getItem(i))) {
                local.getInventory().setItem(i, player.getInventory().getItem(i).copy());
            }
        }
        local.getInventory().setSelectedSlot(player.getInventory().getSelectedSlot());
        boolean clientClosed = local.hasContainerOpen()
                && !(minecraft.screen instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?> shown
                        && shown.getMenu() == local.containerMenu);
        ServerPlayer.OpenScreen open = player.takeOpenScreen();
        if (open != null) {
            openOnClient(open);
            net.neoforged.neoforge.network.registration.NetworkRegistry.openScreenTaken(player);
        } else if (clientClosed && player.hasContainerOpen() && player.containerMenu.containerId == local.containerMenu.containerId) {
            local.closeContainer();
            player.closeContainer();
        } else if (local.hasContainerOpen() && (!player.hasContainerOpen()
                || player.containerMenu.containerId != local.containerMenu.containerId)) {
            local.closeContainer();
            if (minecraft.screen instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?>) {
                minecraft.setScreen(null);
            }
        }
        player.containerMenu.broadcastChanges();
    }

    /**
     * The game's entity tracking as the client takes it: an entity of the server's level (players aside)
     * that comes within its type's tracking range of the player is added to the client level as a new
     * entity of its type with the same id, UUID and place, with its synced values that differ from their
     * defaults; from then on its moves and changed synced values follow (the custom name and health, which
     * the stand-in keeps outside the synced values, with them), and it is removed from the client level
     * when it leaves the server's level or the range. The values go through their serializers' codecs.
     */
    private void trackEntities(net.minecraft.client.multiplayer.ClientLevel client) {
        Set<Integer> tracked = new java.util.HashSet<>();
        for (Entity entity : level.getAllEntities()) {
            double range = Math.max(1, entity.getType().clientTrackingRange()) * 16.0;
            if (entity instanceof net.minecraft.world.entity.player.Player || entity.isRemoved()
                    || Math.abs(player.getX() - entity.getX()) > range || Math.abs(player.getZ() - entity.getZ()) > range) continue;
            tracked.add(entity.getId());
            Entity seen = client.getEntity(entity.getId());
            boolean added = seen == null;
            List<net.minecraft.network.syncher.SynchedEntityData.DataValue<?>> values = entity.getEntityData().packDirty();
            if (added) {
                seen = entity.getType().create(client, EntitySpawnReason.LOAD);
                seen.setId(entity.getId());
                seen.setUUID(entity.getUUID());
                values = entity.getEntityData().getNonDefaultValues();
            }
            seen.snapTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot());
            seen.setYHeadRot(entity.getYHeadRot());
            seen.setDeltaMovement(entity.getDeltaMovement());
            if (added) {
                client.addFreshEntity(seen);
                seen.onAddedToLevel();
            }
            List<net.minecraft.network.syncher.SynchedEntityData.DataValue<?>> sent = new ArrayList<>();
            for (var value : values) sent.add(sent(value));
            if (!sent.isEmpty()) seen.getEntityData().assignValues(sent);
            seen.setCustomName(entity.getCustomName());
            if (seen instanceof net.minecraft.world.entity.LivingEntity living) {
                living.setHealth(((net.minecraft.world.entity.LivingEntity) entity).getHealth());
            }
        }
        for (Entity seen : client.getAllEntities()) {
            if (!tracked.contains(seen.getId())) seen.setRemoved(Entity.RemovalReason.DISCARDED);
        }
        client.removeDeadEntities();
    }

    /** A synced value as the client reads it from the wire: written and read by its serializer's codec. */
    private <T> net.minecraft.network.syncher.SynchedEntityData.DataValue<T> sent(
            net.minecraft.network.syncher.SynchedEntityData.DataValue<T> value) {
        var buf = new net.minecraft.network.RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.buffer(), level.registryAccess());
        value.serializer().codec().encode(buf, value.value());
        return new net.minecraft.network.syncher.SynchedEntityData.DataValue<>(value.id(), value.serializer(),
                value.serializer().codec().decode(buf));
    }

    /**
     * The client opens the menu the server opened: the menu type's client factory reads the
     * written extra data, the registered screen is made on it with the provider's title, and if
     * there is one, the server menu's changes go to the client's from now on and the screen opens.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void openOnClient(ServerPlayer.OpenScreen open) {
        Minecraft minecraft = Minecraft.getInstance();
        net.minecraft.client.player.LocalPlayer local = minecraft.player;
        net.minecraft.world.entity.player.Inventory inventory = local.getInventory();
        AbstractContainerMenu menu = open.extraData() != null
                && open.type().constructor() instanceof net.neoforged.neoforge.network.IContainerFactory<?> factory
                ? factory.create(open.containerId(), inventory, new net.minecraft.network.RegistryFriendlyByteBuf(
                        io.netty.buffer.Unpooled.wrappedBuffer(open.extraData()), minecraft.level.registryAccess()))
                : open.type().create(open.containerId(), inventory);
        Screen screen = screens.create((AbstractContainerMenu) menu, inventory, open.title());
        if (screen == null) return; // the game warns and leaves the client without the menu
        local.containerMenu = menu;
        player.containerMenu.setSynchronizer(new net.minecraft.world.inventory.ContainerSynchronizer() {
            @Override
            public void sendInitialData(AbstractContainerMenu from, List<ItemStack> items, ItemStack carried, int[] data) {
                for (int i = 0; i < items.size() && i < menu.slots.size(); i++) menu.getSlot(i).set(items.get(i));
                menu.setCarried(carried);
                for (int i = 0; i < data.length; i++) menu.setData(i, data[i]);
            }

            @Override
            public void sendSlotChange(AbstractContainerMenu from, int slot, ItemStack stack) {
                if (slot < menu.slots.size()) menu.getSlot(slot).set(stack);
            }

            @Override
            public void sendCarriedChange(AbstractContainerMenu from, ItemStack stack) {
                menu.setCarried(stack);
            }

            @Override
            public void sendDataChange(AbstractContainerMenu from, int id, int value) {
                menu.setData(id, value);
            }
        });
        minecraft.setScreen(screen);
    }

    /**
     * With {@code --client}, after each server tick: between the client tick events, the client takes
     * what was sent (the time too), its level runs its block entity tickers, and its open screen ticks.
     */
    private void clientTick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (dist != Dist.CLIENT || minecraft.level == null) return;
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ClientTickEvent.Pre());
        syncClient();
        minecraft.level.tickBlockEntities();
        if (minecraft.screen != null) minecraft.screen.tick();
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ClientTickEvent.Post());
    }

    /** The open screen on the client. */
    private Screen openScreen() {
        if (dist != Dist.CLIENT) throw new IllegalStateException("start with --client to see screens");
        syncClient();
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) throw new IllegalStateException("no screen open");
        return screen;
    }

    /**
     * {@code press N}: a left click on the middle of the open screen's widget N; {@code press X Y
     * [right]}: a click at that point of the screen. The screen's own handlers take it.
     */
    private String press(String[] w) {
        Screen screen = openScreen();
        double x;
        double y;
        String what;
        if (w.length == 2) {
            var widget = screen.children().get(Integer.parseInt(w[1]));
            x = widget.getX() + widget.getWidth() / 2.0;
            y = widget.getY() + widget.getHeight() / 2.0;
            what = "widget " + w[1] + " (" + widget.getClass().getSimpleName() + ")";
        } else {
            x = Double.parseDouble(w[1]);
            y = Double.parseDouble(w[2]);
            what = x + " " + y;
        }
        var event = new net.minecraft.client.input.MouseButtonEvent(x, y, w.length > 3 && w[3].equals("right") ? 1 : 0);
        // NeoForge's client posts the press first; a cancelled one does not reach the screen.
        boolean taken = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ScreenEvent.MouseButtonPressed.Pre(
                screen, x, y, event.button())).isCanceled() || screen.mouseClicked(event, false);
        screen.mouseReleased(event);
        return "pressed " + what + (taken ? "" : ", nothing took it") + (player.hasContainerOpen() ? "\n" + menu() : "")
                + screen();
    }

    /**
     * {@code layout}: where the open screen's parts lie on the screen, as X,Y WxH boxes: a menu screen's image and
     * active slots (each slot's 18-pixel box), its widgets, and every text it draws in one frame.
     */
    private String layout() {
        Screen screen = openScreen();
        screenShown = true;
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(screen.width, screen.height);
        screen.extractRenderState(graphics, mouseX, mouseY, 0.0F);
        StringBuilder out = new StringBuilder("layout of " + screen.getClass().getSimpleName() + " on " + screen.width
                + "x" + screen.height);
        if (screen instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?> menuScreen) {
            int left = menuScreen.getGuiLeft();
            int top = menuScreen.getGuiTop();
            out.append("\n  image ").append(left).append(',').append(top).append(' ').append(menuScreen.getXSize())
                    .append('x').append(menuScreen.getYSize()).append("\n  slots:");
            for (Slot slot : menuScreen.getMenu().slots) {
                if (slot.isActive()) out.append(' ').append(slot.index).append(' ').append(left + slot.x - 1).append(',')
                        .append(top + slot.y - 1).append(" 18x18 |");
            }
        }
        List<net.minecraft.client.gui.components.AbstractWidget> widgets = screen.children();
        for (int i = 0; i < widgets.size(); i++) {
            var widget = widgets.get(i);
            out.append("\n  widget ").append(i).append(' ').append(widget.getMessage().getString()).append(": ")
                    .append(widget.getX()).append(',').append(widget.getY()).append(' ').append(widget.getWidth())
                    .append('x').append(widget.getHeight());
        }
        for (int i = 0; i < graphics.drawnText().size(); i++) {
            var box = graphics.drawnTextBoxes().get(i);
            out.append("\n  text ").append(graphics.drawnText().get(i)).append(": ").append(box.left()).append(',')
                    .append(box.top()).append(' ').append(box.width()).append('x').append(box.height());
        }
        return out.toString();
    }

    /** With {@code --client}: where the mouse rests on the screen while it is drawn (0 0 but for {@code hover}). */
    private int mouseX, mouseY;

    /** {@code hover X Y}: the open screen drawn with the mouse resting at that point, with the tooltip it shows there. */
    private String hover(int x, int y) {
        openScreen();
        mouseX = x;
        mouseY = y;
        try {
            return "mouse at " + x + " " + y + screen();
        } finally {
            mouseX = 0;
            mouseY = 0;
        }
    }

    /**
     * {@code key NAME}: a key pressed on the open screen: {@code backspace}, {@code enter}, {@code escape} or a GLFW
     * key code. The screen's own handler takes it (a focused text field deletes its last character on backspace).
     */
    private String key(String name) {
        Screen screen = openScreen();
        int code = switch (name) {
            case "backspace" -> org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE;
            case "enter" -> org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER;
            case "escape" -> org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE;
            default -> Integer.parseInt(name);
        };
        boolean taken = screen.keyPressed(new net.minecraft.client.input.KeyEvent(code, 0, 0));
        return "pressed key " + name + (taken ? "" : ", nothing took it") + screen();
    }

    /** {@code type TEXT}: the characters go to the open screen, which hands them to its focused field. */
    private String type(String text) {
        Screen screen = openScreen();
        for (char character : text.toCharArray()) screen.charTyped(character);
        return "typed " + text + screen();
    }

    /**
     * The client side of a right click on a block, run before the server's: a screen still open is
     * closed first (as with Escape), then the same steps run on the client's level (into the air,
     * the item's own use).
     */
    private String clientUse(BlockHitResult hit) {
        if (dist != Dist.CLIENT) return "";
        syncClient();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen != null) {
            minecraft.screen.onClose();
            syncClient();
        }
        net.minecraft.client.player.LocalPlayer local = minecraft.player;
        InteractionHand hand = InteractionHand.MAIN_HAND;
        try {
            ItemStack held = local.getMainHandItem();
            BlockState state = minecraft.level.getBlockState(hit.getBlockPos());
            if (state.isAir()) {
                if (!held.isEmpty() && !local.getCooldowns().isOnCooldown(held)
                        && !NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(local, hand)).isCanceled()) {
                    held.getItem().use(minecraft.level, local, hand);
                }
                return "";
            }
            PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(
                    new PlayerInteractEvent.RightClickBlock(local, hand, hit.getBlockPos(), hit));
            UseOnContext context = new UseOnContext(local, hand, hit);
            InteractionResult result = InteractionResult.PASS;
            if (event.isCanceled()) return "";
            if (!event.getUseItem().isFalse() && !held.isEmpty()) result = held.getItem().onItemUseFirst(held, context);
            boolean skipBlock = local.isSecondaryUseActive() && (!local.getMainHandItem().isEmpty() || !local.getOffhandItem().isEmpty());
            if (result instanceof InteractionResult.Pass && (event.getUseBlock() == net.minecraft.util.TriState.TRUE
                    || event.getUseBlock() == net.minecraft.util.TriState.DEFAULT && !skipBlock)) {
                result = state.useItemOn(held, minecraft.level, local, hand, hit);
                if (result instanceof InteractionResult.TryEmptyHandInteraction) result = state.useWithoutItem(minecraft.level, local, hit);
            }
            if (passed(result) && !event.getUseItem().isFalse() && !held.isEmpty()) {
                result = held.useOn(context);
                if (passed(result) && !local.getCooldowns().isOnCooldown(held)
                        && !NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(local, hand)).isCanceled()) {
                    held.getItem().use(minecraft.level, local, hand);
                }
            }
            return "";
        } catch (RuntimeException e) {
            return "client side of the use failed: " + e + "\n";
        }
    }

    /** JEI as the client starts it on joining a world, after it received the recipes; null while it is in none. */
    private mezz.jei.host.JeiHost.Started jei;

    /**
     * {@code jei}: JEI's part: the text of its search field, then each category the plug-ins
     * registered with the recipes it shows (as their slots lay them out); {@code jei search TEXT}
     * types TEXT into that search field in place of its text; {@code jei transfer RECIPE_ID [max]}
     * presses the {@code +} of that recipe on the open menu. With a container screen open, the
     * areas JEI's overlay keeps clear of on it (its gui handlers' extra areas) follow the plug-in count.
     */
    private String jei(String[] w) {
        if (dist != Dist.CLIENT) throw new IllegalStateException("start with --client to load JEI");
        syncClient();
        if (jei == null) throw new IllegalStateException("JEI runs while the client is in a world");
        if (w.length > 2 && w[1].equals("transfer")) return jeiTransfer(Identifier.parse(w[2]), w.length > 3 && w[3].equals("max"));
        var search = jei.runtime().getIngredientFilter();
        if (w.length > 1 && w[1].equals("search")) {
            search.setFilterText(String.join(" ", List.of(w).subList(2, w.length)));
            return "typed into JEI's search field: \"" + search.getFilterText() + "\"";
        }
        StringBuilder out = new StringBuilder("JEI search field: \"" + search.getFilterText() + "\"\nJEI plug-ins: " + jei.plugins().size());
        if (Minecraft.getInstance().screen instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?> open) {
            out.append("\nJEI extra areas of ").append(open.getClass().getSimpleName()).append(":");
            for (var area : jei.extraAreas(open)) out.append(" [").append(area.getX()).append(",").append(area.getY())
                    .append(" ").append(area.getWidth()).append("x").append(area.getHeight()).append("]");
        }
        jei.categories().forEach((type, category) -> {
            List<Object> shown = jei.recipes().getOrDefault(type, List.of());
            out.append("\ncategory ").append(type.getUid()).append(" (").append(category.getTitle().getString()).append("): ")
                    .append(shown.size()).append(shown.size() == 1 ? " recipe" : " recipes");
            for (Object recipe : shown) {
                var slots = jei.layout((mezz.jei.api.recipe.RecipeType<Object>) type, recipe);
                Identifier id = recipeId(recipe);
                out.append("\n  ").append(id != null ? id : "(no id)").append(": ")
                        .append(slots(slots, mezz.jei.api.recipe.RecipeIngredientRole.INPUT)).append(" -> ")
                        .append(slots(slots, mezz.jei.api.recipe.RecipeIngredientRole.OUTPUT));
            }
        });
        return out.toString();
    }

    /** What the recipe's slots of one role display, each slot its first ingredient. */
    private static String slots(mezz.jei.api.gui.ingredient.IRecipeSlotsView view, mezz.jei.api.recipe.RecipeIngredientRole role) {
        List<String> shown = new ArrayList<>();
        for (var slot : view.getSlotViews(role)) {
            Optional<ItemStack> item = slot.getDisplayedItemStack();
            if (item.isPresent()) {
                shown.add(stack(item.get()));
                continue;
            }
            slot.getDisplayedIngredient(mezz.jei.api.neoforge.NeoForgeTypes.FLUID_STACK).ifPresent(fluid -> shown.add(
                    fluid.getAmount() + " mB " + BuiltInRegistries.FLUID.getKey(fluid.getFluid())));
        }
        return shown.isEmpty() ? "nothing" : String.join(", ", shown);
    }

    /** The id of the received recipe a shown recipe is, as JEI knows it from the client's recipes. */
    private @org.jspecify.annotations.Nullable Identifier recipeId(Object recipe) {
        for (var holder : receivedRecipes) {
            if (holder == recipe || holder.value() == recipe) return holder.id().identifier();
        }
        for (var holder : receivedRecipes) {
            if (holder.value().equals(recipe)) return holder.id().identifier();
        }
        return null;
    }

    /** The {@code +} of the shown recipe with this id, on the client's open menu. */
    private String jeiTransfer(Identifier id, boolean max) {
        Minecraft minecraft = Minecraft.getInstance();
        AbstractContainerMenu menu = minecraft.player.containerMenu;
        if (!minecraft.player.hasContainerOpen()) throw new IllegalStateException("no menu open");
        for (var entry : jei.recipes().entrySet()) {
            for (Object recipe : entry.getValue()) {
                if (!id.equals(recipeId(recipe))) continue;
                mezz.jei.host.JeiHost.Transfer transfer = jei.transfer(entry.getKey(), recipe, menu, minecraft.player, max);
                if (transfer == null) continue;
                String said = transfer.error() == null ? "no error" : transfer.error().getType() + " error";
                return "+ on " + id + (max ? " (max)" : "") + ": " + said
                        + (transfer.moved() ? ", transfer sent" : ", nothing moved")
                        + (transfer.result() != null ? ", result " + transfer.result() : "") + "\n" + menu() + screen();
            }
        }
        throw new IllegalArgumentException("JEI shows no recipe " + id + " with a + for this menu");
    }

    /** Jade and WTHIT as the client loads them once. */
    private snownee.jade.host.JadeHost.Started jade;
    private mcp.mobius.waila.host.WthitHost.Started wthit;

    /**
     * {@code look X Y Z}: the player turns to the block's centre; what the in-game overlay draws
     * with the crosshair where the client's pick finds it (with no screen open), then the lines the
     * Jade and the WTHIT plug-ins give for the block.
     */
    private String look(BlockPos pos) {
        if (dist != Dist.CLIENT) throw new IllegalStateException("start with --client to load Jade and WTHIT");
        Vec3 toward = Vec3.atCenterOf(pos).subtract(player.getEyePosition());
        player.setYRot((float) Math.toDegrees(Math.atan2(-toward.x, toward.z)));
        player.setXRot((float) -Math.toDegrees(Math.atan2(toward.y, Math.sqrt(toward.x * toward.x + toward.z * toward.z))));
        syncClient();
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.hitResult = minecraft.player.pick(minecraft.player.blockInteractionRange(), 1, false);
        GuiGraphicsExtractor hud = new GuiGraphicsExtractor(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderGuiEvent.Pre(hud, minecraft.getDeltaTracker()));
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderGuiEvent.Post(hud, minecraft.getDeltaTracker()));
        String overlay = hud.drawnText().isEmpty() ? "" : "\noverlay draws: " + String.join(" | ", hud.drawnText());
        if (jade == null) jade = snownee.jade.host.JadeHost.start();
        if (wthit == null) wthit = mcp.mobius.waila.host.WthitHost.start();
        var seen = Minecraft.getInstance().level;
        return "looking at " + level.getBlockState(pos) + overlay
                + "\njade: " + String.join(" | ", jade.tooltip(level, seen, pos).stream().map(Component::getString).toList())
                + "\nwthit: " + String.join(" | ", wthit.tooltip(level, seen, pos).stream().map(Component::getString).toList());
    }

    /**
     * {@code draw ID}: the client draws that entity in one frame, as the level renderer does: its
     * renderer extracts it and submits it at its place (the camera at the world's origin), the
     * submitted geometry goes to the game's buffers, and the translucent-features stage ends the
     * frame. Prints each batch drawn: its render type, vertex count and the box they span.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private String draw(Entity target) {
        if (dist != Dist.CLIENT) throw new IllegalStateException("start with --client to draw");
        syncClient();
        Minecraft minecraft = Minecraft.getInstance();
        Entity seen = minecraft.level.getEntity(target.getId());
        if (seen == null) throw new IllegalStateException("the client does not hold " + describe(target));
        var renderer = (net.minecraft.client.renderer.entity.EntityRenderer) entityRenderers.get(seen.getType());
        var state = (net.minecraft.client.renderer.entity.state.EntityRenderState) renderer.createRenderState();
        renderer.extractRenderState(seen, state, 1.0F);
        var buffers = minecraft.renderBuffers().bufferSource();
        var pose = new com.mojang.blaze3d.vertex.PoseStack();
        pose.translate(state.x, state.y, state.z);
        StringBuilder out = new StringBuilder("the client draws " + describe(seen) + ":");
        net.minecraft.client.renderer.MultiBufferSource.BufferSource.drawn =
                (type, batch) -> out.append("\n  ").append(type).append(": ").append(batch);
        try {
            renderer.submit(state, pose, new net.minecraft.client.renderer.SubmitNodeCollector() {
                @Override
                public net.minecraft.client.renderer.SubmitNodeCollector order(int order) {
                    return this;
                }

                @Override
                public void submitCustomGeometry(com.mojang.blaze3d.vertex.PoseStack at,
                        net.minecraft.client.renderer.rendertype.RenderType type, CustomGeometryRenderer geometry) {
                    geometry.render(at.last(), buffers.getBuffer(type));
                }

                @Override
                public void submitItem(com.mojang.blaze3d.vertex.PoseStack at,
                        net.minecraft.world.item.ItemDisplayContext context, int light, int overlay, int outline, int[] tints,
                        List<net.minecraft.client.resources.model.geometry.BakedQuad> quads,
                        net.minecraft.client.renderer.item.ItemStackRenderState.FoilType foil) {
                    out.append("\n  item (").append(context).append("): ").append(quads.size()).append(" quads");
                }
            }, new net.minecraft.client.renderer.state.level.CameraRenderState());
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderLevelStageEvent.AfterTranslucentFeatures(
                    new net.minecraft.client.renderer.state.LevelRenderState(), new org.joml.Matrix4f()));
            buffers.endBatch();
        } finally {
            net.minecraft.client.renderer.MultiBufferSource.BufferSource.drawn = null;
        }
        return out.toString();
    }

    // ---- small helpers -------------------------------------------------------------------------

    private static BlockPos pos(String[] w, int from) {
        return new BlockPos(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }

    private static Block block(String id) {
        return BuiltInRegistries.BLOCK.getValue(known(BuiltInRegistries.BLOCK, id));
    }

    private static Item item(String id) {
        return BuiltInRegistries.ITEM.getValue(known(BuiltInRegistries.ITEM, id));
    }

    /** The id, if the registry holds it (the game's registries answer unknown ids with a default). */
    private static Identifier known(Registry<?> registry, String id) {
        Identifier parsed = Identifier.parse(id);
        if (!registry.containsKey(parsed)) throw new IllegalArgumentException("unknown " + registry.key().identifier().getPath() + " " + id);
        return parsed;
    }

    private static Identifier key(Block block) {
        return BuiltInRegistries.BLOCK.getKey(block);
    }

    private static String stack(ItemStack stack) {
        return stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem());
    }

    /** Runs a reflective call; the target's own exception comes out unwrapped. */
    private static <T> T call(ReflectiveCall<T> call) {
        try {
            return call.run();
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException runtime) throw runtime;
            if (e.getCause() instanceof Error error) throw error;
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @FunctionalInterface
    private interface ReflectiveCall<T> {
        T run() throws ReflectiveOperationException;
    }
}
