package com.landarel.ui.control;

import com.landarel.util.layout.TableItem;

import java.util.Arrays;

import javafx.collections.FXCollections;
import javafx.scene.control.ComboBox;
import javafx.util.StringConverter;

/**
 * A combo box of enum constants, each shown by its table string when it is a {@link TableItem}, else by its name.
 */
public class EnumComboBox<E extends Enum<E>> extends ComboBox<E> {

    public EnumComboBox(E[] values) {
        super(FXCollections.observableArrayList(Arrays.asList(values)));
        setConverter(new StringConverter<E>() {
            @Override public String toString(E value) {
                if (value == null) return "";
                return value instanceof TableItem ? ((TableItem) value).toTableString() : value.name();
            }
            @Override public E fromString(String string) {
                for (E value : getItems())
                    if (toString(value).equals(string))
                        return value;
                return null;
            }
        });
    }

    /**
     * The selected constant is listed first when it is not among the given values.
     */
    @SafeVarargs
    public EnumComboBox(E selected, E... values) {
        this(values);
        if (selected != null && !getItems().contains(selected))
            getItems().add(0, selected);
        setValue(selected);
    }
}
