/**
 * Stand-in for the maker's concurrency annotations module: only the annotations that this project uses.
 */
module com.e1c.jcip.annotations {
    exports net.jcip.annotations;
}
