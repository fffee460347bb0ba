package com.landarel.util.query;

public interface Filter<T>
{
    /**
     * This is invoked on each element of the list to decide whether it stays in the list.
     * 
     * @param element the element of the list
     * @return {@code true} to retain the element, {@code false} to discard it
     */
    boolean accept(T element);
}
