/*
 * Factory interface whose single method builds a new element from the application context.
 */
package com.landarel.editor;

import com.landarel.io.AppContext;

public interface Creator<E> {
    E create(AppContext context);
}
