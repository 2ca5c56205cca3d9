// Stand-in for the game's data packs as the server loads them: here each class-path root is one pack.
package net.neoforged.fml.loading;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * The server data ({@code data/<namespace>/<path>}), or the client's assets ({@code assets/...}), of
 * the class path's directories and jars. Each
 * root is a pack; the first root on the class path is the top pack, as the class loader sees it.
 * Files in directories are opened when read; a jar's data files are read when scanned.
 */
public final class ClassPathResources implements ResourceManager {
    /** Per file id ({@code namespace:path} under {@code data/}), every pack's file, lowest pack first. */
    private final Map<Identifier, List<Resource>> files = new TreeMap<>();
    /** The packs' top directory read: {@code data} for the server, {@code assets} for the client. */
    private final String top;

    private ClassPathResources(String top) {
        this.top = top;
    }

    /** Scans the class path's server data now. */
    public static ClassPathResources scan() {
        return scan("data");
    }

    /** Scans the class path's files under the top directory ({@code data} or {@code assets}) now. */
    public static ClassPathResources scan(String top) {
        ClassPathResources resources = new ClassPathResources(top);
        List<Path> roots = new ArrayList<>(roots());
        java.util.Collections.reverse(roots);
        try {
            for (Path root : roots) resources.add(root);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return resources;
    }

    /** Adds a data pack's folder on top of the packs read so far, its files named by the pack's id. */
    public void addPack(net.minecraft.server.packs.repository.Pack pack) {
        try {
            add(pack.root(), pack.getId());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public List<Resource> getResourceStack(Identifier id) {
        return List.copyOf(files.getOrDefault(id, List.of()));
    }

    @Override
    public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
        Map<Identifier, Resource> out = new LinkedHashMap<>();
        String prefix = path.endsWith("/") ? path : path + "/";
        files.forEach((id, stack) -> {
            if (id.getPath().startsWith(prefix) && filter.test(id)) out.put(id, stack.get(stack.size() - 1));
        });
        return out;
    }

    /** Like {@link #listResources}, with every pack's file of each id (lowest first), as tags merge them. */
    public Map<Identifier, List<Resource>> listResourceStacks(String path, Predicate<Identifier> filter) {
        Map<Identifier, List<Resource>> out = new LinkedHashMap<>();
        String prefix = path.endsWith("/") ? path : path + "/";
        files.forEach((id, stack) -> {
            if (id.getPath().startsWith(prefix) && filter.test(id)) out.put(id, List.copyOf(stack));
        });
        return out;
    }

    private void add(Path root) throws IOException {
        add(root, root.getFileName() == null ? root.toString() : root.getFileName().toString());
    }

    private void add(Path root, String pack) throws IOException {
        if (Files.isDirectory(root.resolve(top))) {
            try (Stream<Path> walk = Files.walk(root.resolve(top))) {
                for (Path file : walk.filter(Files::isRegularFile).toList()) {
                    String name = root.relativize(file).toString().replace(File.separatorChar, '/');
                    put(name, new Resource(pack, () -> Files.newInputStream(file)));
                }
            }
        } else if (root.toString().endsWith(".jar") && Files.isRegularFile(root)) {
            try (JarFile jar = new JarFile(root.toFile())) {
                for (JarEntry entry : jar.stream().filter(e -> !e.isDirectory() && e.getName().startsWith(top + "/")).toList()) {
                    byte[] bytes = jar.getInputStream(entry).readAllBytes();
                    put(entry.getName(), new Resource(pack, () -> new ByteArrayInputStream(bytes)));
                }
            }
        }
    }

    /** Files as {@code <top>/<namespace>/<path>}; names that make no identifier are left out. */
    private void put(String name, Resource resource) {
        String[] parts = name.split("/", 3);
        if (parts.length < 3 || !parts[0].equals(top)) return;
        Identifier id = parts[1].isEmpty() || parts[1].contains(":") ? null : Identifier.tryParse(parts[1] + ":" + parts[2]);
        if (id != null) files.computeIfAbsent(id, k -> new ArrayList<>()).add(resource);
    }

    /** The directories and jars of the class path (and of a URL class loader, as under mvn exec:java). */
    static Set<Path> roots() {
        Set<Path> roots = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (!entry.isEmpty()) roots.add(Path.of(entry).toAbsolutePath());
        }
        if (ClassPathResources.class.getClassLoader() instanceof URLClassLoader loader) {
            for (URL url : loader.getURLs()) {
                try {
                    roots.add(Path.of(url.toURI()).toAbsolutePath());
                } catch (URISyntaxException | IllegalArgumentException e) {
                    // not a file on disk
                }
            }
        }
        return roots;
    }
}
