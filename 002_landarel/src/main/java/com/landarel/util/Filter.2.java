package com.landarel.util;

public interface Filter<T> {
    boolean accept(T value);
}
