/*
 * Exercises the layer builder through the factory from ApplicationLayerFactoryProvider, using jars
 * made once in createJars. Each built layer is checked by loading fixture classes through its
 * class loader and by reading its module layer, and is then closed by try-with-resources. The
 * remaining tests check which settings are refused, and at which call: addParentLayer, layerName,
 * addClassPath or build.
 */
package com.e1c.chassis.app.layers.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.chassis.app.layers.api.IApplicationLayer;
import com.e1c.chassis.app.layers.api.IApplicationLayerBuilder;
import com.e1c.chassis.app.layers.api.IApplicationLayerFactory;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AccessController;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplicationLayerBuilderTest {
    private static final IApplicationLayerFactory factory = ApplicationLayerFactoryProvider.provider();

    @TempDir
    static Path dir;
    static Path modules;
    static Path a;
    static Path unnamed;
    static Path p;

    /**
     * Lays out dir/modules with module jars a.jar and b.jar (b compiled against a) and dir/unnamed
     * with plain jars p.jar and q.jar (q compiled against a); the fields keep both directories and
     * the single jars a and p.
     */
    @BeforeAll
    static void createJars() throws Exception {
        modules = dir.resolve("modules");
        a = Fixtures.moduleA(modules.resolve("a.jar"));
        Fixtures.moduleB(modules.resolve("b.jar"), a);
        unnamed = dir.resolve("unnamed");
        p = Fixtures.plainP(unnamed.resolve("p.jar"));
        Fixtures.plainQ(unnamed.resolve("q.jar"), a);
    }

    /**
     * Sets the name at once, so a reserved name fails inside this call, before any path is added.
     */
    private static IApplicationLayerBuilder builder(String name) {
        return factory.applicationLayerBuilder().layerName(name);
    }

    @Test
    void buildsLayerOnBootLayerFromModulePath() throws Exception {
        // named has no parent and resolves only root a, so b stays out although it is on the same
        // module path; all resolves both, and b.B's module belongs to all's own module layer.
        try (IApplicationLayer named = builder("named").addModulePath(modules).addRootModuleName("a").build();
             IApplicationLayer all = builder("all").addParentLayer(factory.bootLayer()).addModulePath(modules)
                 .useAllModulesAsRootModules().build()) {
            assertEquals("a", Fixtures.get(named.classLoader(), "a.A"));
            assertTrue(named.moduleLayer().findModule("a").isPresent());
            assertFalse(named.moduleLayer().findModule("b").isPresent());
            assertEquals("ba", Fixtures.get(all.classLoader(), "b.B"));
            assertEquals(all.moduleLayer(), all.classLoader().loadClass("b.B").getModule().getLayer());
        }
    }

    @Test
    void buildsLayerFromClassPath() throws Exception {
        // folder takes the whole unnamed directory as class path, and module a as its module path.
        try (IApplicationLayer jar = builder("jar").addClassPath(p).build();
             IApplicationLayer folder = builder("folder").addClassPath(unnamed).addModulePath(a)
                 .useAllModulesAsRootModules().build()) {
            assertEquals("p", Fixtures.get(jar.classLoader(), "p.P"));
            URL resource = jar.classLoader().getResource("p/p.txt");
            // Resources of a class path jar are found through the layer's class loader; p/p.txt
            // holds the text p.
            assertEquals("p", new String(resource.openStream().readAllBytes()));
            // q.Q is on the class path and calls a.A of the same layer's module.
            assertEquals("qa", Fixtures.get(folder.classLoader(), "q.Q"));
        }
    }

    @Test
    void buildsLayerOnEmptyLayerFromClassPath() throws Exception {
        try (IApplicationLayer layer = builder("onEmpty").addParentLayer(factory.emptyLayer()).addClassPath(p).build()) {
            assertEquals("p", Fixtures.get(layer.classLoader(), "p.P"));
            // The application's own class path stays out of a layer on the empty layer.
            assertThrows(ClassNotFoundException.class, () -> layer.classLoader().loadClass(Test.class.getName()));
        }
    }

    @Test
    void buildsLayerOnUserLayers() throws Exception {
        // one resolves b from b.jar against module a of its parent layerA; two combines parents
        // layerA and layerP with q.jar on its own class path.
        try (IApplicationLayer layerA = builder("layerA").addModulePath(a).addRootModuleName("a").build();
             IApplicationLayer layerP = builder("layerP").addClassPath(p).build();
             IApplicationLayer one = builder("one").addParentLayer(layerA).addModulePath(modules.resolve("b.jar"))
                 .addRootModuleName("b").build();
             IApplicationLayer two = builder("two").addParentLayers(layerA, layerP)
                 .addClassPath(unnamed.resolve("q.jar")).build()) {
            assertEquals("ba", Fixtures.get(one.classLoader(), "b.B"));
            // a.A reached through one is the class of layerA's module, not a second copy in one's
            // module layer.
            assertEquals(layerA.moduleLayer(), one.classLoader().loadClass("a.A").getModule().getLayer());
            assertEquals("a", Fixtures.get(two.classLoader(), "a.A"));
            assertEquals("p", Fixtures.get(two.classLoader(), "p.P"));
            assertEquals("qa", Fixtures.get(two.classLoader(), "q.Q"));
            ClassNotFoundException e =
                assertThrows(ClassNotFoundException.class, () -> two.classLoader().loadClass("x.Missing"));
            // The failure message lists the searched class loaders, starting with the layer's own
            // name two.
            assertTrue(e.getMessage().startsWith("Failed to load class \"x.Missing\" by the following classloaders: two"),
                e.getMessage());
        }
    }

    @Test
    void buildsSameLayerWithAccessControlContext() throws Exception {
        // Same settings twice; the second layer is built as a privileged action under the current
        // context.
        try (IApplicationLayer plain = builder("plain").addModulePath(modules).useAllModulesAsRootModules().build();
             IApplicationLayer privileged = builder("privileged").addModulePath(modules).useAllModulesAsRootModules()
                 .accessControlContext(AccessController.getContext()).build()) {
            // The descriptions differ only by the quoted name, so the context changes how the
            // layer is built, not what it holds.
            assertEquals(plain.toString().replace("\"plain\"", "\"privileged\""), privileged.toString());
            assertEquals("ba", Fixtures.get(privileged.classLoader(), "b.B"));
        }
    }

    @Test
    void builderRejectsWrongSettings() throws Exception {
        for (String reserved : List.of("boot", "empty", "base", "chassis")) {
            assertThrows(IllegalArgumentException.class, () -> builder(reserved));
        }
        // layerP is a user layer to mix with the empty layer, which is refused next to boot or a
        // user layer, whichever comes first.
        try (IApplicationLayer layerP = builder("parent").addClassPath(p).build()) {
            assertThrows(IllegalArgumentException.class,
                () -> factory.applicationLayerBuilder().addParentLayers(factory.bootLayer(), factory.emptyLayer()));
            assertThrows(IllegalArgumentException.class,
                () -> factory.applicationLayerBuilder().addParentLayers(factory.emptyLayer(), layerP));
            assertThrows(IllegalArgumentException.class,
                () -> factory.applicationLayerBuilder().addParentLayers(layerP, factory.emptyLayer()));
        }
        // Named root modules and all-modules resolution exclude each other in either order.
        assertThrows(IllegalArgumentException.class,
            () -> builder("roots").useAllModulesAsRootModules().addRootModuleName("a"));
        assertThrows(IllegalArgumentException.class,
            () -> builder("roots").addRootModuleName("a").useAllModulesAsRootModules());
        // A text file and a directory holding only subdirectories and that file are no class path;
        // addClassPath refuses both.
        Path text = Files.writeString(dir.resolve("text.txt"), "text");
        assertThrows(IllegalArgumentException.class, () -> builder("path").addClassPath(text));
        assertThrows(IllegalArgumentException.class, () -> builder("path").addClassPath(dir));
        // A builder with a class path but no name fails at build, and so does a named builder with
        // no path.
        assertThrows(IllegalArgumentException.class, () -> factory.applicationLayerBuilder().addClassPath(p).build());
        assertThrows(IllegalArgumentException.class, () -> builder("noPath").build());
    }

    @Test
    void builderRejectsLayerOfAnotherMaking() {
        // A proxy that implements the interface and answers null to every call, so the factory
        // never created it.
        IApplicationLayer foreign = (IApplicationLayer) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {IApplicationLayer.class}, (proxy, method, args) -> null);
        assertThrows(IllegalArgumentException.class, () -> factory.applicationLayerBuilder().addParentLayer(foreign));
    }

    @Test
    void bootAndEmptyLayersRejectUnknownModule() {
        // The target is this test's own module; no.such names no module of either layer, so each
        // of the four calls throws.
        Module module = getClass().getModule();
        for (IApplicationLayer layer : List.of(factory.bootLayer(), factory.emptyLayer())) {
            assertThrows(IllegalArgumentException.class, () -> layer.addOpens("no.such", "no.such", module));
            assertThrows(IllegalArgumentException.class, () -> layer.addExports("no.such", "no.such", module));
            assertThrows(IllegalArgumentException.class, () -> layer.addReads("no.such", module));
            assertThrows(IllegalArgumentException.class, () -> layer.addUses("no.such", Runnable.class));
        }
    }
}
