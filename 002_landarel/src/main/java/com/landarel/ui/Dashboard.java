/*
 * Builds the main menu as a four-column grid with one button per child of the navigation root.
 * Each button checks the user's permission level and clock-in status when clicked, then moves
 * navigation to its link. Buttons with an image get that graphic above the text and a shared style
 * id.
 */
package com.landarel.ui;

import com.landarel.io.AppContext;
import com.landarel.util.Dialogs;
import com.landarel.util.Layouts;
import com.landarel.util.NavEvent;
import com.landarel.util.NavLink;
import com.landarel.util.Navigation;

import java.util.Map;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;

public class Dashboard extends GridPane {

    public Dashboard(final AppContext ctx, final Navigation navigation, final Map<NavLink, Image> images, final Map<NavLink, Integer> permissions) {

        int count = 0;
        for (int level : permissions.values()) {
            if (level <= ctx.user().getType().getPermission()) {
                count++;
            }
        }

        int cols = 4;
        // Rows are the child count divided by four, rounded up. For example, 9 links give (9 + 3)
        // / 4 = 3 rows.
        int rows = (navigation.getRoot().getChildren().length + cols - 1) / cols;

        setPadding(new Insets(15, 15, 15, 15));
        setVgap(15);
        setHgap(15);

        Layouts.createUniformGrid(this, cols, rows);

        NavLink[] mainLinks = navigation.getRoot().getChildren();
        for (int i = 0; i < mainLinks.length; ++i) {
            final NavLink link = mainLinks[i];
            Button button = new Button(link.getName());

            Image image = images.get(link);
            if (image != null) {
                ImageView view = new ImageView();
                view.setImage(image);
                button.setGraphic(view);
                button.setContentDisplay(ContentDisplay.TOP);

                // Only buttons that have an image get this id, so buttons without one keep the
                // default look.
                button.setId("dashboard-button");
            }

            button.setOnAction(event -> {
                // Links missing from the permission map are open to everyone. Otherwise the link's
                // level must not exceed the level of the user's type.
                Integer permission = permissions.get(link);
                if (permission != null && permission > ctx.user().getType().getPermission()) {
                    Dialogs.alert(
                            Alert.AlertType.ERROR,
                            "Access Denied",
                            "Access Denied",
                            "You do not have permissions to access this module."
                    ).show();
                    return;
                }

                // Every link except the one named "Time Card" requires the user to be clocked in,
                // so a user who is clocked out can still reach the time card.
                if (!"Time Card".equals(link.getName()) && !ctx.db.utility.clockedIn(ctx.user())) {
                    Dialogs.alert(
                            Alert.AlertType.ERROR,
                            "Access Denied",
                            "Access Denied",
                            "You must be clocked in to use this module."
                    ).show();
                    return;
                }

                navigation.setCurrent(link, NavEvent.Type.MOVE);

            });

            GridPane.setValignment(button, VPos.CENTER);
            GridPane.setHalignment(button, HPos.CENTER);
            // Buttons fill the grid row by row. For example, link 5 goes to column 1 of row 1.
            add(button, i % cols, i / cols);

        }

    }

}
