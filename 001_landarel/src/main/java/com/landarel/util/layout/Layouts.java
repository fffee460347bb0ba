package com.landarel.util.layout;

import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;

/**
 * Utility methods for generated JAVA FX grid panes
 */
public class Layouts
{
    /**
     * Private constructor (noop)
     */
    private Layouts()
    {
        // Noop, cannot instantiate
    }


    /**
     * Sets a set of JAVA FX components' vertical/horizontal center
     *
     * @param gridPaneComponents the set of panes to center
     */
    public static void centerGridComponents(Node... gridPaneComponents)
    {
        if (gridPaneComponents == null)
            return;

        for (Node gridPaneComponent : gridPaneComponents)
            centerGridComponent(gridPaneComponent);
    }


    /**
     * Sets a JAVA FX component's vertical/horizontal center
     *
     * @param gridPaneComponent the pane component to align
     */
    public static void centerGridComponent(Node gridPaneComponent)
    {
        GridPane.setHalignment(gridPaneComponent, HPos.CENTER);
        GridPane.setValignment(gridPaneComponent, VPos.CENTER);
    }


    /**
     * Creates a single column horizontally resizable grid pane that resizes dynamically according to the parent
     * container and consists of auto-filled equal height components according to the row count
     *
     * @param rowCount the number of rows to generate
     * @return a single column dynamically resizable grid pane wrapped in 100% column constraints
     */
    public static GridPane createSingleColumnGrid(int rowCount)
    {
        GridPane gridPane = new GridPane();
        createSingleColumnGrid(gridPane, rowCount);

        return gridPane;
    }


    /**
     * Creates a single column horizontally resizable grid pane that resizes dynamically according to the parent
     * container and consists of auto-filled equal height components according to the row count
     *
     * @param gridPane the target grid pane
     * @param rowCount the number of rows to generate
     */
    public static void createSingleColumnGrid(GridPane gridPane, int rowCount)
    {
        // Ignore a row count of -1
        if (rowCount == -1)
            return;

        // Generate a uniform double array and pass it the main generation method
        double[] weights = new double[rowCount];

        // Each row takes up an equal percentage of the area according to its quantity
        for (int i = 0; i < weights.length; i++)
            weights[i] = 100D / rowCount;

        // Pass over to the main generation method
        createSingleColumnGrid(gridPane, weights);
    }


    /**
     * Creates a single column horizontally resizable grid pane that resizes dynamically according to the parent
     * container and consists of variable height components according to a parameter specific double-array
     *
     * @param rowSizes the individual row sizes to use, each double is the percent of the whole grid-pane that a given row takes
     * @return a single column dynamically resizable grid pane wrapped in 100% column constraints
     */
    public static GridPane createSingleColumnGrid(double... rowSizes)
    {
        GridPane gridPane = new GridPane();
        Layouts.createSingleColumnGrid(gridPane, rowSizes);

        return gridPane;
    }


    /**
     * Creates a single column horizontally resizable grid pane that resizes dynamically according to the parent
     * container and consists of variable height components according to a parameter specific double-array
     *
     * @param gridPane the target grid pane
     * @param rowSizes the individual row sizes to use, each double is the percent of the whole grid-pane that a given row takes
     */
    public static void createSingleColumnGrid(GridPane gridPane, double... rowSizes)
    {
        // Add the column constraints as a single column wrapping the entire grid pane
        ColumnConstraints columnConstraints = new ColumnConstraints();
        columnConstraints.setFillWidth(true);
        columnConstraints.setPercentWidth(100D);
        columnConstraints.setHgrow(Priority.ALWAYS);
        gridPane.getColumnConstraints().add(columnConstraints);

        // Generate and add each row according to its supplying double value
        for (double percent : rowSizes)
        {
            RowConstraints rowConstraints = new RowConstraints();
            rowConstraints.setFillHeight(true);
            rowConstraints.setPercentHeight(percent);
            rowConstraints.setVgrow(Priority.ALWAYS);
            gridPane.getRowConstraints().add(rowConstraints);
        }
    }


    /**
     * Creates a single row vertically resizable grid pane that resizes dynamically according to the parent container
     * and consists of auto-filled equal width components according to the column count
     *
     * @param columnCount the number of columns to generate
     * @return the generated grid pane that contains a single row and various columns all wrapped in 100% row constraints
     */
    public static GridPane createSingleRowGrid(int columnCount)
    {
        GridPane gridPane = new GridPane();
        createSingleRowGrid(gridPane, columnCount);

        return gridPane;
    }


    /**
     * Creates a single row vertically resizable grid pane that resizes dynamically according to the parent container
     * and consists of auto-filled equal width components according to the column count
     *
     * @param gridPane the target grid pane
     * @param columnCount the number of columns to generate
     */
    public static void createSingleRowGrid(GridPane gridPane, int columnCount)
    {
        // Ignore a column count of -1
        if (columnCount == -1)
            return;

        // Generate a uniform double array and pass it the main generation method
        double[] columnConstraints = new double[columnCount];

        // Each column takes up an equal percentage of the area according to its quantity
        for (int i = 0; i < columnConstraints.length; i++)
            columnConstraints[i] = 100D / columnCount;

        // Pass over to the main generation method
        createSingleRowGrid(gridPane, columnConstraints);
    }


    /**
     * Creates a single row vertically resizable grid pane that resizes dynamically according to the parent container
     * and consists of variable width components according to a parameter specific double-array
     *
     * @param columnSizes the individual column sizes to use, each double is the percent of the whole grid-pane that a given column takes
     * @return the generated grid pane that contains a single row and various columns of the double percentages defined in the parameter
     */
    public static GridPane createSingleRowGrid(double... columnSizes)
    {
        GridPane gridPane = new GridPane();
        createSingleRowGrid(gridPane, columnSizes);

        return gridPane;
    }


    /**
     * Creates a single row vertically resizable grid pane that resizes dynamically according to the parent container
     * and consists of variable width components according to a parameter specific double-array
     *
     * @param gridPane the target grid pane
     * @param columnSizes the individual column sizes to use, each double is the percent of the whole grid-pane that a given column takes
     */
    public static void createSingleRowGrid(GridPane gridPane, double... columnSizes)
    {
        // Add the row constraints as a single row wrapping the entire grid pane
        RowConstraints rowConstraints = new RowConstraints();
        rowConstraints.setFillHeight(true);
        rowConstraints.setPercentHeight(100D);
        rowConstraints.setVgrow(Priority.ALWAYS);
        gridPane.getRowConstraints().add(rowConstraints);

        // Generate and add each column according to its supplying double value
        for (double columnSize : columnSizes)
        {
            ColumnConstraints columnConstraints = new ColumnConstraints();
            columnConstraints.setFillWidth(true);
            columnConstraints.setPercentWidth(columnSize);
            columnConstraints.setHgrow(Priority.ALWAYS);
            gridPane.getColumnConstraints().add(columnConstraints);
        }
    }


    /**
     * Creates a grid pane with the given column and row percentage constraints
     *
     * @param columnConstraints a double array representing the percentage taken by each column on the grid
     * @param rowConstraints a double array representing the percentage taken by each row on the grid
     * @return the generated grid pane
     */
    public static GridPane createDynamicGrid(double[] columnConstraints, double[] rowConstraints)
    {
        GridPane gridPane = new GridPane();
        createDynamicGrid(gridPane, columnConstraints, rowConstraints);

        return gridPane;
    }


    /**
     * Creates a grid pane with the given column and row percentage constraints
     *
     * @param gridPane the target grid pane
     * @param columnConstraints a double array representing the percentage taken by each column on the grid
     * @param rowConstraints a double array representing the percentage taken by each row on the grid
     */
    public static void createDynamicGrid(GridPane gridPane, double[] columnConstraints, double[] rowConstraints)
    {
        // Generate and add each row according to its supplying double value
        if (rowConstraints != null)
        {
            for (double percent : rowConstraints)
            {
                RowConstraints rowConstraints2 = new RowConstraints();
                rowConstraints2.setFillHeight(true);
                rowConstraints2.setPercentHeight(percent);
                rowConstraints2.setVgrow(Priority.ALWAYS);
                gridPane.getRowConstraints().add(rowConstraints2);
            }
        }

        // Generate and add each column according to its supplying double value
        if (columnConstraints != null)
        {
            for (double percent : columnConstraints)
            {
                ColumnConstraints columnConstraints2 = new ColumnConstraints();
                columnConstraints2.setFillWidth(true);
                columnConstraints2.setPercentWidth(percent);
                columnConstraints2.setHgrow(Priority.ALWAYS);
                gridPane.getColumnConstraints().add(columnConstraints2);
            }
        }
    }


    /**
     * Creates a grid pane with the given column and row size constraints, each column and row take up an equal
     * percent of the whole pane
     *
     * @param columns the number of columns to generate
     * @param rows the number of rows to generate
     * @return the generated grid-pane
     */
    public static GridPane createUniformGrid(int columns, int rows)
    {
        GridPane gridPane = new GridPane();
        createUniformGrid(gridPane, columns, rows);

        return gridPane;
    }


    /**
     * Creates a grid pane with the given column and row size constraints, each column and row take up an equal
     * percent of the whole pane
     *
     * @param gridPane the target grid pane
     * @param columns the number of columns to generate
     * @param rows the number of rows to generate
     */
    public static void createUniformGrid(GridPane gridPane, int columns, int rows)
    {
        // Ignore NULL grid panes
        if (gridPane == null)
            return;

        // Create each row constraint according to default size
        for (int i = 0; i < rows; i++)
        {
            RowConstraints rowConstraint = new RowConstraints();
            rowConstraint.setFillHeight(true);
            rowConstraint.setPercentHeight(100 / (double) rows);
            rowConstraint.setVgrow(Priority.ALWAYS);
            gridPane.getRowConstraints().add(rowConstraint);
        }

        // Create each column constraint according to default size
        for (int i = 0; i < columns; i++)
        {
            ColumnConstraints columnConstraint = new ColumnConstraints();
            columnConstraint.setFillWidth(true);
            columnConstraint.setPercentWidth(100 / (double) columns);
            columnConstraint.setHgrow(Priority.ALWAYS);
            gridPane.getColumnConstraints().add(columnConstraint);
        }
    }
}
