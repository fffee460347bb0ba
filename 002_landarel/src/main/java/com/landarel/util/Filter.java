/*
 * Predicate whose accept result decides which elements FilterableList.filter keeps.
 */
package com.landarel.util;

public interface Filter<T> {
  
  boolean accept(T e);
}
