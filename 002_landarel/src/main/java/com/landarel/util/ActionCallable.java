package com.landarel.util;

/**
 * Designates a class which, when executed, performs an action on an object
 * of type E and returns an object of type A.
 * @param <E> The type of object upon which the action will be taken.
 * @param <A> The type of object expected to be the result of the action.
 * @see Action
 * @see Callable
 */

public interface ActionCallable<E, A> extends Action<E>, Callable<A> {}
