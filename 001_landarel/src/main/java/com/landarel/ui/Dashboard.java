/*
 * Builds the home screen as a square grid of buttons, one per child of the navigation root, each
 * showing the link name and, when an image is mapped to that link, the image above the text. The
 * grid side is derived from how many permission entries the current user's level reaches. Each
 * button's click handler checks permission, clock-in state and, for the cash register, unbatched
 * transactions before moving navigation to that link.
 */
package com.landarel.ui;

import com.landarel.db.location.Terminal;
import com.landarel.db.transaction.Transaction;
import com.landarel.io.AppContext;
import com.landarel.util.css.StylesheetSwitcher;
import com.landarel.util.layout.Dialogs;
import com.landarel.util.layout.Layouts;
import com.landarel.util.layout.NavEvent;
import com.landarel.util.layout.NavLink;
import com.landarel.util.layout.Navigation;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;

// Container for DashBoard. Uses permission levels to tell which options the user has access to.
public class Dashboard extends GridPane {

    public Dashboard(AppContext ctx, Navigation navigation, Map<NavLink, Image> images, Map<NavLink, Integer> permissions) {
        // Counts links whose required level is at or below the user's level; the button loop below
        // still creates a button for every root child, and refusal happens only when a button is
        // clicked.
        int count = 0;
        for (int level : permissions.values()) {
            if (level <= ctx.user().getType().getPermission())
                count++;
        }

        // Smallest square that holds count cells: for 5 accessible links, sqrt(5) is about 2.24,
        // rounded up to 3, giving a 3 by 3 grid.
        int width = (int) Math.ceil(Math.sqrt(count));

        setPadding(new Insets(15, 15, 15, 15));
        setVgap(15);
        setHgap(15);
        Layouts.createUniformGrid(this, width, width);

        NavLink[] mainLinks = navigation.getRoot().getChildren();
        int currentRow = 0;
        int currentCol = 0;
        for (int i = 0; i < mainLinks.length; i++) {
            NavLink link = mainLinks[i];

            Button button = new Button(link.getName());
            Image image = images.get(link);
            if (image != null) {
                ImageView view = new ImageView();
                view.setImage(image);
                StylesheetSwitcher.getDefault().add(view);
                button.setGraphic(view);
                button.setContentDisplay(ContentDisplay.TOP);
                button.setId("dashboard-button");
            }

            button.setOnAction(event -> {
                // A link with no permission entry is not restricted here; only a required level
                // above the user's level is refused.
                Integer permission = permissions.get(link);
                if (permission != null && permission > ctx.user().getType().getPermission()) {
                    Dialogs.alert(Alert.AlertType.ERROR, "Access Denied", "Access Denied", "You do not have permissions to access this module.").show();
                    return;
                }

                // Every module except the one named Time Card requires the user to be clocked in,
                // so the time card stays reachable for clocking in.
                if (!"Time Card".equals(link.getName()) && !ctx.db.utility.clockedIn(ctx.user())) {
                    Dialogs.alert(Alert.AlertType.ERROR, "Access Denied", "Access Denied", "You must be clocked in to use this module.").show();
                    return;
                }

                if ("Cash Register".equals(link.getName())) {
                    // Cutoff is 6:00:00.000 today in the default time zone; unfinalized
                    // transactions dated at or before it, on any terminal other than the one whose
                    // address is ONLINE, block the register.
                    final Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.HOUR_OF_DAY, 6);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    final Date date = calendar.getTime();
                    // Yields the distinct terminal ids in ascending order joined by commas, for
                    // example "1, 3", or an empty string when nothing is pending.
                    String activeTerminals = ctx.db.select(Transaction.class)
                            .notEquals("terminal", ctx.db.select(Terminal.class).equals("address", "ONLINE").first())
                            .equals("finalized", false)
                            .lessEquals("date", date)
                            .find().stream()
                            .map(Transaction::getTerminal)
                            .distinct()
                            .sorted((o1, o2) -> Integer.compare(o1.getId(), o2.getId()))
                            .map(terminal -> String.valueOf(terminal.getId()))
                            .collect(Collectors.joining(", "));

                    if (activeTerminals.length() > 0) {
                        String msg = "Previous transactions must be batched before continued operation.\nRegisters: " + activeTerminals;
                        Dialogs.alert(Alert.AlertType.ERROR, "Access Denied", "Access Denied", msg).show();
                        return;
                    }
                }

                navigation.setCurrent(link, NavEvent.Type.MOVE);
            });
            GridPane.setValignment(button, VPos.CENTER);
            GridPane.setHalignment(button, HPos.CENTER);
            add(button, currentCol, currentRow);

            // Buttons fill row by row: after the last column the position wraps to column 0 of the
            // next row.
            if (currentCol == width - 1) {
                currentCol = 0;
                currentRow++;
            } else {
                currentCol++;
            }
        }
    }
}
