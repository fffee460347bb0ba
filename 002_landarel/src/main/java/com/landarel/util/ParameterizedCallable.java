/*
 * Single-method interface taking one value of type P and returning a V, which makes it usable as a
 * lambda target.
 */
package com.landarel.util;

/**
 * A functional interface that accepts an input
 * and produces a result within {@link #call(Object)}.
 *
 * @param <P>
 *            The type of the parameter given to {@link #call(Object)}
 * @param <V>
 *            The type of the result of {@link #call(Object)}
 */
@SuppressWarnings("unused")
public interface ParameterizedCallable<P, V> {

    public V call(P p);
}
