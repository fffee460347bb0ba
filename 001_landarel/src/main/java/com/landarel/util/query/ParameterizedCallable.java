/*
 * Produces a value of type V from one parameter of type P.
 */
package com.landarel.util.query;

public interface ParameterizedCallable<P, V>
{
    V call(P param);
}
