/*
 * ArrayList with chainable helpers that lock the list itself: actions run over a snapshot, sorting
 * and filtering change the list in place, and first and last return null instead of throwing when
 * empty.
 */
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
    super();
  }
  
  public FilterableList(Collection<? extends E> c) {
    super(c);
  }
  
  public synchronized <A> A each(ActionCallable<E, A> callable) {
    return each(callable, callable);
  }
  
  /**
   * Iterating a copy lets the action add or remove elements without a
   * ConcurrentModificationException; callable runs once after all elements, and a null argument
   * yields null.
   */
  public synchronized <A> A each(Action<E> action, Callable<A> callable) {
    if (action == null || callable == null) {
      return null;
    }
    List<E> copy = new ArrayList<>(this);
    for (E e : copy) {
      action.perform(e);
    }
    return callable.call();
  }
  
  public synchronized FilterableList<E> each(Action<E> action) {
    if (action == null) {
      return this;
    }
    List<E> copy = new ArrayList<>(this);
    for (E e : copy) {
      action.perform(e);
    }
    return this;
  }
  
  /**
   * A null comparator empties the list rather than leaving it unsorted.
   */
  public synchronized FilterableList<E> sortBy(Comparator<? super E> comparator) {
    if (comparator == null) {
      clear();
    } else {
      sort(comparator);
    }
    return this;
  }
  
  /**
   * Rejected elements are removed in place; a null filter removes everything.
   */
  public synchronized FilterableList<E> filter(Filter<E> filter) {
    if (filter == null) {
      clear();
      return this;
    }
    Iterator<E> iterator = iterator();
    while (iterator.hasNext()) {
      if (!filter.accept(iterator.next())) {
        iterator.remove();
      }
    }
    return this;
  }
  
  /**
   * Not synchronized, unlike the other readers.
   */
  public boolean empty() {
    return size() == 0;
  }
  
  public E first() {
    synchronized (this) {
      int size = size();
      return size == 0 ? null : get(0);
    }
  }
  
  public E last() {
    synchronized (this) {
      int size = size();
      return size == 0 ? null : get(size - 1);
    }
  }
}
