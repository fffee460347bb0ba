/*
 * Extends ArrayList with chained query operations. An action can be run over each element,
 * optionally followed by a callable whose value is returned. The list can also be sorted, filtered
 * in place, and asked for its first or last element. The operations lock on the list itself, and
 * actions run over a snapshot copy, so they may add or remove elements of this list during the
 * walk.
 */
package com.landarel.util.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class FilterableList<E>
        extends ArrayList<E>
{
    public FilterableList(int initialCapacity)
    {
        super(initialCapacity);
    }

    public FilterableList()
    {
        super();
    }

    public FilterableList(Collection<? extends E> c)
    {
        super(c);
    }

    public synchronized <A> A each(ActionCallable<E, A> callable)
    {
        return each(callable, callable);
    }

    /**
     * Returns null without running anything if either argument is null. Otherwise the callable is
     * called once, after every element has been handed to the action.
     */
    public synchronized <A> A each(Action<E> action, Callable<A> callable)
    {
        if(action == null || callable == null)
        {
            return null;
        }

        List<E> copy = new ArrayList<E>(this);

        for(E element : copy)
        {
            action.perform(element);
        }

        return callable.call();
    }

    public synchronized FilterableList<E> each(Action<E> action)
    {
        if(action == null)
        {
            return this;
        }

        List<E> copy = new ArrayList<E>(this);

        for(E element : copy)
        {
            action.perform(element);
        }

        return this;
    }

    public synchronized FilterableList<E> sortBy(Comparator<? super E> comparator)
    {
        sort(comparator);

        return this;
    }

    /**
     * A null filter accepts nothing, so the list is emptied. Otherwise rejected elements are
     * removed through the iterator during the walk.
     */
    public synchronized FilterableList<E> filter(Filter<E> filter)
    {
        if(filter == null)
        {
            clear();

            return this;
        }

        for(Iterator<E> iterator = iterator(); iterator.hasNext();)
        {
            E e = iterator.next();

            if(!filter.accept(e))
            {
                iterator.remove();
            }
        }

        return this;
    }

    public boolean empty()
    {
        return size() == 0;
    }

    /**
     * Returns null for an empty list, which looks the same as a stored null element.
     */
    public E first()
    {
        synchronized(this)
        {
            int size = size();

            return size == 0 ? null : get(0);
        }
    }

    public E last()
    {
        synchronized(this)
        {
            int size = size();

            return size == 0 ? null : get(size - 1);
        }
    }
}
