package com.e1c.chassis.app.runtime.internal;

import com.e1c.chassis.app.runtime.api.IRuntimeLayout;

import java.nio.file.Path;

/**
 * Stand-in for the runtime that owns the layout: its root is the system property
 * {@code chassis.runtime.root}, or the working directory when that is unset.
 */
public final class RuntimeLayout implements IRuntimeLayout {

    @Override
    public ILayerLayout baseLayer() {
        return customLayer("base");
    }

    @Override
    public ILayerLayout chassisLayer() {
        return customLayer("chassis");
    }

    @Override
    public ILayerLayout customLayer(String directoryName) {
        return new LayerLayout(Path.of(System.getProperty("chassis.runtime.root", ""), directoryName));
    }

    private record LayerLayout(Path path) implements ILayerLayout {

        @Override
        public Path modules() {
            return path.resolve("modules");
        }

        @Override
        public Path unnamed() {
            return path.resolve("unnamed");
        }
    }
}
