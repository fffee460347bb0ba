/*
 * Lays out two stacked nodes in a one-column grid whose rows take fixed percentages of the height;
 * setTop and setBottom replace whatever sits in row 0 or row 1.
 */
package com.landarel.ui.control;

import javafx.scene.Node;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;

public class VerticalSplitPane extends GridPane {

    /**
     * top and bottom are percentages of the pane's height, for example 30 and 70 give the top row
     * 30% of the height.
     */
    public VerticalSplitPane(double top, double bottom) {
        RowConstraints topRow = new RowConstraints();
        topRow.setPercentHeight(top);
        topRow.setVgrow(Priority.ALWAYS);

        RowConstraints bottomRow = new RowConstraints();
        bottomRow.setPercentHeight(bottom);
        bottomRow.setVgrow(Priority.ALWAYS);

        getRowConstraints().addAll (topRow, bottomRow);

        ColumnConstraints column1 = new ColumnConstraints();
        column1.setPercentWidth(100);
        column1.setHgrow(Priority.ALWAYS);
        getColumnConstraints().addAll (column1);
    }

    public void setTop(Node node)   {
        set(node, 0);
    }

    public void setBottom(Node node)   {
        set(node, 1);
    }

    private void set(Node node, int row)   {
        // Only the first child found in the target row is removed, and the loop stops at once
        // after removing it; children with no row index set are left alone.
        for (Node child : getChildren()) {
            Integer index = GridPane.getRowIndex(child);
            if (index != null && index == row) {
                getChildren().remove(child);
                break;
            }
        }
        // A null node leaves the row empty.
        if(node == null) return;
        add(node, 0, row);
        setFillWidth(node, true);
        setFillHeight(node, true);
    }
}
