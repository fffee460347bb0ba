package com.landarel.ui.control.dialog;

import javafx.scene.control.PasswordField;

/**
 * A dialog whose input is masked, as for a scanned code; OK yields the text entered, anything else no result.
 */
public class PasswordDialog extends FieldDialog<String> {

    public PasswordDialog() {
        this(new PasswordField());
    }

    private PasswordDialog(PasswordField editor) {
        super(editor, editor::getText);
    }
}
