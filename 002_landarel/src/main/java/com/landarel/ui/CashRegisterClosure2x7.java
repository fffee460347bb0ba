/*
 * Supplies the gross amount of a cart row, unit price times quantity with no rebates taken off,
 * formatted to two decimals.
 */
package com.landarel.ui;

import com.landarel.db.Product;

import java.util.Map;

import javafx.beans.value.ObservableValueBase;
import javafx.scene.control.TableColumn;

class CashRegisterClosure2x7 extends ObservableValueBase<String>{
    final TableColumn.CellDataFeatures  cellData;
    final CashRegister$2 owner;

    CashRegisterClosure2x7(CashRegister$2 owner, final TableColumn.CellDataFeatures cellData) {
        this.owner = owner;
        this.cellData = cellData;
    }

    @Override
    public String getValue() {
        // Example: price 2.50 and quantity 4 give 10.00.
        return String.format("%.2f", ((Map.Entry<Product, Integer>)cellData.getValue()).getKey().getPrice()
                * ((Map.Entry<Product, Integer>)cellData.getValue()).getValue());
    }
}
