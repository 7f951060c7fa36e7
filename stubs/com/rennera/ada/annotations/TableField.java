// Small working replacement of the ORM com.rennera.ada (outside code that can't be had),
// written from the app's callers.
package com.rennera.ada.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field stored as a column. The column is name(), or the field name when it is empty.
 * datatype codes seen in the app: 1 boolean, 2 int, 3 long, 4 double, 5 float, 7 string,
 * 14 date, 13 nested entity (or list of entities). The stored form follows the Java type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TableField {
    int datatype();

    String name() default "";

    boolean required() default false;
}
