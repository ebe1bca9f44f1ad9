package com.e1c.chassis.app.layers.internal;

import com.e1c.chassis.app.layers.api.IApplicationLayerFactory;

/**
 * Factory for {@code IApplicationLayerFactory} creation.
 */
public final class ApplicationLayerFactoryProvider {
    private ApplicationLayerFactoryProvider() {}

    /**
     * Returns {@link IApplicationLayerFactory} which register every layer using it and detects memory leaks.
     * To do memory leaks detection some additional java thread is started.
     *
     * @return applciation layer factory.
     */
    public static IApplicationLayerFactory provider() {
        return ApplicationLayerFactory.getInstance();
    }
}
