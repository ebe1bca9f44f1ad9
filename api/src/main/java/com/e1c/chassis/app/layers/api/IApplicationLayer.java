package com.e1c.chassis.app.layers.api;

import com.e1c.annotations.Nonnull;

/**
 * Application layer: a named {@link ModuleLayer} with the class loader that loads its modules and
 * its class path. A layer must be closed when it is no longer used.
 */
public interface IApplicationLayer extends AutoCloseable {

    /**
     * @return the layer's name, unique among the layers of a factory.
     */
    @Nonnull
    String name();

    /**
     * @return the class loader of the layer's modules, or of its class path when it has no modules.
     */
    @Nonnull
    ClassLoader classLoader();

    /**
     * @return the module layer.
     */
    @Nonnull
    ModuleLayer moduleLayer();

    /**
     * Opens a package of a module of this layer to another module.
     *
     * @param moduleName the name of a module of this layer.
     * @param packageName the package to open.
     * @param otherModule the module to open it to.
     * @throws IllegalArgumentException if the layer has no module of that name.
     */
    void addOpens(String moduleName, String packageName, Module otherModule);

    /**
     * Exports a package of a module of this layer to another module.
     *
     * @param moduleName the name of a module of this layer.
     * @param packageName the package to export.
     * @param otherModule the module to export it to.
     * @throws IllegalArgumentException if the layer has no module of that name.
     */
    void addExports(String moduleName, String packageName, Module otherModule);

    /**
     * Makes a module of this layer read another module.
     *
     * @param moduleName the name of a module of this layer.
     * @param otherModule the module to read.
     * @throws IllegalArgumentException if the layer has no module of that name.
     */
    void addReads(String moduleName, Module otherModule);

    /**
     * Makes a module of this layer use a service.
     *
     * @param moduleName the name of a module of this layer.
     * @param serviceClass the service interface or class.
     * @throws IllegalArgumentException if the layer has no module of that name.
     */
    void addUses(String moduleName, Class<?> serviceClass);

    /**
     * Closes the layer's class loaders.
     *
     * @throws ApplicationLayerException if they fail to close.
     */
    @Override
    void close();
}
