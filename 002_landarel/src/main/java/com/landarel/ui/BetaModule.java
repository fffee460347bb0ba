/*
 * Builds a grid of buttons, one per child link of the navigation's "Beta Module" entry, on a
 * uniform three-column, one-row grid. Each button shows the link's name, puts the matching image
 * above the text when one is given, and moves navigation to that link when pressed.
 */
package com.landarel.ui;

import com.landarel.util.Layouts;
import com.landarel.util.NavEvent;
import com.landarel.util.NavLink;
import com.landarel.util.Navigation;

import java.util.Map;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;

public class BetaModule extends GridPane {

  public BetaModule(Navigation navigation, Map<NavLink, Image> images) {

    final int rows = 1;
    final int cols = 3;
    final int count = 3;

    setPadding(new Insets(15, 15, 15, 15));
    setVgap(15);
    setHgap(15);
    Layouts.createUniformGrid(this, cols, rows);

    NavLink[] mainLinks = navigation.getChild("Beta Module").getChildren();

    for (int i = 0; i < mainLinks.length; i++) {

      final NavLink link = mainLinks[i];
      Button button = new Button(link.getName());
      final Image image = images.get(link);

      if (image != null) {
        ImageView view = new ImageView();
        view.setImage(image);
        button.setGraphic(view);
        button.setContentDisplay(ContentDisplay.TOP);
        button.setId("dashboard-button");
      }
      
      button.setOnAction((ActionEvent event) -> navigation.setCurrent(link, NavEvent.Type.MOVE));
      Layouts.centerGridComponent(button);
      // With count 3 and rows 1 the divisor is 3, so link 0 lands at column 0 row 0, link 2 at
      // column 2 row 0, and link 3 at column 0 row 1.
      add(button, i % (count / rows), i / (count / rows));
    }

  }
}
