/*
 * Lists classes in a combo box and converts each class to and from its simple name, so the box
 * shows the name and, when editable, turns typed text back into a class.
 */
package com.landarel.ui.control;

import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.util.StringConverter;

/**
 * A combo box of classes, each shown by its simple name.
 */
public class ClassComboBox<T extends Class<?>> extends ComboBox<T> {

    public ClassComboBox(ObservableList<T> items) {
        super(items);
        setConverter(new StringConverter<T>() {
            @Override public String toString(T type) {
                return type == null ? "" : type.getSimpleName();
            }
            @Override public T fromString(String string) {
                // Returns the first listed class with that exact simple name, so two listed
                // classes from different packages with the same simple name both select the
                // earlier one; text that matches nothing yields null.
                for (T type : getItems())
                    if (type != null && type.getSimpleName().equals(string))
                        return type;
                return null;
            }
        });
    }
}
