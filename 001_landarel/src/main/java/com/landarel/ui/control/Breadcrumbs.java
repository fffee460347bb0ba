package com.landarel.ui.control;

import com.landarel.io.AppContext;
import com.landarel.util.layout.Dialogs;
import com.landarel.util.layout.NavEvent;
import com.landarel.util.layout.NavLink;
import com.landarel.util.layout.Navigation;

import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;

/**
 * Shows the path from the navigation root to the current link. Every link before the current one can be clicked
 * to move back to it.
 */
public class Breadcrumbs extends HBox {
    private final AppContext ctx;

    public Breadcrumbs(Navigation navigation) {
        this(null, navigation);
    }

    public Breadcrumbs(AppContext ctx, Navigation navigation) {
        super(5);
        this.ctx = ctx;
        setAlignment(Pos.CENTER_LEFT);
        update(navigation);
    }

    /**
     * Rebuilds the crumbs from the navigation's current linkage.
     */
    public void update(Navigation navigation) {
        getChildren().clear();
        if (navigation == null) return;

        NavLink[] linkage = navigation.getLinkage();
        for (int i = 0; i < linkage.length; i++) {
            NavLink link = linkage[i];
            if (i > 0) {
                Text separator = new Text(">");
                separator.setId("c-text");
                getChildren().add(separator);
            }
            if (i == linkage.length - 1) {
                Text current = new Text(link.getName());
                current.setId("c-text");
                getChildren().add(current);
                break;
            }
            Hyperlink crumb = new Hyperlink(link.getName());
            crumb.setOnAction(event -> {
                // Modules other than the root and the Time Card are only open to clocked in users, as on the Dashboard
                if (ctx != null && link != navigation.getRoot() && !"Time Card".equals(link.getName())
                        && !ctx.db.utility.clockedIn(ctx.user())) {
                    Dialogs.alert(Alert.AlertType.ERROR, "Access Denied", "Access Denied", "You must be clocked in to use this module.").show();
                    return;
                }
                navigation.setCurrent(link, NavEvent.Type.MOVE);
            });
            getChildren().add(crumb);
        }
    }
}
