/*
 * Presents the JVM boot module layer as an IApplicationLayer named boot, backed by the platform
 * class loader and ModuleLayer.boot(). The add methods find the named boot-layer module and apply
 * the change through the Module API, throwing IllegalArgumentException if the module is absent.
 * Closing does nothing, and toString reports empty as its parent.
 */
package com.e1c.chassis.app.layers.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.app.layers.api.IApplicationLayer;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Boot layer of the Java.
 * It returns {@link ClassLoader#getPlatformClassLoader()} and {@link ModuleLayer#boot()}.
 * <p>
 * This layer will never be closed and finds only JDK modules.
 */
final class BootApplicationLayer implements IApplicationLayer {
    static final String BOOT_APPLICATION_LAYER_NAME = "boot";

    /**
     * A new object per call; instances hold no state, so any two behave the same.
     */
    static BootApplicationLayer getInstance() {
        return new BootApplicationLayer();
    }

    private BootApplicationLayer() {}

    @Override
    @Nonnull
    public String name() {
        return BOOT_APPLICATION_LAYER_NAME;
    }

    @Override
    @Nonnull
    public ClassLoader classLoader() {
        // The platform loader, not the application loader, so lookups through it do not see the
        // application class path.
        return ClassLoader.getPlatformClassLoader();
    }

    @Override
    @Nonnull
    public ModuleLayer moduleLayer() {
        return ModuleLayer.boot();
    }

    @Override
    public void addOpens(String moduleName, String packageName, Module otherModule) {
        // The Module API's own access checks apply, with this class's module as the caller.
        ModuleLayer.boot()
                   .findModule(moduleName)
                   .orElseThrow(() -> new IllegalArgumentException("Cannot find module " + moduleName))
                   .addOpens(packageName, otherModule);
    }

    @Override
    public void addExports(String moduleName, String packageName, Module otherModule) {
        ModuleLayer.boot()
                   .findModule(moduleName)
                   .orElseThrow(() -> new IllegalArgumentException("Cannot find module " + moduleName))
                   .addExports(packageName, otherModule);
    }

    @Override
    public void addReads(String moduleName, Module otherModule) {
        ModuleLayer.boot()
                   .findModule(moduleName)
                   .orElseThrow(() -> new IllegalArgumentException("Cannot find module " + moduleName))
                   .addReads(otherModule);
    }

    @Override
    public void addUses(String moduleName, Class<?> serviceClass) {
        ModuleLayer.boot()
                   .findModule(moduleName)
                   .orElseThrow(() -> new IllegalArgumentException("Cannot find module " + moduleName))
                   .addUses(serviceClass);
    }

    /**
     * Nothing to release: the boot layer lives as long as the JVM.
     */
    @Override
    public void close() {}

    @Override
    public String toString() {
        // Lists the empty layer as parent and the descriptors of all boot-layer modules.
        return LayerInfoCreator.createLayerInfo(BOOT_APPLICATION_LAYER_NAME, List.of(EmptyApplicationLayer.EMPTY_APPLICATION_LAYER_NAME),
            ModuleLayer.boot()
                       .modules()
                       .stream()
                       .map(Module::getDescriptor)
                       .collect(Collectors.toSet()));
    }
}
