/*
 * Lets one object act per element and then supply the result.
 */
package com.landarel.util.query;

public interface ActionCallable<E, A>
        extends Action<E>, Callable<A>
{

}
