package com.landarel.util.query;

public interface Action<E>
{
    /**
     * This is invoked on each element of the list, in consecutive order.
     * 
     * @param element the element of the list
     */
    void perform(E element);
}
