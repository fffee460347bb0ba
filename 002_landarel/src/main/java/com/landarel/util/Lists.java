/*
 * Returns a new ArrayList holding, in order, the elements the filter accepts; if the list or
 * filter is null, the input list is returned as is.
 */
package com.landarel.util;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class Lists {
    
    private Lists() {}
    
    public static <E> List<E> filter(List<E> list, Filter<E> filter) {
        if(list == null || filter == null)
            return list;
        List<E> result = new ArrayList<>();
        for(E element : list) {
            if(filter.accept(element))
                result.add(element);
        }
        return result;
    }
}
