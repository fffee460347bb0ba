/*
 * Builds the main window shown after login: a top bar with breadcrumbs on the left, and the user's
 * first name, picture and a logout button on the right, above a center area that is swapped
 * whenever the navigation moves. A navigation listener builds each link's pane from the supplied
 * map and keeps it for reuse. The logout button may clock the user out, then fades the stage out,
 * puts a LoginPane in the scene and fades back in. A listener on the User cache keeps the name and
 * picture in step with the current user.
 */
package com.landarel.ui;

import com.landarel.db.ImageData;
import com.landarel.db.User;
import com.landarel.db.WorkSession;
import com.landarel.io.AppContext;
import com.landarel.io.CacheListener;
import com.landarel.io.CacheRequest;
import com.landarel.util.AudioClip;
import com.landarel.util.Callable;
import com.landarel.util.Dialogs;
import com.landarel.util.Images;
import com.landarel.util.NavEvent;
import com.landarel.util.NavLink;
import com.landarel.util.Navigation;
import com.landarel.util.NavigationListener;
import com.landarel.util.WavPlayer;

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
import javafx.scene.control.Dialog;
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

    public NavPane(
        AppContext ctx,
        User user,
        Stage stage,
        Scene scene,
        Navigation navigation,
        Map<NavLink, Callable<Pane>> panes
    ) {
        // user, stage and scene are not checked here; user is read as soon as the name label is
        // built.
        if (ctx == null || navigation == null || panes == null)
            throw new IllegalArgumentException();

        // Breadcrumbs
        final Breadcrumbs breadcrumbs = new Breadcrumbs(navigation);
        breadcrumbs.setPadding(new Insets(5,5,5,5));
        // Runs on every navigation move; the map below belongs to this listener alone and holds at
        // most one built pane per link.
        navigation.addNavigationListener(new NavigationListener() {
            final Map<NavLink,Pane> cache = new HashMap<>();
            @Override public void onMove(NavEvent event) {
                // The link named Admissions has clear() called on every visit, before its pane is
                // looked up or built.
                if ("Admissions".equals(event.getCurrent().getName()))
                    event.getCurrent().clear();

                breadcrumbs.update(navigation);
                // The old center is detached first, so a cached pane can later be set as center
                // again while it has no other parent.
                final Node center = NavPane.this.getCenter();
                if (center != null) {
                    NavPane.this.getChildren().remove(center);
                    NavPane.this.setCenter(null);
                }
                final Pane pane;
                // REFRESH always rebuilds through the Callable and overwrites the cached entry,
                // while other moves reuse the cached pane. For example, going to A, then B, then
                // back to A shows the same A instance with its state kept.
                if (event.getType() != NavEvent.Type.REFRESH && cache.containsKey(event.getCurrent())) {
                    pane = cache.get(event.getCurrent());
                }else {
                    // Every link the navigation can reach needs an entry in panes; a missing one
                    // makes get return null and call() fail.
                    pane = panes.get(event.getCurrent()).call();
                    cache.put(event.getCurrent(), pane);
                }

                // A Callable that returns null leaves the center empty, and because that null is
                // also cached, later non-REFRESH visits stay empty too.
                if (pane == null)
                    return;
                NavPane.this.setCenter(pane);
            }
        });

        // Column one stretches to take spare width for the breadcrumbs; column two is
        // right-aligned, never grows and is capped at 200 px for the user box.
        GridPane top = new GridPane();
        final ColumnConstraints column1 = new ColumnConstraints();
        column1.setFillWidth(true);
        column1.setHgrow(Priority.ALWAYS);
        final ColumnConstraints column2 = new ColumnConstraints();
        column2.setFillWidth(false);
        column2.setHalignment(HPos.RIGHT);
        column2.setHgrow(Priority.NEVER);
        column2.setMaxWidth(200);
        top.getColumnConstraints().addAll(column1, column2);
        GridPane.setHalignment(breadcrumbs, HPos.CENTER);
        top.add(breadcrumbs, 0, 0);

        FlowPane pane = new FlowPane(10, 10);
        pane.setPadding(new Insets(5,5,5,5));
        pane.setAlignment(Pos.CENTER);

        final Text text = new Text(user.getFirstName());
        text.setId("c-text");
        pane.getChildren().add(text);
        // Default picture from the user.png resource, resized to 45 px high; it is replaced below
        // when the database holds an image for this user.
        Image profPic = Images.convert(Images.resize(Images.convert(new Image(ClassLoader.getSystemResource("user.png").toExternalForm())), -1, 45));
        final ImageData data = ctx.db.utility.image(user);
        if (data != null)
            profPic = Images.convert(Images.resize(data.getImage(), -1, 45));
        final ImageView icon = new ImageView(profPic);
        pane.getChildren().add(icon);
        Button logout;
        // Any failure while loading the logout.png icon falls back to a plain text button.
        try {
            logout = new Button(
                "",
                new ImageView(Images.convert(ImageIO.read(ClassLoader.getSystemResourceAsStream("logout.png"))))
            );
            logout.setId("clear-button");
        }catch (Exception e) {
            logout = new Button("Logout");
        }
        logout.setOnAction(event -> {
            // The clock-out question appears only when the current user is clocked in; logging out
            // goes ahead whatever the answer.
            if (ctx.db.utility.clockedIn(ctx.user())) {
                final Dialog<ButtonType> dialog = Dialogs.dialog(
                    "Clock Out",
                    "Clock Out",
                    "Would you like to clock out as well as logout?",
                    ButtonType.APPLY,
                    ButtonType.CANCEL
                );
                // APPLY maps to itself and every other outcome maps to null, so the Optional is
                // empty on cancel or close.
                dialog.setResultConverter(buttonType -> (buttonType == ButtonType.APPLY) ? buttonType : null);
                final Optional<ButtonType> type = dialog.showAndWait();
                if (type.isPresent()) {
                    // Every open session gets the same end time and all are saved in one call.
                    final Set<WorkSession> sessions = ctx.db.utility.openSessions(ctx.user());
                    final Date date = new Date();
                    for (WorkSession session: sessions)
                        session.setEndDate(date);
                    ctx.db.saveOrUpdate(sessions);
                }
            }
            WavPlayer.play(AudioClip.SO_LONG_BOWSER);
            // A timeline lowers the opacity to 0 over half a second while the UI thread keeps
            // rendering the frames of the fade.
            final Timeline fadeOut = new Timeline(new KeyFrame(Duration.millis(500), new KeyValue(stage.opacityProperty(), 0)));
            fadeOut.setOnFinished(done -> {
                // The root is swapped while the stage is invisible, and the window is then restored at
                // the same rate.
                scene.setRoot(new LoginPane(stage));
                stage.setTitle("four.o | Login");
                stage.setMaximized(false);
                stage.centerOnScreen();
                new Timeline(new KeyFrame(Duration.millis(500), new KeyValue(stage.opacityProperty(), 1))).play();
            });
            fadeOut.play();
        });
        pane.getChildren().add(logout);
        top.add(pane, 1, 0);
        setTop(top);

        // The first center is built directly rather than through the listener's cache, so the
        // first move back to this link builds a new pane.
        setCenter(panes.get(navigation.getCurrent()).call());
        // Any User cache request refreshes the label and picture from ctx.user() rather than the
        // constructor's user, falling back to the default picture, which is built once in the
        // field below.
        ctx.db.cache.addListener(User.class, new CacheListener<User>() {
            final Image image = Images.convert(Images.resize(Images.convert(new Image(ClassLoader.getSystemResource("user.png").toExternalForm())), -1, 45));
            @Override
            public void onRequest(CacheRequest<User> request, List<User> users) {
                text.setText(ctx.user().getFirstName());
                final ImageData userData = ctx.db.utility.image(ctx.user());
                if (userData != null)
                    icon.setImage(Images.convert(Images.resize(userData.getImage(), -1, 45)));
                else
                    icon.setImage(image);
            }
        });
    }

}
