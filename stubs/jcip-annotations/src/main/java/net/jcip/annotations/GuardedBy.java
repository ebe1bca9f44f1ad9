package net.jcip.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the maker's annotation: the annotated field is accessed only while holding the
 * lock that {@link #value()} names.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface GuardedBy {
    /**
     * @return the name of the lock guarding the field.
     */
    String value();
}
