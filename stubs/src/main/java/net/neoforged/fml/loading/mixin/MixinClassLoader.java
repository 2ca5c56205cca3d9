// Stand-in for the game loader's transforming class loader: the game's and the mods' classes pass through sponge-mixin before they are defined.
package net.neoforged.fml.loading.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import org.jspecify.annotations.Nullable;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.extensibility.IMixinErrorHandler.ErrorAction;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Defines the game's and the mods' classes itself (those in a class path folder or in the host's
 * own jar), from the bytes its parent finds, after sponge-mixin's transformer has woven the mods'
 * mixins into them. The JDK, the mixin library, ASM, MixinExtras, JUnit and the other libraries come
 * from the parent: in the game too only the game and the mods pass through the transformer. The
 * launcher and the GameTest server relaunch themselves inside one ({@link #relaunch}); the tests'
 * JVM makes one its system class loader ({@code -Djava.system.class.loader} in the pom).
 *
 * <p>Before its first class it starts sponge-mixin and MixinExtras with the mixin configs that the
 * mods' {@code neoforge.mods.toml} name; once that class is defined it loads every target class (as
 * the game's loader would load them later) and prints which mixins it applied and which it left out.
 * A mixin is left out where the stand-in lacks its target: the class (sponge-mixin skips it) or the
 * member it injects into (this host's decision, {@link #leftOut}); the target then loads without it.
 */
public final class MixinClassLoader extends ClassLoader {
    /** The mixins applied, by simple name, with the class each went into. */
    static final Map<String, String> APPLIED = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The mixins left out, by simple name, with the reason. */
    private static final Map<String, String> LEFT_OUT = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final List<String> PARENTS_ONLY = List.of("java.", "javax.", "jdk.", "sun.", "com.sun.",
            "org.spongepowered.", "org.objectweb.asm.", "com.llamalad7.mixinextras.", "org.junit.",
            MixinClassLoader.class.getPackageName() + ".");
    private static @Nullable MixinClassLoader current;

    /** Set by {@link MixinHostService#offer} while sponge-mixin starts. */
    @Nullable IMixinTransformer transformer;
    private final String hostJar = "jar:" + MixinClassLoader.class.getProtectionDomain().getCodeSource().getLocation() + "!";
    private int stage;
    /** How many class definitions are under way (the outermost one waits for those it brings along). */
    private int depth;

    /** The constructor {@code -Djava.system.class.loader} calls, with the JVM's class path loader. */
    public MixinClassLoader(ClassLoader parent) {
        super(parent);
        current = this;
    }

    static @Nullable MixinClassLoader current() {
        return current;
    }

    /** The client's mixins apply too in a launch with {@code --client} and in a JVM started with {@code -Dlauncher.dist=client}. */
    static boolean client() {
        return "client".equals(System.getProperty("launcher.dist"));
    }

    /**
     * Runs {@code main} of {@code type} again inside a new loader, unless {@code type} already runs
     * in one; returns whether it did, in which case the caller's own run is over.
     */
    public static boolean relaunch(Class<?> type, String[] args) {
        if (type.getClassLoader() instanceof MixinClassLoader) return false;
        if (List.of(args).contains("--client")) System.setProperty("launcher.dist", "client");
        MixinClassLoader loader = new MixinClassLoader(type.getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        try {
            loader.loadClass(type.getName()).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException cause) throw cause;
            if (e.getCause() instanceof Error cause) throw cause;
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    boolean isLoaded(String name) {
        return findLoadedClass(name) != null;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                URL url = own(name);
                if (url == null) return super.loadClass(name, resolve);
                type = define(name, url);
            }
            if (resolve) resolveClass(type);
            return type;
        }
    }

    /** A class that sponge-mixin makes itself (no file holds it). */
    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] bytes = transformer == null ? null : transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
        if (bytes == null) throw new ClassNotFoundException(name);
        return defineClass(name, bytes, 0, bytes.length);
    }

    /** Where the class file of a game or mod class lies, or null for a class the parent loads. */
    private @Nullable URL own(String name) {
        for (String prefix : PARENTS_ONLY) {
            if (name.startsWith(prefix)) return null;
        }
        URL url = getParent().getResource(name.replace('.', '/') + ".class");
        return url != null && (url.getProtocol().equals("file") || url.toString().startsWith(hostJar)) ? url : null;
    }

    private Class<?> define(String name, URL url) throws ClassNotFoundException {
        if (stage == 0) start();
        byte[] bytes;
        try (InputStream in = url.openStream()) {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        depth++;
        if (transformer != null) bytes = transformer.transformClassBytes(name, name, bytes);
        depth--;
        int dot = name.lastIndexOf('.');
        if (dot > 0 && getDefinedPackage(name.substring(0, dot)) == null) {
            definePackage(name.substring(0, dot), null, null, null, null, null, null, null);
        }
        Class<?> type = defineClass(name, bytes, 0, bytes.length);
        // Once the first class (and the config plugin it brought along) is defined, the targets load.
        if (stage == 1 && depth == 0 && transformer != null) {
            stage = 2;
            transformer.audit(MixinEnvironment.getCurrentEnvironment());
            report();
        }
        return type;
    }

    /** Starts sponge-mixin with the mods' mixin configs, as the game's loader does before the game's classes load. */
    private void start() {
        stage = 1;
        MixinBootstrap.init();
        MixinExtrasBootstrap.init();
        Mixins.registerErrorHandlerClass(MixinHostService.class.getName());
        for (String config : configs()) Mixins.addConfiguration(config);
        try {
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The mixin configs that the {@code [[mixins]]} of each {@code META-INF/neoforge.mods.toml} name. */
    private List<String> configs() {
        List<String> configs = new ArrayList<>();
        try {
            for (URL toml : Collections.list(getResources("META-INF/neoforge.mods.toml"))) {
                try (Reader reader = new InputStreamReader(toml.openStream(), StandardCharsets.UTF_8)) {
                    List<Config> mixins = new TomlParser().parse(reader).get("mixins");
                    if (mixins != null) mixins.forEach(mixin -> configs.add(mixin.get("config")));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return configs;
    }

    /** Prints, per config, the mixins of this side that applied and those left out with the reason. */
    private void report() {
        for (String config : configs()) {
            JsonObject json;
            try (Reader reader = new InputStreamReader(getResourceAsStream(config), StandardCharsets.UTF_8)) {
                json = JsonParser.parseReader(reader).getAsJsonObject();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            List<String> applied = new ArrayList<>();
            for (String list : client() ? List.of("mixins", "client") : List.of("mixins", "server")) {
                if (!json.has(list)) continue;
                for (JsonElement element : json.getAsJsonArray(list)) {
                    String mixin = element.getAsString();
                    String target = APPLIED.get(mixin);
                    if (LEFT_OUT.containsKey(mixin)) {
                        System.out.println("mixin left out: " + mixin + ": " + LEFT_OUT.get(mixin));
                    } else if (target != null) {
                        applied.add(mixin + " (" + target.substring(target.lastIndexOf('.') + 1) + ")");
                    } else {
                        System.out.println("mixin left out: " + mixin + ": the stand-in has no class "
                                + targets(json.get("package").getAsString() + "." + mixin));
                    }
                }
            }
            System.out.println("mixins applied from " + config + ": " + String.join(", ", applied));
        }
    }

    /** The target classes that a mixin's {@code @Mixin} names. */
    private static String targets(String mixin) {
        List<String> targets = new ArrayList<>();
        try {
            ClassNode node = new MixinHostService().getClassNode(mixin);
            for (AnnotationNode annotation : node.invisibleAnnotations) {
                if (!annotation.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")) continue;
                for (int i = 0; i < annotation.values.size(); i += 2) {
                    if (annotation.values.get(i + 1) instanceof List<?> values) {
                        values.forEach(value -> targets.add(value.toString().replaceAll("^L|;$", "").replace('/', '.')));
                    }
                }
            }
        } catch (ClassNotFoundException | IOException e) {
            return "for it (" + e + ")";
        }
        return String.join(", ", targets);
    }

    /**
     * The host's answer to a mixin that cannot apply: left out (the class loads without it) where
     * the stand-in's target lacks what the mixin injects into; any other fault stays an error.
     */
    static ErrorAction leftOut(IMixinInfo mixin, Throwable fault, ErrorAction action) {
        String message = String.valueOf(fault.getMessage());
        if (!message.contains("could not find any targets matching") && !message.contains("was not located in the target class")) {
            return action;
        }
        LEFT_OUT.put(mixin.getName(), "the stand-in's target has no such member: " + message.replaceAll(" No refMap loaded.*", "")
                .replaceAll("^Critical injection failure: ", ""));
        return ErrorAction.WARN;
    }
}
