// Stand-in for the game loader's mixin service: what sponge-mixin asks of the host that loads the game's and the mods' classes.
package net.neoforged.fml.loading.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterConsole;
import org.spongepowered.asm.mixin.MixinEnvironment.CompatibilityLevel;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.extensibility.IMixinConfig;
import org.spongepowered.asm.mixin.extensibility.IMixinErrorHandler;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IMixinService;
import org.spongepowered.asm.service.IMixinServiceBootstrap;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.util.ReEntranceLock;

/**
 * The service sponge-mixin finds through {@code META-INF/services} when the launch runs inside a
 * {@link MixinClassLoader}: it reads class bytes from the class path, finds classes through that
 * loader, hands the transformer it is offered to the loader, notes each mixin applied and turns a
 * mixin that cannot apply to the stand-in's target into one left out (see {@link MixinClassLoader#leftOut}).
 * Its state is static, as ServiceLoader makes one instance per service interface.
 */
public final class MixinHostService implements IMixinService, IMixinServiceBootstrap, IGlobalPropertyService,
        IClassProvider, IClassBytecodeProvider, IClassTracker, IMixinAuditTrail, IMixinErrorHandler {
    private static final Map<String, Object> PROPERTIES = new ConcurrentHashMap<>();
    private static final ReEntranceLock LOCK = new ReEntranceLock(1);

    private record Key(String name) implements IPropertyKey {}

    private static MixinClassLoader loader() {
        return MixinClassLoader.current();
    }

    // ---- IMixinServiceBootstrap, IMixinService --------------------------------------------------

    @Override public String getName() { return "Launcher"; }
    @Override public String getServiceClassName() { return MixinHostService.class.getName(); }
    @Override public void bootstrap() {}
    @Override public boolean isValid() { return MixinClassLoader.current() != null; }
    @Override public void prepare() {}
    @Override public Phase getInitialPhase() { return Phase.PREINIT; }

    @Override
    public void offer(IMixinInternal internal) {
        if (internal instanceof IMixinTransformerFactory factory) loader().transformer = factory.createTransformer();
    }

    @Override public void init() {}
    @Override public void beginPhase() {}
    @Override public void checkEnv(Object bootSource) {}
    @Override public ReEntranceLock getReEntranceLock() { return LOCK; }
    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    @Override public ITransformerProvider getTransformerProvider() { return null; }
    @Override public IClassTracker getClassTracker() { return this; }
    @Override public IMixinAuditTrail getAuditTrail() { return this; }
    @Override public Collection<String> getPlatformAgents() { return List.of(); }
    @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
    @Override public Collection<IContainerHandle> getMixinContainers() { return List.of(); }

    @Override
    public InputStream getResourceAsStream(String name) {
        return loader().getResourceAsStream(name);
    }

    /** CLIENT in a launch with {@code --client} (and in the tests' JVM, which loads the client half), else SERVER. */
    @Override
    public String getSideName() {
        return MixinClassLoader.client() ? "CLIENT" : "SERVER";
    }

    @Override public CompatibilityLevel getMinCompatibilityLevel() { return null; }
    @Override public CompatibilityLevel getMaxCompatibilityLevel() { return null; }

    /** Mixin's own warnings and errors go to standard error, apart from what the launcher prints; its news is dropped. */
    @Override
    public ILogger getLogger(String name) {
        // The audit that loads the targets at start is reported by the loader itself.
        boolean audit = name.equals("mixin.audit");
        return new LoggerAdapterConsole(name) {
            @Override
            public void log(Level level, String message, Object... params) {
                if (audit || level.compareTo(Level.WARN) > 0) return;
                // A left-out mixin's warning comes without its stack trace.
                boolean trace = level != Level.WARN || params.length == 0 || !(params[params.length - 1] instanceof Throwable);
                super.log(level, message, trace ? params : java.util.Arrays.copyOf(params, params.length - 1));
            }

            @Override
            public void log(Level level, String message, Throwable fault) {
                if (audit) return;
                if (level == Level.WARN) super.log(level, message + ": " + fault);
                else if (level.compareTo(Level.WARN) < 0) super.log(level, message, fault);
            }
        };
    }

    // ---- IGlobalPropertyService ------------------------------------------------------------------

    @Override public IPropertyKey resolveKey(String name) { return new Key(name); }
    @Override @SuppressWarnings("unchecked") public <T> T getProperty(IPropertyKey key) { return (T) PROPERTIES.get(((Key) key).name()); }
    @Override public void setProperty(IPropertyKey key, Object value) { PROPERTIES.put(((Key) key).name(), value); }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(IPropertyKey key, T defaultValue) {
        return (T) PROPERTIES.getOrDefault(((Key) key).name(), defaultValue);
    }

    @Override
    public String getPropertyString(IPropertyKey key, String defaultValue) {
        Object value = PROPERTIES.get(((Key) key).name());
        return value != null ? value.toString() : defaultValue;
    }

    // ---- IClassProvider, IClassBytecodeProvider, IClassTracker ----------------------------------

    @Override public URL[] getClassPath() { return new URL[0]; }
    @Override public Class<?> findClass(String name) throws ClassNotFoundException { return Class.forName(name, false, loader()); }
    @Override public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException { return Class.forName(name, initialize, loader()); }
    @Override public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException { return findClass(name, initialize); }

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }

    /** The class as it lies on the class path; the mixin transformer is the only transformer here. */
    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
        try (InputStream in = loader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) throw new ClassNotFoundException(name);
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, readerFlags);
            return node;
        }
    }

    @Override public void registerInvalidClass(String className) {}
    @Override public boolean isClassLoaded(String className) { return loader().isLoaded(className); }
    @Override public String getClassRestrictions(String className) { return ""; }

    // ---- IMixinAuditTrail, IMixinErrorHandler ---------------------------------------------------

    /** {@code mixinName} reads {@code config:Name from mod ...}. */
    @Override
    public void onApply(String className, String mixinName) {
        MixinClassLoader.APPLIED.put(mixinName.replaceAll("^[^:]*:| from mod .*$", ""), className);
    }

    @Override public void onPostProcess(String className) {}
    @Override public void onGenerate(String className, String generatorName) {}

    @Override
    public ErrorAction onPrepareError(IMixinConfig config, Throwable th, IMixinInfo mixin, ErrorAction action) {
        return MixinClassLoader.leftOut(mixin, th, action);
    }

    @Override
    public ErrorAction onApplyError(String targetClassName, Throwable th, IMixinInfo mixin, ErrorAction action) {
        return MixinClassLoader.leftOut(mixin, th, action);
    }
}
