/*
 * Lays out a GridPane as two columns sharing one row that fills the full height, with column
 * widths given as percentages that can be read and changed later. Each side holds at most one
 * node, found by its grid cell (row 0, column 0 or 1). The setters remove the current occupant
 * before adding the new node, and the left node also gets the nav-pane style class.
 */
package com.landarel.ui.control;

import javafx.scene.Node;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;

public class HorizontalSplitPane extends GridPane {
    private final ColumnConstraints leftColumn;
    private final ColumnConstraints rightColumn;

    public HorizontalSplitPane() {
        // The default split gives the left column 20 percent and the right 80 percent of the
        // width.
        this(20, 80);
    }

    public HorizontalSplitPane(double left, double right) {
        leftColumn = new ColumnConstraints();
        leftColumn.setPercentWidth(left);
        leftColumn.setHgrow(Priority.ALWAYS);

        rightColumn = new ColumnConstraints();
        rightColumn.setPercentWidth(right);
        rightColumn.setHgrow(Priority.ALWAYS);

        getColumnConstraints().addAll (leftColumn, rightColumn);

        RowConstraints row1 = new RowConstraints();
        row1.setPercentHeight(100);
        row1.setVgrow(Priority.ALWAYS);
        getRowConstraints().addAll (row1);
    }

    /**
     * Reads the same ColumnConstraints object the grid holds, so the value follows any setter call
     * and setters change the live layout.
     */
    public double getLeftPercentage()   {
        return leftColumn.getPercentWidth();
    }
    public void setLeftPercentage(double percentage)   {
        leftColumn.setPercentWidth(percentage);
    }

    public double getRightPercentage()   {
        return rightColumn.getPercentWidth();
    }
    public void setRightPercentage(double percentage)   {
        rightColumn.setPercentWidth(percentage);
    }

    public Node getLeft()   {
        for (Node node : this.getChildren()) {
            if (GridPane.getRowIndex(node) ==0 && GridPane.getColumnIndex(node)==0) return node;
        }
        return null;
    }
    /**
     * Passing null only clears the cell; otherwise the new node is stretched to fill its cell in
     * both directions.
     */
    public void setLeft(Node node)   {
        final Node current = getLeft();
        if(current != null) getChildren ().remove(current);
        if(node == null) return;
        node.getStyleClass ().add ("nav-pane");
        add(node, 0, 0);
        setFillWidth(node, true);
        setFillHeight(node, true);
    }

    public Node getRight()    {
        for (Node node : this.getChildren()) {
            if (GridPane.getRowIndex(node) ==0 && GridPane.getColumnIndex(node)==1) return node;
        }
        return null;
    }
    public void setRight(Node node)   {
        final Node current = getRight ();
        if(current != null) getChildren ().remove(current);
        if(node == null) return;
        add(node, 1, 0);
        setFillWidth(node, true);
        setFillHeight(node, true);
    }
}
