/*
 * Throws IllegalArgumentException with the given message whenever the checked condition is false.
 */
package com.e1c.chassis.app.layers.internal;

final class LayersPreconditions
{

    static void checkArgument(final boolean expression, final String message)
    {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }

    private LayersPreconditions()
    {
        // Do nothing
    }
}
