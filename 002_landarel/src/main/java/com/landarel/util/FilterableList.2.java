package com.landarel.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class FilterableList<E> extends ArrayList<E> {
    public FilterableList(int initialCapacity) {
        super(initialCapacity);
    }

    public FilterableList() {

    }

    public FilterableList(Collection<? extends E> c) {
        super(c);
    }

    public synchronized <A> A each(ActionCallable<E, A> callable) {
        return this.each(callable, callable);
    }

    public synchronized <A> A each(Action<E> action, Callable<A> callable) {
        if(null == action || null == callable)
            return null;

        List<E> copy = new ArrayList<>(this);
        for(E e : copy)
            action.perform(e);
        return callable.call();
    }

    public synchronized FilterableList<E> each(Action<E> action) {
        if(null == action)
            return this;

        List<E> copy = new ArrayList<>(this);
        for(E e : copy)
            action.perform(e);
        return this;
    }

    public synchronized FilterableList<E> sortBy(Comparator<? super E> comparator) {
        if(null == comparator)
            this.clear();
        else
            this.sort(comparator);
        return this;
    }

    public synchronized FilterableList<E> filter(Filter<E> filter) {
        if(null == filter) {
            this.clear();
            return this;
        }

        Iterator<E> iterator = this.iterator();
        while(iterator.hasNext())
            if(!filter.accept(iterator.next()))
                iterator.remove();
        return this;
    }

    public boolean empty() {
        return 0 == this.size();
    }

    public E first() {
        synchronized(this) {
            int size = this.size();
            return 0 == size ? null : this.get(0);
        }
    }

    public E last() {
        synchronized(this) {
            int size = this.size();
            return 0 == size ? null : this.get(size - 1);
        }
    }
}
