package com.landarel.ui.control.dialog;

import com.landarel.ui.control.text.DecimalTextField;

/**
 * A dialog that asks for a decimal amount; OK yields the amount typed, anything else no result.
 */
public class DecimalDialog extends FieldDialog<Float> {
    private final DecimalTextField editor;

    public DecimalDialog(float value) {
        this(new DecimalTextField(value));
    }

    private DecimalDialog(DecimalTextField editor) {
        super(editor, editor::getValue);
        this.editor = editor;
    }

    public DecimalTextField getEditor() {
        return editor;
    }
}
