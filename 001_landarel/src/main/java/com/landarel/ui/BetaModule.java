/*
 * Builds a padded grid of navigation buttons, one for each child of the "Beta Module" link. A
 * button gets its image on top and the dashboard style only when the image map has an entry for
 * that link, and clicking it moves navigation to that link.
 */
package com.landarel.ui;

import com.landarel.util.layout.Layouts;
import com.landarel.util.layout.NavEvent;
import com.landarel.util.layout.NavLink;
import com.landarel.util.layout.Navigation;

import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;

public class BetaModule extends GridPane {
    public BetaModule(Navigation navigation, Map<NavLink, Image> images) {
        int rows = 1;
        int cols = 3;
        int count = 3;
        setPadding(new Insets(15, 15, 15, 15));
        setVgap(15);
        setHgap(15);

        Layouts.createUniformGrid(this, cols, rows);
        NavLink[] mainLinks = navigation.getChild("Beta Module").getChildren();
        for (int i = 0; i < mainLinks.length; i++) {
            NavLink link = mainLinks[i];
            Button button = new Button(link.getName());
            Image image = images.get(link);
            if (image != null) {
                ImageView view = new ImageView();
                view.setImage(image);
                button.setGraphic(view);
                button.setContentDisplay(ContentDisplay.TOP);
                button.setId("dashboard-button");
            }
            button.setOnAction((event) -> {
                navigation.setCurrent(link, NavEvent.Type.MOVE);
            });
            Layouts.centerGridComponent(button);
            // count / rows gives 3 columns per row, so link i goes to column i % 3 and row i / 3;
            // links 0, 1 and 2 fill row 0 at columns 0, 1 and 2.
            add(button, i % (count / rows), i / (count / rows));
        }
    }
}
