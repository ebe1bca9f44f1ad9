package com.e1c.chassis.app.layers.internal;

import java.io.IOException;

/**
 * Interface to enhance the classloader with the ability query the closing status of the classloader.
 */
interface ICloseCallAwareAutoCloseableClassLoader extends AutoCloseable {

    /**
     * Indicates if the classloader has been closed or not.
     * @return {@code true} if the classloader was closed already and {@code false} if it can provide an definitions of
     *     its items.
     */
    boolean closed();

    /**
     * Narrowed from Exception to IOException so callers only have to handle I/O failures.
     */
    @Override
    void close() throws IOException;

} // interface ICloseCallAwareAutoCloseableClassLoader
