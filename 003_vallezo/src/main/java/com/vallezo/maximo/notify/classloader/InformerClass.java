package com.vallezo.maximo.notify.classloader;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Provides a way of versioning Informer classes. If the version is not changed while changing logic, then the updated
 * class may not get swapped in.
 *
 */
@Target( { ElementType.TYPE } )
@Retention( RetentionPolicy.RUNTIME )
public @interface InformerClass {
    /**
     * Indicates the version of the class. This should be bumped up with every substantive change, similar to a
     * {@code serialVersionUID} field in serializable classes.
     */
    public String version();
}
