/*
 * Stand-in for the platform's marker (com.norsavia.common.serialization.RebuiltOnLoad): a field
 * that is rebuilt after loading and so is left out of JSON link files.
 */
package com.norsavia.common.serialization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RebuiltOnLoad {
}
