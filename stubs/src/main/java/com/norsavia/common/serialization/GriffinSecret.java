/*
 * Stand-in for the platform's marker (com.norsavia.common.serialization.GriffinSecret): a String
 * field that is stored encrypted in JSON link files.
 */
package com.norsavia.common.serialization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface GriffinSecret {
}
