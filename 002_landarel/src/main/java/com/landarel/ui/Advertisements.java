/*
 * Creates a horizontal split map pane from an empty map, so it starts with no entries.
 */
package com.landarel.ui;

import java.util.HashMap;
import java.util.concurrent.Callable;

import javafx.scene.Node;

public class Advertisements extends HorizontalSplitMapPane {

  public Advertisements() {
    super(new HashMap<String, Callable<Node>>() {});
  }

}
