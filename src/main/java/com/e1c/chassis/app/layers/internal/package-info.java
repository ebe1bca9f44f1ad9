/**
 * Parameters in this package must not be null unless marked nullable.
 */
@ParametersAreNonnullByDefault
package com.e1c.chassis.app.layers.internal;

import com.e1c.annotations.ParametersAreNonnullByDefault;
