package com.landarel.util;

import java.util.ArrayList;
import java.util.List;

public class Lists {
    private Lists() {}

    public static <E> List<E> filter(List<E> list, Filter<E> filter) {
        if(null == list || null == filter)
            return list;

        List<E> filtered = new ArrayList<>();
        for(E e : list)
            if(filter.accept(e))
                filtered.add(e);
        return filtered;
    }
}
