package com.landarel;

import com.landarel.ui.UpdaterPane;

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
 * Alternate JavaFX application entry point. Performs the initial bootloading and updating for the application <b>four.o</b>.
 * 
 * @see Boot
 *
 */
public class Loader extends Application {

    /**
     * Initializes the JavaFX application <b>four.o</b>'s loader.
     * 
     * @param args
     *            One or more JavaFX runtime parameters.
     * 
     */
    public static void main(String... args) {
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
        stage.setTitle("four.o | Loader");
        stage.setResizable(false);
        stage.setOnCloseRequest(event -> {
            Platform.exit();
            System.exit(0);
        });

        // Add the icon to the stage window
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        stage.getIcons().add(new Image(loader.getResource("tutor-icon.png").toExternalForm()));

        // Add the contents of the window
        Scene scene = new Scene(new UpdaterPane(stage));
        scene.getStylesheets().add(loader.getResource("style-dark.css").toExternalForm());
        stage.setScene(scene);

        // Display the window
        stage.setOpacity(0d);
        stage.centerOnScreen();
        stage.show();
        new Timeline(new KeyFrame(Duration.seconds(1d), new KeyValue(stage.opacityProperty(), 1d))).play();
    }

}
