package com.landarel.util;

import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;

public class Layouts {
    private Layouts() {}

    public static void centerGridComponents(Node... comps) {
        if(null == comps)
            return;

        for(Node comp : comps)
            centerGridComponent(comp);
    }

    public static void centerGridComponent(Node comp) {
        GridPane.setHalignment(comp, HPos.CENTER);
        GridPane.setValignment(comp, VPos.CENTER);
    }

    public static GridPane createSingleColumnGrid(int rows) {
        GridPane pane = new GridPane();
        createSingleColumnGrid(pane, rows);
        return pane;
    }

    public static void createSingleColumnGrid(GridPane pane, int rows) {
        if(rows == -1)
            return;

        double[] constraints = new double[rows];
        for(int i = 0; i < constraints.length; ++i)
            constraints[i] = 100d/rows;
        createSingleColumnGrid(pane, constraints);
    }

    public static GridPane createSingleColumnGrid(double... constraints) {
        GridPane pane = new GridPane();
        createSingleColumnGrid(pane, constraints);
        return pane;
    }

    public static void createSingleColumnGrid(GridPane pane, double... constraints) {
        ColumnConstraints c = new ColumnConstraints();
        c.setFillWidth(true);
        c.setPercentWidth(100);
        c.setHgrow(Priority.ALWAYS);
        pane.getColumnConstraints().add(c);

        for(double d : constraints) {
            RowConstraints r = new RowConstraints();
            r.setFillHeight(true);
            r.setPercentHeight(d);
            r.setVgrow(Priority.ALWAYS);
            pane.getRowConstraints().add(r);
        }
    }

    public static GridPane createSingleRowGrid(int cols) {
        GridPane pane = new GridPane();
        createSingleRowGrid(pane, cols);
        return pane;
    }

    public static void createSingleRowGrid(GridPane pane, int cols) {
        if(cols == -1)
            return;

        double[] constraints = new double[cols];
        for(int i = 0; i < constraints.length; ++i)
            constraints[i] = 100d/cols;
        createSingleRowGrid(pane, constraints);
    }

    public static GridPane createSingleRowGrid(double... constraints) {
        GridPane pane = new GridPane();
        createSingleRowGrid(pane, constraints);
        return pane;
    }

    public static void createSingleRowGrid(GridPane pane, double... constraints) {
        RowConstraints r = new RowConstraints();
        r.setFillHeight(true);
        r.setPercentHeight(100);
        r.setVgrow(Priority.ALWAYS);
        pane.getRowConstraints().add(r);

        for(double d : constraints) {
            ColumnConstraints c = new ColumnConstraints();
            c.setFillWidth(true);
            c.setPercentWidth(d);
            c.setHgrow(Priority.ALWAYS);
            pane.getColumnConstraints().add(c);
        }
    }

    public static GridPane createDynamicGrid(double[] colConstraints, double[] rowConstraints) {
        GridPane pane = new GridPane();
        createDynamicGrid(pane, colConstraints, rowConstraints);
        return pane;
    }

    public static void createDynamicGrid(GridPane pane, double[] colConstraints, double[] rowConstraints) {
        if(null != rowConstraints) {
            for(double d : rowConstraints) {
                RowConstraints r = new RowConstraints();
                r.setFillHeight(true);
                r.setPercentHeight(d);
                r.setVgrow(Priority.ALWAYS);
                pane.getRowConstraints().add(r);
            }
        }

        if(null != colConstraints) {
            for(double d : colConstraints) {
                ColumnConstraints c = new ColumnConstraints();
                c.setFillWidth(true);
                c.setPercentWidth(d);
                c.setHgrow(Priority.ALWAYS);
                pane.getColumnConstraints().add(c);
            }
        }
    }

    public static GridPane createUniformGrid(int cols, int rows) {
        GridPane pane = new GridPane();
        createUniformGrid(pane, cols, rows);
        return pane;
    }

    public static void createUniformGrid(GridPane pane, int cols, int rows) {
        if(null == pane)
            return;

        for(int i = 0; i < rows; ++i) {
            RowConstraints constraints = new RowConstraints();
            constraints.setFillHeight(true);
            constraints.setPercentHeight(100d/rows);
            constraints.setVgrow(Priority.ALWAYS);
            pane.getRowConstraints().add(constraints);
        }

        for(int i = 0; i < cols; ++i) {
            ColumnConstraints constraints = new ColumnConstraints();
            constraints.setFillWidth(true);
            constraints.setPercentWidth(100d/cols);
            constraints.setHgrow(Priority.ALWAYS);
            pane.getColumnConstraints().add(constraints);
        }
    }
}
