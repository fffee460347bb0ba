/*
 * Split view with a scrollable column of title buttons on the left, one per class key, and the
 * content for the selected class on the right. setMapping builds the buttons from a map of lazy
 * content factories and optional add handlers, and each button's handler restyles the rows,
 * removes the previous right-hand node and calls its factory. select fires a button by class, and
 * setMapping selects the first key after building.
 */
package com.landarel.ui;

import com.landarel.ui.control.HorizontalSplitPane;
import com.landarel.util.layout.Layouts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

public class DatabasePane extends HorizontalSplitPane {
    /**
     * Insertion ordered so the first key added becomes the default selection at the end of
     * setMapping.
     */
    private final Map<Class<?>, Button> buttonMapping = new LinkedHashMap<>();
    /**
     * Links each title button to its row grid, whose style id marks which row is active.
     */
    private final Map<Button, Pane> boxMapping = new HashMap<>();
    private Class<?> current;

    public DatabasePane() {

    }

    public DatabasePane(Map<Class<?>, Callable<Node>> panes, Map<Class<?>, EventHandler<ActionEvent>> actions) {
        setMapping(panes, actions);
    }

    public boolean select(Class<?> identifier) {
        Button button = buttonMapping.get(identifier);
        if (button == null) return false;
        // Firing runs the button's handler, which rebuilds the right-hand content even when that
        // class is already shown.
        button.fire();
        current = identifier;
        return true;
    }

    public void setMapping(Map<Class<?>, Callable<Node>> panes, Map<Class<?>, EventHandler<ActionEvent>> actions) {
        buttonMapping.clear();

        GridPane pane = new GridPane();

        ColumnConstraints column = new ColumnConstraints();
        column.setPercentWidth(100);
        column.setHgrow(Priority.ALWAYS);
        pane.getColumnConstraints().addAll(column);

        if (panes != null) {
            int i = 0;
            List<Button> buttons = new ArrayList<>();
            for (Map.Entry<Class<?>, Callable<Node>> entry : panes.entrySet()) {
                GridPane grid = Layouts.createSingleRowGrid(88, 12);
                grid.setId("settings-title");

                Button button = new Button(entry.getKey().getSimpleName());
                button.setId("settings-title-button");
                buttonMapping.put(entry.getKey(), button);
                boxMapping.put(button, grid);

                button.setMaxHeight(Double.MAX_VALUE);
                button.setMaxWidth(Double.MAX_VALUE);
                button.setAlignment(Pos.BASELINE_LEFT);
                button.setOnAction(event -> {
                    // buttons is filled as the loop goes on, but it is read only at click time, so
                    // every row other than this one gets the inactive style.
                    for (Button b : buttons) {
                        if (!b.equals(button)) {
                            boxMapping.get(b).setId("settings-title");
                        }
                    }

                    Node current = null;
                    // Whatever child sits in column 1, row 0 is taken as the previous right-hand
                    // content and removed before the new content is placed.
                    for (Node node : getChildren()) {
                        int row = GridPane.getRowIndex(node);
                        int col = GridPane.getColumnIndex(node);
                        if (col == 1 && row == 0) {
                            current = node;
                        }
                    }
                    getChildren().remove(current);

                    grid.setId("settings-title-active");

                    final Callable<Node> callable = entry.getValue();
                    // A class with no factory leaves the right side empty but still shows its row
                    // as active.
                    if (callable == null) return;

                    try {
                        final Node node = callable.call();
                        setRight(node);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

                EventHandler<ActionEvent> handler = actions.get(entry.getKey());
                // The + button goes in the row's second cell only for classes that have an add
                // handler.
                if (handler != null) {
                    Button add = new Button("+");
                    add.setFocusTraversable(false);
                    add.setOnAction(handler);
                    grid.add(add, 1, 0);
                }

                grid.add(button, 0, 0);

                pane.add(grid, 0, i);
                buttons.add(button);
                i++;
            }

            setLeft(pane);

            ScrollPane sp = new ScrollPane();
            sp.setPannable(true);
            sp.setFitToHeight(true);
            sp.setContent(pane);
            sp.setFitToWidth(true);
            setLeft(sp);

            if (!buttonMapping.isEmpty()) {
                select(buttonMapping.keySet().iterator().next());
            }
        }
    }
}
