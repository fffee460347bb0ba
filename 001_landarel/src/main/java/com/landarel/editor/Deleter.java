/*
 * Deletes an element within a context, and canDelete by default allows every element.
 */
package com.landarel.editor;

import com.landarel.io.AppContext;

public interface Deleter<E> {
    default boolean canDelete(E element) {
        return true;
    }

    void delete(AppContext context, E element);
}
