/*
 * Lists table items in a combo box, shown and parsed by their table string; the second constructor
 * also preselects a value.
 */
package com.landarel.ui.control;

import com.landarel.util.layout.TableItem;

import java.util.Collection;

import javafx.collections.FXCollections;
import javafx.scene.control.ComboBox;
import javafx.util.StringConverter;

/**
 * A combo box of {@link TableItem}s, each shown by its table string.
 */
public class TableItemComboBox<T extends TableItem> extends ComboBox<T> {

    public TableItemComboBox(Collection<? extends T> items) {
        // The items are copied into a new observable list, so later changes to the given
        // collection don't reach the box.
        super(FXCollections.observableArrayList(items));
        setConverter(new StringConverter<T>() {
            @Override public String toString(T item) {
                return item == null ? "" : item.toTableString();
            }
            @Override public T fromString(String string) {
                // The first item whose table string equals the text wins, and text that matches no
                // item yields null.
                for (T item : getItems())
                    if (item != null && item.toTableString().equals(string))
                        return item;
                return null;
            }
        });
    }

    public TableItemComboBox(T selected, Collection<? extends T> items) {
        this(items);
        // The selected item need not be among the items; setValue does not add it, so it is shown
        // but not offered in the drop-down.
        setValue(selected);
    }
}
