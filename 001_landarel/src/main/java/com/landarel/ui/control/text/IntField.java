package com.landarel.ui.control.text;

/**
 * A digits only text field whose value is an int.
 */
public class IntField extends NumberTextField {

    public IntField() {}

    public IntField(int value) {
        super(value);
    }
}
