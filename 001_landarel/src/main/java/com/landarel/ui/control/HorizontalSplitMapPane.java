/*
 * Shows a column of full-width buttons, one per map key in the map's iteration order, on the left
 * of the split pane. When a button fires, the right column is filled with the node that the key's
 * Callable returns. setMapping builds the buttons and their listeners and records each button in
 * buttonMapping, so select can fire one by name. It then wraps the list in a scroll pane and fires
 * the first button so content appears at once. The active button is marked by switching its id
 * between two style ids.
 */
package com.landarel.ui.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

public class HorizontalSplitMapPane extends HorizontalSplitPane {
    /**
     * Key to button, filled by setMapping and cleared at its start, so select only finds buttons
     * of the current mapping.
     */
    private final Map<String, Button> buttonMapping = new HashMap<>();

    public HorizontalSplitMapPane() {
        super();
    }

    public HorizontalSplitMapPane(Map<String, Callable<Node>> panes) {
        setMapping(panes);
    }

    /**
     * Firing runs the button's listener at once, so when this returns true the right column
     * already holds the new content.
     */
    public boolean select(String identifier) {
        Button button = buttonMapping.get(identifier);
        if(button == null) return false;
        button.fire();
        return true;
    }

    public  void setMapping(Map<String, Callable<Node>> panes) {
        buttonMapping.clear();
        GridPane pane = new GridPane();
        ColumnConstraints column = new ColumnConstraints();
        column.setPercentWidth(100);
        column.setHgrow(Priority.ALWAYS);

        pane.getColumnConstraints().addAll(column);

        if (panes != null) {
            int i = 0;
            List<Button> buttons = new ArrayList<>();
            for (Map.Entry<String, Callable<Node>> entry : panes.entrySet()) {
                Button button = new Button(entry.getKey());
                buttonMapping.put(entry.getKey(), button);
                button.setId("settings-title");
                button.setMaxHeight(Double.MAX_VALUE);
                button.setMaxWidth(Double.MAX_VALUE);
                button.setAlignment(Pos.BASELINE_LEFT);

                // Listener
                button.setOnAction(event -> {
                    // Resets every other button to the plain id; by the time any button can fire,
                    // the buttons list holds all of this mapping's buttons.
                    for (Button b : buttons) {
                        if (!b.equals(button))
                            b.setId("settings-title");
                    }
                    Node current = null;
                    for (Node node : getChildren()) {
                        int row = getRowIndex(node);
                        int col = getColumnIndex(node);
                        if (col == 1 && row == 0) {
                            current = node;
                        }
                    }
                    // The old right-hand node is removed before the Callable runs, so a null
                    // Callable or one that throws leaves the right column empty.
                    getChildren().remove(current);
                    button.setId("settings-title-active");
                    Callable<Node> callable = entry.getValue();
                    if (callable == null) return;
                    try {
                        // The Callable runs on every selection, so the content is rebuilt rather
                        // than cached.
                        Node node = callable.call();
                        setRight(node);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                pane.add(button, 0, i);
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
            if(buttons.size() != 0) buttons.get(0).fire();
        }
    }
}
