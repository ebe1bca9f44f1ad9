/**
 * API of application layers: {@link com.e1c.chassis.app.layers.api.IApplicationLayerFactory} builds and keeps
 * track of {@link com.e1c.chassis.app.layers.api.IApplicationLayer}s, each a {@link ModuleLayer} with its class
 * loaders.
 */
module com.e1c.chassis.app.layers.api {
    // Transitive, so every module reading this API also reads the annotations its signatures use.
    requires transitive com.e1c.annotations;

    exports com.e1c.chassis.app.layers.api;
}
