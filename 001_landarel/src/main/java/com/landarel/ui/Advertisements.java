package com.landarel.ui;

import com.landarel.ui.control.HorizontalSplitMapPane;
import com.landarel.util.layout.Layouts;

import java.util.HashMap;
import java.util.concurrent.Callable;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.GridPane;

public class Advertisements extends HorizontalSplitMapPane {
    public Advertisements() {
        super(new HashMap<String, Callable<Node>>(){{
            put("Email", () -> {
                GridPane pane = Layouts.createSingleColumnGrid(1);
                Button test = new Button("Send Test Email");
                Layouts.centerGridComponent(test);
                pane.add(test, 0, 0);
                // The test button currently has no action.
                test.setOnAction((event) -> {
                });
                return pane;
            });
        }});
    }
}
