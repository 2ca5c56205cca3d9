// Stand-in for FML's scan of the mods' classes for annotations; the real scan data ships with FML.
package net.neoforged.fml.loading;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Finds the classes on the class path that carry an annotation, as other mods' loaders find the
 * plug-ins a mod declares (JEI's {@code @JeiPlugin}, Jade's {@code @WailaPlugin}).
 */
public final class AnnotationScan {
    private AnnotationScan() {
    }

    /** The classes in the class path's directories whose class file names the annotation, loaded without initialising. */
    public static List<Class<?>> classesWith(Class<? extends Annotation> annotation) {
        String mark = "L" + annotation.getName().replace('.', '/') + ";";
        List<Class<?>> found = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            Path root = Path.of(entry.isEmpty() ? "." : entry).toAbsolutePath();
            if (!Files.isDirectory(root)) continue;
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                    if (!new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains(mark)) continue;
                    String name = root.relativize(file).toString();
                    name = name.substring(0, name.length() - ".class".length()).replace(File.separatorChar, '.');
                    try {
                        Class<?> type = Class.forName(name, false, AnnotationScan.class.getClassLoader());
                        if (type.isAnnotationPresent(annotation)) found.add(type);
                    } catch (ClassNotFoundException | LinkageError e) {
                        System.out.println("cannot load " + name + ": " + e);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return found;
    }
}
