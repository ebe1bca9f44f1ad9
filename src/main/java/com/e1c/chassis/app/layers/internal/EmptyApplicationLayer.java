/*
 * Provides a layer with nothing in it: its name is the constant "empty", its module layer is
 * ModuleLayer.empty(), and its loader finds no resources and refuses single-argument loadClass
 * calls. The add methods look the module up in the empty module layer, which holds no modules, so
 * they throw IllegalArgumentException for any name. getInstance returns a new instance on each
 * call, but all instances share one static loader, and close does nothing.
 */
package com.e1c.chassis.app.layers.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.app.layers.api.IApplicationLayer;

import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Objects;

final class EmptyApplicationLayer implements IApplicationLayer {

    static final String EMPTY_APPLICATION_LAYER_NAME = "empty";
    /**
     * Created once, at class initialization, and shared by every instance.
     */
    private final static ClassLoader EMPTY_LAYER_CLASS_LOADER = new EmptyLayerClassLoader(); // ClassLoader is not java.io.Closeable

    static EmptyApplicationLayer getInstance() {
        return new EmptyApplicationLayer();
    }

    private EmptyApplicationLayer() {
        // do nothing
    }

    @Nonnull
    @Override
    public String name() {
        return EMPTY_APPLICATION_LAYER_NAME;
    }

    @Nonnull
    @Override
    public ClassLoader classLoader() {
        return EMPTY_LAYER_CLASS_LOADER;
    }

    @Nonnull
    @Override
    public ModuleLayer moduleLayer() {
        return ModuleLayer.empty();
    }

    @Override
    public void addOpens(String moduleName, String pn, Module other) {
        ModuleLayer.empty().findModule(moduleName)
                .orElseThrow(() -> new IllegalArgumentException("Cannot find module " + moduleName))
                .addOpens(pn, other);
    }

    @Override
    public void addExports(String moduleName, String pn, Module other) {
        ModuleLayer.empty().findModule(moduleName)
                .orElseThrow(() -> new IllegalArgumentException("Cannot find module " + moduleName))
                .addExports(pn, other);
    }

    @Override
    public void addReads(String moduleName, Module other) {
        ModuleLayer.empty().findModule(moduleName)
                .orElseThrow(() -> new IllegalArgumentException("Cannot find module " + moduleName))
                .addReads(other);
    }

    @Override
    public void addUses(String moduleName, Class<?> service) {
        ModuleLayer.empty().findModule(moduleName)
                .orElseThrow(() -> new IllegalArgumentException("Cannot find module " + moduleName))
                .addUses(service);
    }

    @Override
    public void close() {
        // The empty layer holds no resources to release.
    }

    @Override
    public String toString() {
        // The description is built from the layer name alone.
        return LayerInfoCreator.createLayerInfo(EMPTY_APPLICATION_LAYER_NAME);
    }

    private static final class EmptyLayerClassLoader extends ClassLoader {

        EmptyLayerClassLoader() {
            // Its parent is the platform class loader rather than the system one.
            super(getPlatformClassLoader());
        }

        @Override
        public Class<?> loadClass(String name) throws ClassNotFoundException {
            // Only the single-argument loadClass is overridden; lookups through the two-argument
            // form, which loaders of layers on the empty layer use, still reach the platform parent.
            throw new ClassNotFoundException(name);
        }

        @Override
        public URL getResource(String name) {
            // A null name is rejected; any other name finds nothing, and no parent is consulted.
            Objects.requireNonNull(name);
            return null;
        }

        @Override
        public Enumeration<URL> getResources(String name) {
            Objects.requireNonNull(name);
            return Collections.emptyEnumeration();
        }

    } // class EmptyLayerClassLoader

} // class EmptyApplicationLayer
