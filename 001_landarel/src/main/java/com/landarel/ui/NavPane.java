package com.landarel.ui;

import com.landarel.db.account.ImageData;
import com.landarel.db.account.User;
import com.landarel.db.employee.WorkSession;
import com.landarel.io.AppContext;
import com.landarel.io.CacheListener;
import com.landarel.io.CacheRequest;
import com.landarel.ui.control.Breadcrumbs;
import com.landarel.util.css.StylesheetSwitcher;
import com.landarel.util.layout.Dialogs;
import com.landarel.util.layout.Images;
import com.landarel.util.layout.NavEvent;
import com.landarel.util.layout.NavLink;
import com.landarel.util.layout.Navigation;
import com.landarel.util.layout.NavigationListener;
import com.landarel.util.query.Callable;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.imageio.ImageIO;

public class NavPane extends BorderPane {

    /**
     * Constructs a scene utility object that contains a top bar with breadcrumbs, the user's name, avatar and a logout
     * button, and a center fill with a map of panes that relate to each navigational link.
     */
    public NavPane(
            /* Context used to interact with the database */
            AppContext ctx,
            /* User object representing the currently logged in user */
            User user,
            /* Stage used to display the UI scene */
            Stage stage,
            /* Scene that contains this pane */
            Scene scene,
            /* Navigation keeps track of our ui navigation */
            Navigation navigation,
            /* Map of navigations to their relative panes */
            Map<NavLink, Callable<Pane>> panes
    ) {
        if (ctx == null || navigation == null || panes == null) {
            throw new IllegalArgumentException();
        }

        /* Construct the breadcrumbs with the navigation object */
        Breadcrumbs breadcrumbs = new Breadcrumbs(ctx, navigation);
        breadcrumbs.setPadding(new Insets(5, 5, 5, 5));

        navigation.addNavigationListener(new NavigationListener() {
            Map<NavLink, Pane> cache = new HashMap<>();

            @Override
            public void onMove(NavEvent event) {
                if("Admissions".equals(event.getCurrent().getName()))
                    event.getCurrent().clear();
                /* Update the breadcrumbs based on the new current navigation link */
                breadcrumbs.update(navigation);
                /* Get the current center pane */
                Node center = getCenter();

                /* If there is a current center pane on screen, remove it */
                if(center != null) {
                    getChildren().remove(center);
                    setCenter(null);
                }

                Pane replacement;
                /* If a pane based on the navigational type was already loaded, change to it, otherwise load it up and store
                 * it in the cache so it can be reloaded later.
                 */
                if(event.getType() != NavEvent.Type.REFRESH && cache.containsKey(event.getCurrent()))
                    replacement = cache.get(event.getCurrent());
                else {
                    replacement = panes.get(event.getCurrent()).call();
                    cache.put(event.getCurrent(), replacement);
                }

                if(replacement == null)
                    return;

                /* Set the replacement as the new center pane */
                setCenter(replacement);
            }
        });

        /* The GridPane will hold the Breadcrumbs and user name / avatar in the top */
        GridPane top = new GridPane();

        ColumnConstraints column1 = new ColumnConstraints();
        column1.setFillWidth(true); column1.setHgrow(Priority.ALWAYS);
        ColumnConstraints column2 = new ColumnConstraints();
        column2.setFillWidth(false); column2.setHalignment(HPos.RIGHT); column2.setHgrow(Priority.NEVER); column2.setMaxWidth(200);
        top.getColumnConstraints().addAll(column1, column2);

        GridPane.setHalignment(breadcrumbs, HPos.CENTER);
        top.add(breadcrumbs, 0, 0);

        /* FlowPane used to fill with the user details */
        FlowPane pane = new FlowPane(10, 10);
        pane.setPadding(new Insets(5, 5, 5, 5));
        pane.setAlignment(Pos.CENTER);

        /* Create the name text and add it to the avatar flow pane */
        Text text = new Text(user.getFirstName());
        text.setId("c-text");
        pane.getChildren().add(text);

        /* Get the default user image & resize it as a thumbnail */
        Image profPic = Images.convert(Images.resize(Images.convert(new Image(ClassLoader.getSystemResource("user.png").toExternalForm())), -1, 45));

        /* Get the user's image and replace the thumbnail with it */
        ImageData imageData = ctx.db.utility.image(user);
        if(imageData != null)
            profPic = Images.convert(Images.resize(imageData.getImage(), -1, 45));

        /* Set the image as the ImageView's image and add it to the flow pane */
        ImageView icon = new ImageView(profPic);
        pane.getChildren().add(icon);

        Button logout;

        try {
            ImageView view = new ImageView(Images.convert(ImageIO.read(ClassLoader.getSystemResourceAsStream("logout.png"))));
            StylesheetSwitcher.getDefault().add(view);
            logout = new Button("", view);
            logout.setId("clear-button");
        } catch (Exception e) {
            logout = new Button("Logout");
        }

        /* Add a logout button to logout of the current user */
        logout.setOnAction(event -> {
            /* If clocked in, prompt to clock out as well */
            if (ctx.db.utility.clockedIn(ctx.user())) {
                Dialogs.LandarelDialog<ButtonType> dialog = Dialogs.dialog("Clock Out", "Clock Out", "Would you like to clock out as well as logout?", ButtonType.OK, ButtonType.CANCEL);
                dialog.setResultConverter(param -> param == ButtonType.OK ? param : null);

                Optional<ButtonType> type = dialog.showAndWait();
                /* If the clock out prompt is responded with OK, get all of the open sessions for the user and
                   change their end date to now.
                 */
                if (type.isPresent()) {
                    Set<WorkSession> sessions = ctx.db.utility.openSessions(ctx.user());
                    Date date = new Date();
                    for (WorkSession session : sessions)
                        session.setEndDate(date);
                    ctx.db.saveOrUpdate(sessions);
                }
            }

            /* Fade out the stage */
            Timeline fadeOut = new Timeline(new KeyFrame(Duration.millis(500d), new KeyValue(stage.opacityProperty(), 0.0d)));
            fadeOut.setOnFinished(done -> {
                /* Switch the scene root to a new LoginPane instance and reset the stage title, then un-maximize and re-center it */
                StylesheetSwitcher.getDefault().clear().add(scene);
                scene.setRoot(new LoginPane(stage));
                stage.setTitle("four.o | Login");
                stage.setMaximized(false);
                stage.centerOnScreen();

                /* Fade-in the stage */
                new Timeline(new KeyFrame(Duration.millis(500d), new KeyValue(stage.opacityProperty(), 1.0d))).play();
            });
            fadeOut.play();
        });

        pane.getChildren().add(logout);

        top.add(pane, 1, 0);

        /* Set the top bar */
        setTop(top);

        /* Build the pane for the current navigation link and set it as the center */
        setCenter(panes.get(navigation.getCurrent()).call());

        /* Refresh the name and avatar whenever users change in the cache */
        ctx.db.cache.addListener(User.class, new CacheListener<User>() {
            final Image image = Images.convert(Images.resize(Images.convert(new Image(ClassLoader.getSystemResource("user.png").toExternalForm())), -1, 45));
            @Override
            public void onRequest(CacheRequest<User> request, List<User> users) {
                text.setText(ctx.user().getFirstName());
                ImageData imageData = ctx.db.utility.image(ctx.user());
                if(imageData != null)
                    icon.setImage(Images.convert(Images.resize(imageData.getImage(), -1, 45)));
                else
                    icon.setImage(image);
            }
        });
    }

}
