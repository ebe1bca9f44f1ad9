/*
 * Checks the factory's registry of layer names and the chassis layer of a runtime layout that has
 * no base directory.
 */
package com.e1c.chassis.app.layers.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.chassis.app.layers.api.IApplicationLayer;
import com.e1c.chassis.app.layers.api.IApplicationLayerFactory;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplicationLayerFactoryTest {
    private static final IApplicationLayerFactory factory = ApplicationLayerFactoryProvider.provider();

    @Test
    void findsLayersByNameAndKeepsNamesUnique(@TempDir Path dir) throws Exception {
        Path p = Fixtures.plainP(dir.resolve("p.jar"));
        // A second build under a taken name throws at build and leaves the registered layer in
        // place; boot and empty are found by name without building.
        try (IApplicationLayer layer = factory.applicationLayerBuilder().layerName("found").addClassPath(p).build()) {
            assertSame(layer, factory.findApplicationLayerByName("found"));
            assertEquals("boot", factory.findApplicationLayerByName("boot").name());
            assertEquals("empty", factory.findApplicationLayerByName("empty").name());
            assertNull(factory.findApplicationLayerByName("absent"));
            assertThrows(IllegalArgumentException.class,
                () -> factory.applicationLayerBuilder().layerName("found").addClassPath(p).build());
            assertSame(layer, factory.findApplicationLayerByName("found"));
        }
    }

    @Test
    void buildsChassisLayerOnBootLayerWithoutBase(@TempDir Path root) throws Exception {
        // The root holds only chassis/unnamed/p.jar and chassis.runtime.root points the factory at
        // it, so there is no base layer and chassis gets boot as parent.
        Fixtures.plainP(root.resolve("chassis/unnamed/p.jar"));
        System.setProperty("chassis.runtime.root", root.toString());
        assertNull(factory.baseLayer());
        IApplicationLayer chassis = factory.chassisLayer();
        assertTrue(chassis.toString().contains("    Parent layers: \"boot\"\n"), chassis.toString());
        assertEquals("p", Fixtures.get(chassis.classLoader(), "p.P"));
    }
}
