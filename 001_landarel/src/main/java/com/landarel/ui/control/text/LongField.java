/*
 * A text field that rejects any inserted text other than digits and reads back as a long, with an
 * empty field reading as 0.
 */
package com.landarel.ui.control.text;

import javafx.scene.control.TextField;

/**
 * A digits only text field whose value is a long.
 */
public class LongField extends TextField {

    public LongField(long value) {
        setText(String.valueOf(value));
    }

    public long getValue() {
        String text = getText();
        return text != null && text.length() >= 1 ? Long.parseLong(text) : 0;
    }

    @Override public void replaceText(int start, int end, String text) {
        // Typed and pasted text are both filtered here; deletions pass because their replacement
        // is empty and an empty string matches.
        if(!validate(text)) return;
        super.replaceText(start, end, text);
    }

    @Override public void replaceSelection(String text) {
        if(!validate(text)) return;
        super.replaceSelection(text);
    }

    private boolean validate(String text) {
        return text.matches("[0-9]*");
    }
}
