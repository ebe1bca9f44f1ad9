/*
 * Checks the order of resources from a layer with two parent layers: the first parent's, then the
 * second's, then those of its own class path.
 */
package com.e1c.chassis.app.layers.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.e1c.chassis.app.layers.api.IApplicationLayer;
import com.e1c.chassis.app.layers.api.IApplicationLayerFactory;

import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompositeApplicationLayerClassLoaderTest {
    private static final IApplicationLayerFactory factory = ApplicationLayerFactoryProvider.provider();

    @Test
    void getResourcesKeepsSearchOrder(@TempDir Path dir) throws Exception {
        // Five jars each hold r.txt with their own path as content; first and second get two jars
        // each through a directory, and layer gets only 5.jar.
        for (String jar : List.of("first/1.jar", "first/2.jar", "second/3.jar", "second/4.jar", "own/5.jar")) {
            Fixtures.jar(dir.resolve(jar), null, "r.txt", jar);
        }
        try (IApplicationLayer first = factory.applicationLayerBuilder().layerName("first")
                 .addClassPath(dir.resolve("first")).build();
             IApplicationLayer second = factory.applicationLayerBuilder().layerName("second")
                 .addClassPath(dir.resolve("second")).build();
             IApplicationLayer layer = factory.applicationLayerBuilder().layerName("layer")
                 .addParentLayers(first, second).addClassPath(dir.resolve("own/5.jar")).build()) {
            // The expected list is built from the parents' own answers, so the order of jars
            // inside a directory need not be known here.
            List<URL> expected = new ArrayList<>(Collections.list(first.classLoader().getResources("r.txt")));
            expected.addAll(Collections.list(second.classLoader().getResources("r.txt")));
            expected.add(new URL("jar:" + dir.resolve("own/5.jar").toFile().toURI() + "!/r.txt"));
            List<URL> resources = Collections.list(layer.classLoader().getResources("r.txt"));
            assertEquals(expected.stream().map(URL::toExternalForm).toList(),
                resources.stream().map(URL::toExternalForm).toList());
            // getResource gives the first match of getResources.
            assertEquals(resources.get(0), layer.classLoader().getResource("r.txt"));
        }
    }
}
