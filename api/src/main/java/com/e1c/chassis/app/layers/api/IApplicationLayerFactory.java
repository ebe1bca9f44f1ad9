package com.e1c.chassis.app.layers.api;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;

/**
 * Creates application layers and keeps track of them: layer names are unique, and layers collected
 * without being closed are reported.
 */
public interface IApplicationLayerFactory {

    /**
     * @return the empty layer, which has no modules, classes or resources.
     */
    @Nonnull
    IApplicationLayer emptyLayer();

    /**
     * @return the boot layer, which holds the JDK modules.
     */
    @Nonnull
    IApplicationLayer bootLayer();

    /**
     * @return the layer built from the base directory of the runtime layout, or {@code null} if that
     *     directory has neither modules nor unnamed jars.
     */
    @Nullable
    IApplicationLayer baseLayer();

    /**
     * @return the layer built from the chassis directory of the runtime layout, on the base layer
     *     when there is one.
     */
    @Nonnull
    IApplicationLayer chassisLayer();

    /**
     * @return a builder of a new layer.
     */
    @Nonnull
    IApplicationLayerBuilder applicationLayerBuilder();

    /**
     * Same as {@link #customLayerBuilder(String, String)} with the directory's name as the layer's name.
     *
     * @param customDirectoryName the name of the custom layer's directory in the runtime layout.
     * @return a builder of the custom layer.
     */
    @Nonnull
    IApplicationLayerBuilder customLayerBuilder(String customDirectoryName);

    /**
     * Returns a builder of a layer from a custom directory of the runtime layout, with all its
     * modules as root modules.
     *
     * @param name the layer's name.
     * @param customDirectoryName the name of the custom layer's directory in the runtime layout.
     * @return a builder of the custom layer.
     * @throws ApplicationLayerException if the directory does not exist or has neither modules nor
     *     unnamed jars.
     */
    @Nonnull
    IApplicationLayerBuilder customLayerBuilder(String name, String customDirectoryName);

    /**
     * @param layerName the layer's name.
     * @return the live layer of that name, or {@code null}.
     */
    @Nullable
    IApplicationLayer findApplicationLayerByName(String layerName);
}
