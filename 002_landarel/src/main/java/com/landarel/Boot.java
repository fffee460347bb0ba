/*
 * Starts the JavaFX application: main sets a system property and the Hibernate log level, then
 * launch hands control to start, which builds a fixed-size login window around LoginPane. The
 * window's icon and stylesheet are loaded from the classpath root before it is shown and faded in.
 */
package com.landarel;

import com.landarel.ui.LoginPane;

import java.util.logging.Logger;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * Main class for launching the application.
 *
 */
public class Boot extends Application {
    /**
     * Main.
     * @param args The command line arguments passed to the application
     */
    public static void main(String[] args) {
        // Set before launch so the property is already in place when the JavaFX toolkit starts.
        System.setProperty("glass.accessible.force", "false");
        Logger.getLogger("org.hibernate").setLevel(java.util.logging.Level.ALL);

        Application.launch(args);
    }

    @Override
    public void start(Stage primaryStage) throws Exception {
        primaryStage.setTitle("four.o | Login");
        primaryStage.setResizable(false);

        // Closing the window ends both the JavaFX runtime and the whole JVM with status 0.
        primaryStage.setOnCloseRequest(event -> {
            Platform.exit();
            System.exit(0);
        });

        primaryStage.getIcons().add(new Image(ClassLoader.getSystemResource("tutor-icon.png").toExternalForm()));

        Scene scene = new Scene(new LoginPane(primaryStage));
        scene.getStylesheets().add(ClassLoader.getSystemResource("style.css").toExternalForm());

        primaryStage.setScene(scene);

        // The window starts fully transparent. The timeline below brings it to full opacity over
        // one second while start returns, so the frames of the fade render.
        primaryStage.setOpacity(0.0);
        primaryStage.centerOnScreen();
        primaryStage.show();

        // fade the window in
        new Timeline(new KeyFrame(Duration.seconds(1.0), new KeyValue(primaryStage.opacityProperty(), 1.0))).play();
    }
}
