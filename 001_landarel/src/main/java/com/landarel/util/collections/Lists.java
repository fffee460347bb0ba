/*
 * Static list helpers; the filter method copies into a new list each element of a list that a
 * Filter accepts.
 */
package com.landarel.util.collections;

import com.landarel.util.query.Filter;

import java.util.ArrayList;
import java.util.List;

public class Lists {

    private Lists() {
        // does nothing
    }

    public static <E> List<E> filter(final List<E> list, final Filter<E> filter) {
        // A null list or null filter returns the given list unchanged rather than an empty copy.
        if (list == null || filter == null) {
            return list;
        }

        // The result is always a new ArrayList in the original order, so the input list is never
        // modified.
        final List<E> filtered = new ArrayList<>();

        for (E e : list) {
            if (filter.accept(e)) {
                filtered.add(e);
            }
        }

        return filtered;
    }

}
