/**
 * Provides implementation for {@link com.e1c.chassis.app.layers.api.IApplicationLayerFactory}.
 * {@link com.e1c.chassis.app.layers.api.IApplicationLayerFactory} is a wrapper for {@link ModuleLayer}
 * that allows to manage {@link ModuleLayer} easier.
 */
module com.e1c.chassis.app.layers {
    requires com.e1c.chassis.app.layers.api;
    requires com.e1c.chassis.app.runtime.api;
    requires transitive com.e1c.annotations;
    requires transitive com.e1c.jcip.annotations;
    requires com.e1c.g5i18n;

    // The internal package is opened reflectively to the i18n module, which reads the message
    // interfaces such as IMessagesList at runtime.
    opens com.e1c.chassis.app.layers.internal to com.e1c.g5i18n;
    // Declares service use so that IRuntimeLayout implementations can be looked up with
    // ServiceLoader from this module.
    uses com.e1c.chassis.app.runtime.api.IRuntimeLayout;
    provides com.e1c.chassis.app.layers.api.IApplicationLayerFactory with
            com.e1c.chassis.app.layers.internal.ApplicationLayerFactoryProvider;
}
