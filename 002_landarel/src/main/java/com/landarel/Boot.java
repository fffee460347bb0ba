/*
 * Starts the JavaFX application: main sets a system property and the Hibernate log level, then
 * launch hands control to start, which builds a fixed-size login window around LoginPane. The
 * window's icon and stylesheet are loaded from the classpath root before it is shown and faded in.
 */
package com.landarel;

import com.landarel.ui.LoginPane;

import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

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

        // The window starts fully transparent. The loop below adds 0.05 opacity every 50 ms, so it
        // takes about 20 steps, roughly one second, to reach full opacity. Math.min caps the last
        // step at 1.0 so the loop ends.
        primaryStage.setOpacity(0.0);
        primaryStage.centerOnScreen();
        primaryStage.show();

        // fade the window in
        while(primaryStage.getOpacity() < 1.0) {
            primaryStage.setOpacity(Math.min(1.0, primaryStage.getOpacity() + 0.05));
            Thread.sleep(50);
        }
    }
}
