package com.landarel.util;

import com.landarel.io.Data;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** Translates collections of rows into other forms. */
public class Translations {

    private Translations() {
        // does nothing
    }

    /**
     * Maps each row of a collection by its id.
     *
     * @param rows the rows
     * @param <T> the type of the rows
     * @return a map from id to row; empty if
     * the collection is null
     */
    public static <T extends Data> Map<Integer, T> asMap(final Collection<T> rows) {
        final Map<Integer, T> map = new HashMap<>();

        if (rows == null) {
            return map;
        }

        for (final T row : rows) {
            if (row != null) {
                map.put(row.getId(), row);
            }
        }

        return map;
    }

}
