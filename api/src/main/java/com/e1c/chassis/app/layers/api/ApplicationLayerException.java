package com.e1c.chassis.app.layers.api;

/**
 * Thrown when an application layer can not be created or disposed.
 */
public class ApplicationLayerException extends RuntimeException {
    /**
     * The class adds no fields, so a fixed serial version keeps its serialized form that of
     * RuntimeException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param message the detail message.
     */
    public ApplicationLayerException(String message) {
        super(message);
    }

    /**
     * @param message the detail message.
     * @param cause the failure that caused this one.
     */
    public ApplicationLayerException(String message, Throwable cause) {
        super(message, cause);
    }
}
