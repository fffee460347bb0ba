/*
 * Phone field whose formatter value holds the bare digits while the text shows them grouped as a
 * phone number. Committing on every text change keeps the value current while the user types, and
 * a listener trims the value to ten characters.
 */
package com.landarel.ui.control.text;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.TextFormatter;
import javafx.util.StringConverter;

/**
 * A simple phone number text field, digits only
 */
public class PhoneNumberTextField extends NumberTextField {

    public PhoneNumberTextField() {
        // Examples: "12" stays "12", "12345" becomes "(123) 45", and "1234567890" becomes "(123)
        // 456-7890".
        final TextFormatter<String> formatter = new TextFormatter<>(new StringConverter<>() {
            @Override public String toString(String object) {
                return format(object);
            }
            @Override public String fromString(String string) {
                // Removes only parentheses, hyphens and spaces; every other character passes
                // through to the value.
                return (string == null) ? "" : string.replaceAll("\\(", "").replaceAll("\\)", "").replaceAll("-", "").replaceAll(" ","");
            }
        });
        formatter.valueProperty().addListener((observable, oldValue, newValue) -> {
            // Setting the trimmed value fires this listener once more with ten characters, which
            // changes nothing further.
            if (newValue.length() > 10)
                formatter.setValue(newValue.substring(0,10));
        });
        setTextFormatter(formatter);
        // Committing on each keystroke runs fromString and then toString, so the text is
        // reformatted as it is typed.
        textProperty().addListener((ChangeListener<String>) (observable, oldValue, newValue) -> commitValue());
    }

    public String getPhoneNumber() {
        return (String) getTextFormatter().getValue();
    }

    public static String format(String object) {
        if (object == null)
            return "";
        final int length = object.length();
        if (length < 4)
            return object;
        if (length < 7)
            return String.format("(%s) %s",
                object.substring(0,3),
                object.substring(3, Math.min(object.length(), 6))
            );
        return String.format("(%s) %s-%s",
            object.substring(0,3),
            object.substring(3, 6),
            object.substring(6, length)
        );
    }

}
