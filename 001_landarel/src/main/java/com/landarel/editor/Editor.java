/*
 * Edits an element within a context, and canEdit by default permits every element.
 */
package com.landarel.editor;

import com.landarel.io.AppContext;

public interface Editor<E> {

    default boolean canEdit(E element) { return true; }

    void edit(AppContext context, E element);
}
