/*
 * Builds percentage-based JavaFX GridPane layouts: a single column of rows, a single row of
 * columns, arbitrary column and row percentages, or a uniform grid. Each shape has a form that
 * creates a new pane and a form that fills a given pane, and the creating form always delegates to
 * the filling one. Count-based forms split 100 percent evenly and pass the resulting array to the
 * array-based form. Constraints are appended to the pane's existing lists, so filling the same
 * pane twice adds a second set.
 */
package com.landarel.util;

import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;

/**
 * A simple utility class that handles the creation of
 * complex, multi-row grid layouts.
 */
@SuppressWarnings("unused")
public class Layouts {
    
    private Layouts() {}
    
    /**
     * Centers all of the given components.
     */
    public static void centerGridComponents(Node... components) {
        if(components == null)
            return;
        for(Node node : components)
            centerGridComponent(node);
    }
    public static void centerGridComponent(Node node) {
        // Only sets GridPane alignment properties on the node; they take effect once the node sits
        // in a GridPane.
        GridPane.setHalignment(node, HPos.CENTER);
        GridPane.setValignment(node, VPos.CENTER);
    }
    
    /**
     * Creates a single column layout without synchronizing
     * the width of any components. Each of these rows will have
     * a predefined height, which matches the specifications of the
     * given row count.
     */
    public static GridPane createSingleColumnGrid(int rowCount) {
        GridPane pane = new GridPane();
        createSingleColumnGrid(pane, rowCount);
        return pane;
    }
    public static void createSingleColumnGrid(GridPane pane, int rowCount) {
        // A count of -1 leaves the pane untouched; any other count becomes the array length, so 0
        // adds one column constraint and no rows.
        if(rowCount == -1)
            return;
        double[] rows = new double[rowCount];
        for(int a = 0; a < rows.length; a++)
            rows[a] = 100D/(double)rowCount;
        createSingleColumnGrid(pane, rows);
    }
    /**
     * Creates a single column layout without synchronizing
     * the width of any components. Each of these rows will have
     * a predefined height as described by {@code rowSizes}.
     */
    public static GridPane createSingleColumnGrid(double... rowSizes) {
        GridPane pane = new GridPane();
        createSingleColumnGrid(pane, rowSizes);
        return pane;
    }
    public static void createSingleColumnGrid(GridPane pane, double... rowSizes) {
        ColumnConstraints constraints = new ColumnConstraints();
        constraints.setFillWidth(true);
        // One column spans the full width, so cells are sized only by the row percentages that
        // follow.
        constraints.setPercentWidth(100D);
        constraints.setHgrow(Priority.ALWAYS);
        pane.getColumnConstraints().add(constraints);
        // Each value is a percent of the pane height, in order from the top; they are used as
        // given, without checking that they sum to 100.
        for(double size : rowSizes) {
            RowConstraints con = new RowConstraints();
            con.setFillHeight(true);
            con.setPercentHeight(size);
            con.setVgrow(Priority.ALWAYS);
            pane.getRowConstraints().add(con);
        }
    }
    /**
     * Creates a single row layout without synchronizing
     * the height of any components. Each of these columns will have
     * a predefined width, which matches the specifications of the
     * given column count.
     */
    public static GridPane createSingleRowGrid(int columnCount) {
        GridPane pane = new GridPane();
        createSingleRowGrid(pane, columnCount);
        return pane;
    }
    public static void createSingleRowGrid(GridPane pane, int columnCount) {
        // As with rows, -1 means do nothing and 0 adds a full-height row with no columns.
        if(columnCount == -1)
            return;
        double[] columns = new double[columnCount];
        for(int a = 0; a < columns.length; a++)
            columns[a] = 100D/(double)columnCount;
        createSingleRowGrid(pane, columns);
    }
    /**
     * Creates a single row layout without synchronizing
     * the height of any components. Each of these columns will have
     * a predefined width as described by {@code columnSizes}.
     */
    public static GridPane createSingleRowGrid(double... columnSizes) {
        GridPane pane = new GridPane();
        createSingleRowGrid(pane, columnSizes);
        return pane;
    }
    public static void createSingleRowGrid(GridPane pane, double... columnSizes) {
        RowConstraints constraints = new RowConstraints();
        constraints.setFillHeight(true);
        // A single full-height row, so only the column percentages shape the cells.
        constraints.setPercentHeight(100D);
        constraints.setVgrow(Priority.ALWAYS);
        pane.getRowConstraints().add(constraints);
        for(double size : columnSizes) {
            ColumnConstraints c = new ColumnConstraints();
            c.setFillWidth(true);
            c.setPercentWidth(size);
            c.setHgrow(Priority.ALWAYS);
            pane.getColumnConstraints().add(c);
        }
    }
    /**
     * Creates a simple dynamic GridPane
     */
    public static GridPane createDynamicGrid(double[] columns, double[] rows) {
        GridPane pane = new GridPane();
        createDynamicGrid(pane, columns, rows);
        return pane;
    }
    public static void createDynamicGrid(GridPane pane, double[] columns, double[] rows) {
        // Unlike the single row and column forms, no full-span constraint is added for the other
        // axis; a null array just adds none for that axis.
        if(rows != null)
            for(double size : rows) {
                RowConstraints con = new RowConstraints();
                con.setFillHeight(true);
                con.setPercentHeight(size);
                con.setVgrow(Priority.ALWAYS);
                pane.getRowConstraints().add(con);
            }
        if(columns != null)
            for(double size : columns) {
                ColumnConstraints con = new ColumnConstraints();
                con.setFillWidth(true);
                con.setPercentWidth(size);
                con.setHgrow(Priority.ALWAYS);
                pane.getColumnConstraints().add(con);
            }
    }
    /**
     * Creates a uniform grid layout of the specified dimensions.
     * <pre>
     * Creates a grid with the specified number of columns and rows,
     * where each of the components will take up the same amount
     * of space within a given column or row. These constraints
     * will always expand its respective contents if possible.
     * Each of these components, however, will be unsynchronized,
     * with their location in the GridPane preserved.
     * </pre>
     *
     * @param columns
     *          The number of columns for the GridPane
     * @param rows
     *          The number of rows for the GridPane
     * @return
     *          A GridPane with the specified uniform grid layout.
     */
    public static GridPane createUniformGrid(int columns, int rows) {
        GridPane pane = new GridPane();
        createUniformGrid(pane, columns, rows);
        return pane;
    }
    public static void createUniformGrid(GridPane pane, int columns, int rows) {
        // Only the pane is checked for null; counts of zero or less add no constraints on that
        // axis.
        if(pane == null)
            return;
        for(int a = 0; a < rows; a++) {
            RowConstraints constraints = new RowConstraints();
            constraints.setFillHeight(true);
            // Each of 3 rows gets 100/3, about 33.33 percent; rows are added before columns.
            constraints.setPercentHeight(100D/rows);
            constraints.setVgrow(Priority.ALWAYS);
            pane.getRowConstraints().add(constraints);
        }
        for(int a = 0; a < columns; a++) {
            ColumnConstraints constraints = new ColumnConstraints();
            constraints.setFillWidth(true);
            constraints.setPercentWidth(100D/columns);
            constraints.setHgrow(Priority.ALWAYS);
            pane.getColumnConstraints().add(constraints);
        }
    }
}
