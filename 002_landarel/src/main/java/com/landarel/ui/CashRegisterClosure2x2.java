/*
 * Draws a text cell in the cart table, clearing text, graphic and tooltip for empty rows or null
 * items; otherwise it shows the item and attaches a new tooltip with the same text, styled
 * default-tooltip.
 */
package com.landarel.ui;

import com.landarel.db.Product;

import java.util.Map;

import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;

class CashRegisterClosure2x2 extends TableCell<Map.Entry<Product,Integer>,String> {
    final CashRegister$2 owner;

    CashRegisterClosure2x2(CashRegister$2 owner) {
        this.owner = owner;
    }

    @Override
    public void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
            setGraphic(null);
            setText(null);
            setTooltip(null);
        } else {
            setText(item);
            Tooltip t = new Tooltip(item);
            t.getStyleClass().add("default-tooltip");
            setTooltip(t);
        }
    }
}
