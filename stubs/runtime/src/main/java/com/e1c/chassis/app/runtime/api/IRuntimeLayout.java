package com.e1c.chassis.app.runtime.api;

import java.nio.file.Path;

/**
 * Stand-in for the maker's interface: where the layers of the component runtime lie on disk.
 */
public interface IRuntimeLayout {

    /**
     * @return the layout of the base layer.
     */
    ILayerLayout baseLayer();

    /**
     * @return the layout of the chassis layer.
     */
    ILayerLayout chassisLayer();

    /**
     * @param directoryName the name of the custom layer's folder.
     * @return the layout of that custom layer.
     */
    ILayerLayout customLayer(String directoryName);

    /**
     * Where one layer lies on disk.
     */
    interface ILayerLayout {

        /**
         * @return the layer's folder.
         */
        Path path();

        /**
         * @return the folder of the layer's JPMS modules.
         */
        Path modules();

        /**
         * @return the folder of the layer's non modularized jars.
         */
        Path unnamed();
    }
}
