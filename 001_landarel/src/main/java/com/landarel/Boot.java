package com.landarel;

import com.landarel.ui.LoginPane;
import com.landarel.util.css.StylesheetSwitcher;

import java.util.logging.Level;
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
 * Default JavaFX application entry point. Performs the initial bootloading for the application <b>four.o</b>.
 * 
 * @see Loader
 *
 */
public class Boot extends Application {

    /**
     * Initializes the JavaFX application <b>four.o</b>.
     * 
     * @param args
     *            One or more JavaFX runtime parameters.
     * 
     */
    public static void main(String[] args) {

        // Turn off forced accessibility support in the JavaFX glass toolkit
        System.setProperty("glass.accessible.force", "false");

        // Enable all log output from the Hibernate library
        Logger.getLogger("org.hibernate").setLevel(Level.ALL);

        // Launch the application
        launch(args);

    }

    /**
     * Starts and prepares the stage for the JavaFX application <b>four.o</b>.
     * 
     * @param stage
     *            A dialog window for this application.
     * 
     * @see Stage
     * 
     */
    @Override
    public void start(Stage stage) throws Exception {

        // Update the window's properties
        stage.setTitle("four.o | Login");
        stage.setResizable(false);
        stage.setOnCloseRequest(event -> {
            Platform.exit();
            System.exit(0);
        });

        // Add the icon to the stage window
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        stage.getIcons().add(new Image(loader.getResource("tutor-icon.png").toExternalForm()));

        // Add the contents of the window
        Scene scene = new Scene(new LoginPane(stage));
        StylesheetSwitcher.getDefault().add(scene);
        stage.setScene(scene);

        // Display the window
        stage.setOpacity(0d);
        stage.centerOnScreen();
        stage.show();
        new Timeline(new KeyFrame(Duration.seconds(1d), new KeyValue(stage.opacityProperty(), 1d))).play();
    }
}
