package com.landarel.util.query;

public interface Callable<E>
{
    /**
     * This is invoked on this list after all actions have been completed.
     * 
     * @return any value
     */
    E call();
}
