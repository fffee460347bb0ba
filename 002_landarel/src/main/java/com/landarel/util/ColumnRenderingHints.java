package com.landarel.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation applied to the getter methods of database objects which need
 * to be displayed in a table.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.ANNOTATION_TYPE, ElementType.METHOD})
public @interface ColumnRenderingHints {

  /**
   * The text string that the field should display as its title when it is
   * rendered in a table.
   * @return The text that should display in the field's header.
   */
  String title() default "null";

  /**
   * The zero-based index for sorting columns displayed in tables.
   * @return The reserved index for the column. -1 designates unordered.
   */
  int columnIndex() default -1;

  /**
   * The boolean identifier indicating whether or not the field should be
   * displayed in tables.
   * @return A boolean value representing whether or not the column should
   * be displayed in tables.
   */
  boolean renderInTable() default true;

  /**
   * The boolean identifier indicating whether or not the field is editable
   * by the user.
   * @return A boolean value indicating whether or not the field is editable
   * by the user.
   */
  boolean editable() default true;
}
