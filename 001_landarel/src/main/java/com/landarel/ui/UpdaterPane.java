/*
 * Shows a splash screen while a background thread fetches the application jar from the configured
 * update URL into a directory under the home folder. It then starts that jar as a separate java
 * process and fades this window out before exiting. The download is skipped when the cached jar
 * already has the size the server reports. A failed download falls back to launching the cached
 * jar if one exists.
 */
package com.landarel.ui;

import com.landarel.net.Hosts;
import com.landarel.util.Directory;
import com.landarel.util.Time;
import com.landarel.util.layout.Layouts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Executors;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.util.Duration;

public class UpdaterPane extends GridPane {

	public UpdaterPane(Stage stage){
		Layouts.createUniformGrid(this, 1, 1);
		setAlignment(Pos.CENTER);
		setHgap(10);
		setVgap(10);
		setPadding(new Insets(20, 20, 10, 20));
		
		Text scenetitle = new Text("four.o");
		scenetitle.setId("nav-title");
		
		GridPane.setHalignment(scenetitle, HPos.CENTER);
		
		ProgressIndicator indicator = new ProgressIndicator(-1);
		indicator.setPrefHeight(100);
		indicator.setPrefWidth(100);
		
		Label info = new Label("Downloading");
		
		// Cycles the trailing dots of the status text
		Timeline timeline = new Timeline(new KeyFrame(Duration.ZERO, event -> {
			String text = info.getText();
			int index = text.indexOf(".");
			if (index == -1){
				info.setText(text+".");
				return;
			}
			int count = text.substring(index).length();
			if (count <= 2){
				info.setText(text+".");
			} else info.setText(text.substring(0, index));
		}), new KeyFrame(Duration.millis(400)));
		timeline.setCycleCount(Timeline.INDEFINITE);
		timeline.play();
		
		VBox box = new VBox(10); box.setAlignment(Pos.CENTER); box.getChildren().addAll(scenetitle, indicator, info);
		add(box, 0, 0);
		
		Directory directory = Directory.home("40andgo");
		File pos = directory.file("four.o-pos.jar");
		File temp = directory.file("four.o-pos-temp.jar");
		
		Platform.runLater(() -> {
			Executors.newSingleThreadExecutor().execute(new Runnable(){
				@Override
				public void run() {
					try {
						URL url = new URL(Hosts.get("update.url"));
						URLConnection connection = url.openConnection();
						long size = connection.getContentLengthLong();
						
						// Downloads when the cache is missing or its length differs from
						// Content-Length. An unknown length of -1 never matches a file's length,
						// so the jar is always downloaded and the size check below is skipped.
						if (!pos.exists() || pos.length() != size){
							long downloaded;
							try (FileOutputStream fos = new FileOutputStream(temp);
									ReadableByteChannel rbc = Channels.newChannel(url.openStream())) {
								downloaded = fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
							}
							if (size >= 0 && downloaded != size)
								throw new IllegalStateException("Failed to download full jar file.");
							
							// The jar is written to the temp file first and then moved over the
							// cached jar, so a failed or partial download never replaces it. The
							// delete below does nothing once the file has been moved.
							Files.move(temp.toPath(), pos.toPath(), StandardCopyOption.REPLACE_EXISTING);
						}
						
						temp.delete();
						
						Platform.runLater(() -> {
							timeline.stop();
							info.setText("Download completed.");
						});

						Time.sleep(1000);
						
						Platform.runLater(() -> {
							timeline.playFromStart();
							info.setText("Initializing.");
						});
						
						Runtime.getRuntime().exec(new String[]{"java", "-jar", pos.toPath().toString()});
						
						Platform.runLater(() -> fadeOut(stage));
					} catch (Exception e) {
						temp.delete();
						e.printStackTrace();
						
						Platform.runLater(() -> {
							timeline.stop();
							info.setText("Unable to download.");
						});
						
						// The cached jar is launched only if it exists. Either way the window
						// fades and the process exits.
						if (pos.exists()){
							Time.sleep(500);
							Platform.runLater(() -> {
								info.setText("Initializing from cache.");
								timeline.playFromStart();
							});
							try {
								Runtime.getRuntime().exec(new String[]{"java", "-jar", pos.toPath().toString()});
							} catch(IOException ioe){ ioe.printStackTrace(); }
						}
						
						Platform.runLater(() -> fadeOut(stage));
					}
				}
			});
		});
		
	}
	
	private static void fadeOut(Stage stage){
		// Lowers opacity by 0.05 every 50 ms, so from full opacity the fade takes about 20 steps,
		// one second. Math.max clamps at 0 so the exit check is reached, and then both JavaFX and
		// the JVM stop.
		Timeline fade = new Timeline(new KeyFrame(Duration.millis(50), event -> {
			double delta = 0.05;
			stage.setOpacity(Math.max(0, stage.getOpacity()-delta));
			if (stage.getOpacity() <= 0){
				Platform.exit();
				System.exit(0);
			}
		}));
		fade.setCycleCount(Timeline.INDEFINITE);
		fade.play();
	}
	
}
