package com.landarel.util;

/**
 * Designates a class which, when executed, returns an object of type E.
 * @param <E> The type of object that will be returned.
 */
public interface Callable<E> {
  
  /**
   * Performs the operation and returns a resulting object of type E.
   * @return An object that is the result of the operation.
   */
  E call();
}
