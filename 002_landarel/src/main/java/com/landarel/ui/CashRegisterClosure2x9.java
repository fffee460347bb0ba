/*
 * Supplies the rebate column for a cart row by adding up the amounts of each rebate in the owner's
 * current transaction whose product equals the row's product.
 */
package com.landarel.ui;

import com.landarel.db.Rebate;

import java.util.Map;

import javafx.beans.value.ObservableValueBase;
import javafx.scene.control.TableColumn;

class CashRegisterClosure2x9 extends ObservableValueBase<String>{
    final TableColumn.CellDataFeatures  cellData;
    final CashRegister$2 owner;

    CashRegisterClosure2x9(CashRegister$2 owner, final TableColumn.CellDataFeatures cellData) {
        this.owner = owner;
        this.cellData = cellData;
    }

    @Override
    public String getValue() {
        // sum of rebates for this product, shown as a negative amount
        float rebate = 0;
        for (Rebate rebate1 : owner.getTransaction().getRebates()) {
            if (rebate1.getProduct().equals(((Map.Entry) cellData.getValue()).getKey())) {
                rebate += rebate1.getAmount();
            }
        }
        // Rebates of 1.50 and 0.50 add up to 2.00, which is negated and shown as -2.00.
        return String.format("%.2f", -rebate);
    } 
}
