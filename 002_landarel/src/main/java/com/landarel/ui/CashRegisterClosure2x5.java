/*
 * Supplies the quantity of a cart row as text: the row value is a Map.Entry whose value is the
 * count, so a quantity of 3 shows as 3.
 */
package com.landarel.ui;

import java.util.Map;

import javafx.beans.value.ObservableValueBase;
import javafx.scene.control.TableColumn;

class CashRegisterClosure2x5 extends ObservableValueBase<String>{
    final TableColumn.CellDataFeatures  cellData;
    final CashRegister$2 owner;

    CashRegisterClosure2x5(CashRegister$2 owner, final TableColumn.CellDataFeatures cellData) {
        this.owner = owner;
        this.cellData = cellData;
    }

    @Override
    public String getValue() {
        return String.valueOf(((Map.Entry)cellData.getValue()).getValue());
    }
}
