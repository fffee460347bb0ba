/*
 * Split-map pane with no sections: it passes an empty map to HorizontalSplitMapPane.
 */
package com.landarel.ui;

import java.util.HashMap;
import java.util.concurrent.Callable;

import javafx.scene.Node;

public class Payments extends HorizontalSplitMapPane {

    public Payments() {
        super(new HashMap<String, Callable<Node>>() {});
    }

}
