package com.e1c.chassis.app.layers.example;

import com.e1c.chassis.app.layers.api.IApplicationLayer;
import com.e1c.chassis.app.layers.api.IApplicationLayerFactory;

import java.nio.file.Path;
import java.util.ServiceLoader;

/**
 * Builds a layer named "example" on the boot layer, prints its description, loads a class through it
 * and closes it.
 * <p>
 * Arguments: a module path and a class path (a jar or a directory of jars each), and a class name.
 */
public final class Example {
    private Example() {}

    public static void main(String[] args) throws ClassNotFoundException {
        // Takes the first factory found; orElseThrow fails with NoSuchElementException when no
        // implementation is provided.
        IApplicationLayerFactory factory = ServiceLoader.load(IApplicationLayerFactory.class).findFirst().orElseThrow();
        // try-with-resources closes the layer and its class loaders even when loading the class
        // fails.
        try (IApplicationLayer layer = factory.applicationLayerBuilder()
            .layerName("example")
            .addParentLayer(factory.bootLayer())
            .addModulePath(Path.of(args[0]))
            .addClassPath(Path.of(args[1]))
            .useAllModulesAsRootModules()
            .build()) {
            System.out.println(layer);
            // The class may come from a module or from the class path of the layer.
            Class<?> loaded = layer.classLoader().loadClass(args[2]);
            System.out.println(loaded + " in " + loaded.getModule());
        }
    }
}
