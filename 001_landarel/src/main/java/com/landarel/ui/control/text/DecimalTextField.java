/*
 * Text field for decimal numbers that checks each typed or pasted edit twice and silently drops
 * edits that fail. The inserted text must be digits and dots only, and the text the edit would
 * produce must be an optional minus, digits and at most one dot.
 */
package com.landarel.ui.control.text;

import javafx.scene.control.TextField;

import java.util.Locale;

public class DecimalTextField extends TextField {

    public DecimalTextField() {}

    public DecimalTextField(float amount) {
        setAmount(amount);
    }

    public float getAmount() {
        String text = getText();
        // Empty text, or text that is only "-", "." or "-.", reads as 0; "12." parses to 12.0.
        return text != null && !text.matches("-?\\.?") ? Float.parseFloat(text) : 0;
    }

    public void setAmount(float amount) {
        // Locale.ROOT keeps the dot as the separator, so 3.14159 becomes "3.14".
        setText (String.format (Locale.ROOT, "%.2f", amount));
    }

    public float getValue() {
        return getAmount();
    }

    public void setValue(float value) {
        setAmount(value);
    }

    @Override public void replaceText(int start, int end, String text) {
        if(!validate(text) || !validateResult(start, end, text)) return;
        super.replaceText(start, end, text);
    }

    @Override public void replaceSelection(String text) {
        if(!validate(text) || !validateResult(getSelection().getStart(), getSelection().getEnd(), text)) return;
        super.replaceSelection(text);
    }

    private boolean validate(String text) {
        return "".equals(text) || text.matches("[0-9.]*");
    }

    private boolean validateResult(int start, int end, String text) {
        String current = getText() == null ? "" : getText();
        // Splices the edit into the current text; for example, typing "." at the end of "1.5"
        // gives "1.5.", which fails.
        return (current.substring(0, start) + text + current.substring(end)).matches("-?[0-9]*\\.?[0-9]*");
    }
}
