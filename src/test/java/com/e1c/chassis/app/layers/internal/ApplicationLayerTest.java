/*
 * Checks what a built layer does afterwards: changing its modules' exports, opens and reads,
 * describing itself through toString, closing its class loaders, and being closed by the factory's
 * leak detector when dropped without close. Jars a and p are made once in createJars.
 */
package com.e1c.chassis.app.layers.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.chassis.app.layers.api.IApplicationLayer;
import com.e1c.chassis.app.layers.api.IApplicationLayerFactory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplicationLayerTest {
    private static final IApplicationLayerFactory factory = ApplicationLayerFactoryProvider.provider();

    @TempDir
    static Path dir;
    static Path a;
    static Path p;

    @BeforeAll
    static void createJars() throws Exception {
        a = Fixtures.moduleA(dir.resolve("a.jar"));
        p = Fixtures.plainP(dir.resolve("p.jar"));
    }

    @Test
    void changesModulesOfItsOwnLayer() {
        Module other = getClass().getModule();
        try (IApplicationLayer layer = factory.applicationLayerBuilder().layerName("changed").addModulePath(a)
            .useAllModulesAsRootModules().build()) {
            // Module a exports only package a, so a.hidden becomes exported and open to the test
            // module only through the calls below.
            Module module = layer.moduleLayer().findModule("a").orElseThrow();
            layer.addExports("a", "a.hidden", other);
            layer.addOpens("a", "a.hidden", other);
            layer.addReads("a", other);
            assertTrue(module.isExported("a.hidden", other));
            assertTrue(module.isOpen("a.hidden", other));
            assertTrue(module.canRead(other));
            assertThrows(IllegalArgumentException.class, () -> layer.addExports("no.such", "a.hidden", other));
        }
    }

    @Test
    void describesLayers() {
        try (IApplicationLayer layer = factory.applicationLayerBuilder().layerName("described").addModulePath(a)
            .addRootModuleName("a").addClassPath(p).build()) {
            // Name line, parent names, modules with their jar URIs, root modules, then plain jars;
            // a layer built with no parent shows boot.
            assertEquals("Layer \"described\"\n"
                + "    Parent layers: \"boot\"\n"
                + "\n"
                + "    JPMS modules:\n"
                + "        \"a\" " + a.toUri() + "\n"
                + "    Root modules: \"a\"\n"
                + "\n"
                + "    Non modularized jars:\n"
                + "        " + p.toUri() + "\n", layer.toString());
        }
        // Boot's parent is empty and its module list holds JDK modules such as java.base; empty
        // prints only its name line.
        assertTrue(factory.bootLayer().toString().startsWith("Layer \"boot\"\n"
            + "    Parent layers: \"empty\"\n"
            + "\n"
            + "    JPMS modules:\n"), factory.bootLayer().toString());
        assertTrue(factory.bootLayer().toString().contains("\n        \"java.base"));
        assertEquals("Layer \"empty\"\n", factory.emptyLayer().toString());
    }

    @Test
    void closesItsLoaders() throws Exception {
        IApplicationLayer layer = factory.applicationLayerBuilder().layerName("closed").addModulePath(a)
            .useAllModulesAsRootModules().addClassPath(p).build();
        // The layer's class loader has the composite loader as parent, and close must reach it and
        // its class path loader.
        CompositeApplicationLayerClassLoader loader = (CompositeApplicationLayerClassLoader) layer.classLoader().getParent();
        layer.close();
        assertTrue(loader.closed());
        assertTrue(loader.getClassPathClassLoader().closed());
    }

    @Test
    void leakDetectorClosesLayerNotClosed() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            // Only the class loader is kept, so the layer built in buildAndDrop is unreachable
            // once it returns.
            ICloseCallAwareAutoCloseableClassLoader loader = buildAndDrop("dropped");
            // Up to 200 rounds of gc with 50 ms pauses, about ten seconds, until the detector has
            // closed the loader.
            for (int i = 0; i < 200 && !loader.closed(); i++) {
                System.gc();
                Thread.sleep(50);
            }
            assertTrue(loader.closed());
            assertEquals("The following application layer was not disposed: \"dropped\".", printed.toString().trim());
        } finally {
            System.setErr(err);
        }
    }

    /**
     * A separate method, so no local variable of the test keeps the layer reachable.
     */
    private static ICloseCallAwareAutoCloseableClassLoader buildAndDrop(String name) {
        return (ICloseCallAwareAutoCloseableClassLoader) factory.applicationLayerBuilder().layerName(name)
            .addClassPath(p).build().classLoader();
    }
}
