package com.landarel.util.layout;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Parameter set annotation for controlling utility rendering behavior
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.ANNOTATION_TYPE, ElementType.METHOD})
public @interface ColumnRenderingHints
{
    /**
     * Optional column title, takes precedence over the automatically generated one
     *
     * @return the column title, "null" when none is given
     */
    String title() default "null";

    /**
     * Column index property
     *
     * @return the column index (0 based), -1 when none is given
     */
    int columnIndex() default -1;

    /**
     * Whether or not this field should be displayed in the table
     *
     * @return true if the field should be displayed, false otherwise
     */
    boolean renderInTable() default true;

    /**
     * Whether or not this field is editable
     *
     * @return the field edit-ability, true is edit-able and false otherwise
     */
    boolean editable() default true;
}
