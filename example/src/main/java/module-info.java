/**
 * One short example of application layers in use.
 */
module com.e1c.chassis.app.layers.example {
    requires com.e1c.chassis.app.layers.api;

    // Without this, ServiceLoader.load of the factory fails in a named module.
    uses com.e1c.chassis.app.layers.api.IApplicationLayerFactory;
}
