/*
 * Produces the display name for a cart row, a Map.Entry from Product to quantity, and picks the
 * text by the product's type. Passes and session tickets are described through their course, and
 * any other type uses the product's own name.
 */
package com.landarel.ui;

import com.landarel.db.Course;
import com.landarel.db.Product;
import com.landarel.db.TutoringSession;

import java.util.Map;

import javafx.beans.value.ObservableValueBase;
import javafx.scene.control.TableColumn;

class CashRegisterClosure2x1 extends ObservableValueBase<String>{
    final TableColumn.CellDataFeatures  cellData;
    final CashRegister$2 owner;

    CashRegisterClosure2x1(CashRegister$2 owner, final TableColumn.CellDataFeatures cellData) {
        this.owner = owner;
        this.cellData = cellData;
    }

    @Override
    public String getValue() {
        Product p = ((Map.Entry<Product, Integer>)cellData.getValue()).getKey();
        switch (p.getType()) {
            case SEASON_PASS:
                return p.getPass().getCourse().getName()
                + " ("
                + p.getPass().getCourse().getName()
                + ")";
            case SESSION_TICKET:
                // A session ticket reads as the course name, a space, then the session heading.
                TutoringSession sesh = p.getSession();
                Course c = sesh.getCourse();
                return c.getName() + " " +sesh.getHeading();
        }
        return p.getName();
    }
}
