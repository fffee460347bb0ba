/*
 * Callback taking one value, used by FilterableList.each for every element.
 */
package com.landarel.util;

public interface Action<E> {

  /**
   * Performs an action on an object of type E.
   * @param e The object type upon which the action will be taken.
   */
  void perform(E e);
}
