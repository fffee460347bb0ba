/*
 * Rejects any typed or pasted text that is not all digits and parses the content as an int,
 * treating an empty field as 0; IntField builds on it.
 */
package com.landarel.ui.control.text;

import javafx.scene.control.TextField;

/**
 * A text field that accepts only digits and reads back as an int.
 */
public class NumberTextField extends TextField {

    public NumberTextField() {}

    public NumberTextField(int value) {
        setText(String.valueOf(value));
    }

    public int getValue() {
        String text = getText();
        return text != null && text.length() >= 1 ? Integer.parseInt(text) : 0;
    }

    @Override public void replaceText(int start, int end, String text) {
        if(!validate(text)) return;
        super.replaceText(start, end, text);
    }

    @Override public void replaceSelection(String text) {
        if(!validate(text)) return;
        super.replaceSelection(text);
    }

    private boolean validate(String text) {
        // An empty string matches, so deletions, which replace a range with nothing, are allowed,
        // while a minus sign or decimal point is rejected.
        return text.matches("[0-9]*");
    }
}
