package com.e1c.chassis.app.layers.api;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;

import java.nio.file.Path;
import java.security.AccessControlContext;
import java.util.Collection;

/**
 * Builder of an application layer. Without parent layers the new layer is based on the boot layer.
 */
public interface IApplicationLayerBuilder {

    /**
     * Adds a parent layer: the boot layer, the empty layer, or a layer created by the same factory.
     * The empty layer can not be combined with other parents.
     *
     * @param layer the parent layer.
     * @return this builder.
     */
    @Nonnull
    IApplicationLayerBuilder addParentLayer(@Nonnull IApplicationLayer layer);

    /**
     * Adds parent layers in their order, as {@link #addParentLayer(IApplicationLayer)} does.
     *
     * @param layers the parent layers.
     * @return this builder.
     */
    @Nonnull
    IApplicationLayerBuilder addParentLayers(@Nonnull Collection<IApplicationLayer> layers);

    /**
     * Adds parent layers in their order, as {@link #addParentLayer(IApplicationLayer)} does.
     *
     * @param layer the first parent layer.
     * @param layers further parent layers.
     * @return this builder.
     */
    @Nonnull
    IApplicationLayerBuilder addParentLayers(@Nonnull IApplicationLayer layer, @Nullable IApplicationLayer... layers);

    /**
     * Sets the name of the new layer; {@code boot}, {@code empty}, {@code base} and {@code chassis}
     * are reserved.
     *
     * @param layerName the layer's name.
     * @return this builder.
     */
    @Nonnull
    IApplicationLayerBuilder layerName(@Nonnull String layerName);

    /**
     * Adds a module path: a modular jar or a directory of modules.
     *
     * @param modulePath the module path.
     * @return this builder.
     */
    @Nonnull
    IApplicationLayerBuilder addModulePath(Path modulePath);

    /**
     * Adds a class path: a jar or a directory of jars.
     *
     * @param classPath the class path.
     * @return this builder.
     */
    @Nonnull
    IApplicationLayerBuilder addClassPath(Path classPath);

    /**
     * Adds a root module to resolve.
     *
     * @param rootModuleName the module's name.
     * @return this builder.
     */
    @Nonnull
    IApplicationLayerBuilder addRootModuleName(@Nonnull String rootModuleName);

    /**
     * Adds root modules to resolve.
     *
     * @param rootModuleNames the modules' names.
     * @return this builder.
     */
    @Nonnull
    IApplicationLayerBuilder addRootModuleNames(@Nonnull Collection<String> rootModuleNames);

    /**
     * Adds root modules to resolve.
     *
     * @param rootModuleName the first module's name.
     * @param rootModuleNames further modules' names.
     * @return this builder.
     */
    @Nonnull
    IApplicationLayerBuilder addRootModuleNames(@Nonnull String rootModuleName, @Nullable String... rootModuleNames);

    /**
     * Resolves every module of the module paths as a root module; excludes named root modules.
     *
     * @return this builder.
     */
    @Nonnull
    IApplicationLayerBuilder useAllModulesAsRootModules();

    /**
     * Builds the layer as a privileged action under the given context.
     *
     * @param accessControlContext the context.
     * @return this builder.
     */
    @Nonnull
    IApplicationLayerBuilder accessControlContext(@Nonnull AccessControlContext accessControlContext);

    /**
     * Builds the layer and registers it with the factory.
     *
     * @return the new layer.
     * @throws IllegalArgumentException if the builder's settings do not make a layer, or its name is
     *     taken.
     */
    @Nonnull
    IApplicationLayer build();
}
