/*
 * Immutable holder of one flag, fixed at construction, that tells whether editing is allowed.
 */
package com.landarel.editor;

public class EditConstraints {
    private final boolean canEdit;

    public EditConstraints(boolean canEdit) {
        this.canEdit = canEdit;
    }

    public boolean canEdit() {
        return canEdit;
    }
}
