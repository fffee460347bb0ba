/*
 * Passes an empty map of named node suppliers to the horizontal split map pane it extends.
 */
package com.landarel.ui;

import com.landarel.ui.control.HorizontalSplitMapPane;

import java.util.HashMap;
import java.util.concurrent.Callable;

import javafx.scene.Node;

public class Payments extends HorizontalSplitMapPane {

    public Payments() {
        super(
            new HashMap<String, Callable<Node>>() {{

            }}
        );
    }


}
