package com.e1c.chassis.app.layers.internal;

import com.e1c.annotations.Nullable;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.spi.ToolProvider;

/**
 * Test helper: makes the jars that the tests load, with the running JDK's javac and jar. Module
 * "a" exports package "a" and holds the unexported package "a.hidden"; module "b" requires "a";
 * "p" is a plain jar with the resource "p/p.txt"; "q" is a plain jar whose class calls module "a".
 * Each class has a static get() that returns its letters.
 */
final class Fixtures {
    private Fixtures() {}

    static Path moduleA(Path jar) throws IOException {
        return jar(jar, null, "module-info.java", "module a { exports a; }",
            "a/A.java", "package a; public class A { public static String get() { return \"a\"; } }",
            "a/hidden/H.java", "package a.hidden; public class H {}");
    }

    static Path moduleB(Path jar, Path moduleA) throws IOException {
        return jar(jar, moduleA, "module-info.java", "module b { requires a; exports b; }",
            "b/B.java", "package b; public class B { public static String get() { return \"b\" + a.A.get(); } }");
    }

    static Path plainP(Path jar) throws IOException {
        return jar(jar, null, "p/P.java", "package p; public class P { public static String get() { return \"p\"; } }",
            "p/p.txt", "p");
    }

    static Path plainQ(Path jar, Path moduleA) throws IOException {
        return jar(jar, moduleA,
            "q/Q.java", "package q; public class Q { public static String get() { return \"q\" + a.A.get(); } }");
    }

    /**
     * Loads the class through the loader and returns what its get() returns.
     */
    static Object get(ClassLoader loader, String className) throws ReflectiveOperationException {
        return loader.loadClass(className).getMethod("get").invoke(null);
    }

    /**
     * Compiles the named .java files against the dependency and packs the classes and the other
     * named files into the jar.
     */
    static Path jar(Path jar, @Nullable Path dependency, String... namesAndContents) throws IOException {
        Path sources = Files.createTempDirectory("sources");
        Path classes = Files.createTempDirectory("classes");
        // "-d" comes first so it is counted among the options below.
        List<String> javac = new ArrayList<>(List.of("-d", classes.toString()));
        if (dependency != null) {
            // Put on both paths: module sources need it as a module, plain sources such as q as a
            // class path entry.
            javac.addAll(List.of("-p", dependency.toString(), "-cp", dependency.toString()));
        }
        // Anything added past this index is a source file.
        int options = javac.size();
        // Arguments come in pairs of file name and content; an odd count fails on the last name.
        for (int i = 0; i < namesAndContents.length; i += 2) {
            boolean source = namesAndContents[i].endsWith(".java");
            // Files other than sources go straight into the classes directory and are packed as
            // resources.
            Path file = (source ? sources : classes).resolve(namesAndContents[i]);
            Files.createDirectories(file.getParent());
            Files.writeString(file, namesAndContents[i + 1]);
            if (source) {
                javac.add(file.toString());
            }
        }
        // javac runs only when some .java file was given; otherwise only resources are packed.
        if (javac.size() > options) {
            run("javac", javac);
        }
        Files.createDirectories(jar.getParent());
        // "-C classes ." packs the whole classes directory with paths relative to it.
        run("jar", List.of("--create", "--file", jar.toString(), "-C", classes.toString(), "."));
        return jar;
    }

    private static void run(String tool, List<String> args) {
        // A non-zero exit code fails the fixture; tool output goes to the test's standard streams.
        if (ToolProvider.findFirst(tool).orElseThrow().run(System.out, System.err, args.toArray(new String[0])) != 0) {
            throw new IllegalStateException(tool + " failed: " + args);
        }
    }
}
