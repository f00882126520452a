/*
 * Marks method parameters with a name that can be read through reflection at run time.
 */
package com.melretor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value={ElementType.PARAMETER})
public @interface IDAnnotation
{
    public String name();
}
