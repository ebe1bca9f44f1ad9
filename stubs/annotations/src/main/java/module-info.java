/**
 * Stand-in for the maker's nullness annotations module: only the annotations that this project uses.
 */
module com.e1c.annotations {
    exports com.e1c.annotations;
}
