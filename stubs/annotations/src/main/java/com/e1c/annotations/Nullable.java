package com.e1c.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the maker's annotation: the annotated value may be null.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface Nullable {}
