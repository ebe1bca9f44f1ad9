/*
 * Builds the layers of the runtime layout that createLayout writes under a temporary root, named
 * by the chassis.runtime.root property set before this class's tests. The base directory holds
 * modules, so a base layer exists and chassis sits on it. Custom layers come from a named
 * directory and fail with ApplicationLayerException when it is absent or has neither modules nor
 * unnamed.
 */
package com.e1c.chassis.app.layers.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.chassis.app.layers.api.ApplicationLayerException;
import com.e1c.chassis.app.layers.api.IApplicationLayer;
import com.e1c.chassis.app.layers.api.IApplicationLayerFactory;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The base, chassis and custom layers of a runtime layout with base/modules/a.jar,
 * chassis/modules/b.jar (b requires a) and custom/modules/a.jar with custom/unnamed/p.jar.
 */
class RuntimeLayersTest {
    private static final IApplicationLayerFactory factory = ApplicationLayerFactoryProvider.provider();

    @TempDir
    static Path root;

    @BeforeAll
    static void createLayout() throws Exception {
        Path a = Fixtures.moduleA(root.resolve("base/modules/a.jar"));
        Fixtures.moduleB(root.resolve("chassis/modules/b.jar"), a);
        Fixtures.moduleA(root.resolve("custom/modules/a.jar"));
        Fixtures.plainP(root.resolve("custom/unnamed/p.jar"));
        // neither holds only a directory named other, so it exists but has neither modules nor
        // unnamed.
        Files.createDirectories(root.resolve("neither/other"));
        System.setProperty("chassis.runtime.root", root.toString());
    }

    @Test
    void buildsChassisLayerOnBaseLayer() throws Exception {
        IApplicationLayer chassis = factory.chassisLayer();
        assertTrue(chassis.toString().contains("    Parent layers: \"base\"\n"), chassis.toString());
        // b.B gives ba because module b resolves a from the base layer, as the last assertion
        // shows.
        assertEquals("ba", Fixtures.get(chassis.classLoader(), "b.B"));
        IApplicationLayer base = factory.baseLayer();
        assertSame(base, factory.findApplicationLayerByName("base"));
        // Repeated calls return the same chassis layer instance.
        assertSame(chassis, factory.chassisLayer());
        assertEquals(base.moduleLayer(), chassis.classLoader().loadClass("a.A").getModule().getLayer());
    }

    @Test
    void buildsCustomLayers() throws Exception {
        // Two layers from one custom directory coexist under different names, the directory name
        // by default and named when given; each sees module a and plain p.
        try (IApplicationLayer custom = factory.customLayerBuilder("custom").build();
             IApplicationLayer named = factory.customLayerBuilder("named", "custom").build()) {
            for (IApplicationLayer layer : new IApplicationLayer[] {custom, named}) {
                assertEquals("a", Fixtures.get(layer.classLoader(), "a.A"));
                assertEquals("p", Fixtures.get(layer.classLoader(), "p.P"));
            }
            assertEquals("named", named.name());
        }
        ApplicationLayerException missing =
            assertThrows(ApplicationLayerException.class, () -> factory.customLayerBuilder("missing"));
        // A bad directory throws from customLayerBuilder itself, before build, with the resolved
        // path in the message.
        assertEquals("Cannot create custom layer missing. Custom layer directory \"" + root.resolve("missing")
            + "\" does not exist.", missing.getMessage());
        ApplicationLayerException neither =
            assertThrows(ApplicationLayerException.class, () -> factory.customLayerBuilder("neither"));
        assertEquals("Cannot create custom layer neither. Neither \"modules\" directory, nor \"unnamed\" exist under "
            + "custom layer directory \"" + root.resolve("neither") + "\".", neither.getMessage());
    }
}
