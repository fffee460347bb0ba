/*
 * Computes the net amount of a cart row and formats it to two decimals. The amount is the
 * product's price times its quantity, less each rebate in the owner's current transaction whose
 * product equals this row's product.
 */
package com.landarel.ui;

import com.landarel.db.Product;
import com.landarel.db.Rebate;

import java.util.Map;

import javafx.beans.value.ObservableValueBase;
import javafx.scene.control.TableColumn;

class CashRegisterClosure2x11 extends ObservableValueBase<String>{
    final TableColumn.CellDataFeatures  cellData;
    final CashRegister$2 owner;

    CashRegisterClosure2x11(CashRegister$2 owner, final TableColumn.CellDataFeatures cellData) {
        this.owner = owner;
        this.cellData = cellData;
    }

    @Override
    public String getValue() {
        Map.Entry<Product, Integer> e = ((Map.Entry<Product, Integer>)cellData.getValue());
        // line total minus all rebates applied to this product
        float rebate = 0;
        for (Rebate rebate1 : owner.getTransaction().getRebates()) {
            if (rebate1.getProduct().equals(e.getKey())) {
                rebate += rebate1.getAmount();
            }
        }
        // Example: price 4.50, quantity 3 and one matching rebate of 2.00 give 13.50 - 2.00, shown
        // as 11.50.
        return String.format("%.2f", e.getKey().getPrice() * e.getValue() - rebate);
    }
}
