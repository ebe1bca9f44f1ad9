/**
 * Stand-in for the maker's component runtime: the runtime layout API and a layout that lies under
 * the folder named by the system property {@code chassis.runtime.root}.
 */
module com.e1c.chassis.app.runtime.api {
    exports com.e1c.chassis.app.runtime.api;

    provides com.e1c.chassis.app.runtime.api.IRuntimeLayout with
            com.e1c.chassis.app.runtime.internal.RuntimeLayout;
}
