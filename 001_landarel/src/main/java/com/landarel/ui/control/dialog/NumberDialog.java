package com.landarel.ui.control.dialog;

import com.landarel.ui.control.text.IntField;

/**
 * A dialog that asks for a whole number; OK yields the number typed, anything else no result.
 */
public class NumberDialog extends FieldDialog<Integer> {

    public NumberDialog(int value) {
        this(new IntField(value));
    }

    private NumberDialog(IntField editor) {
        super(editor, editor::getValue);
    }
}
