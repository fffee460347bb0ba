/*
 * Builds the settings screen as four named sections, each created by a Callable that returns a
 * vertical FlowPane of icon buttons, each paired with a text that shows the current value. In the
 * printer, camera and cash register sections, right-clicking the text lists the devices that are
 * found; choosing one stores its name under a configuration key and saves at once. Each of those
 * rows also starts a thread that rereads the key every 500 ms while the pane is visible, updates
 * the text and marks it with the btn-warning style when the named device cannot be found. The
 * System section only shows values that are read once when it is built.
 */
package com.landarel.ui;

import com.landarel.awt.Camera;
import com.landarel.awt.Printer;
import com.landarel.db.Store;
import com.landarel.db.Terminal;
import com.landarel.db.User;
import com.landarel.io.AppContext;
import com.landarel.io.EntryQueryBuilder;
import com.landarel.util.Time;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Text;

/**
 * Contains configuration entries, such as
 *  - Printer Mappings
 *  - Camera Settings
 *  - Register Configuration
 */
public class Settings extends HorizontalSplitMapPane {

    public Settings(AppContext ctx) {
        // A LinkedHashMap keeps insertion order, so iterating it gives Printers, Cameras, Cash
        // Register, System in that order.
        super(new LinkedHashMap<String, Callable<Node>>() {{
            put("Printers", () -> {
                final FlowPane pane = new FlowPane();
                pane.setOrientation(Orientation.VERTICAL);
                pane.setVgap(20);
                pane.setPadding(new Insets(15, 15, 15, 15));

                // One Image is shared by every preset button's ImageView in this section.
                final Image image = new Image(ClassLoader.getSystemResource("printer-sm.png").toExternalForm());

                // Preset printers
                final Text presetText = new Text("Preset Printers");
                presetText.setId("section-title");
                pane.getChildren().add(presetText);
                // Maps each row label to the configuration key that row reads and writes; for
                // example, the Receipt row stores its choice under printer.receipt.
                final Map<String,String> presetMapping = new LinkedHashMap<>() {{
                    put("Card", "printer.card");
                    put("Document", "printer.document");
                    put("Receipt", "printer.receipt");
                }};

                final GridPane presets = new GridPane();
                presets.setHgap(20);
                presets.setVgap(10);
                // Row index in the grid: each entry puts its button in column 0 and its
                // current-printer text in column 1.
                int i = 0;
                for (Map.Entry<String,String> entry: presetMapping.entrySet()) {
                    final Button button = new Button(entry.getKey());
                    final ImageView view = new ImageView();
                    view.setImage(image);
                    button.setGraphic(view);
                    button.setMaxWidth(125);
                    button.setContentDisplay(ContentDisplay.TOP);
                    button.setId("settings-button");
                    // Shows "None" until the polling thread first sees a value; if the lookup
                    // returns null, it equals the thread's initial lastPrinter, so the text keeps
                    // saying "None".
                    final Text currentPrinter = new Text("None");
                    currentPrinter.setId("c-text");
                    currentPrinter.setOnMouseClicked(event -> {
                        // Only a right click opens the menu, and the menu is rebuilt on every
                        // click, so it lists whatever printers the lookup returns at that moment.
                        if (event.getButton() != MouseButton.SECONDARY)
                            return;
                        final ContextMenu menu = new ContextMenu();
                        menu.setAutoHide(true);
                        for (Printer printer: ctx.printers.lookup()) {
                            final MenuItem item = new MenuItem(printer.name());
                            item.setOnAction(actionEvent -> {
                                // Only the configuration is written here; the text is updated by
                                // the polling thread within about half a second.
                                ctx.configuration.store(entry.getValue(), printer.name());
                                ctx.configuration.save();
                            });
                            menu.getItems().add(item);
                        }
                        // The menu opens below the text, shifted 30 px to the left.
                        menu.show(currentPrinter, Side.BOTTOM, -30, 0);
                    });
                    // Thread to check if current printer is valid
                    new Thread(new Runnable() {
                        String lastPrinter = null;
                        @Override public void run() {
                            while (pane.isVisible()) {
                                final String current = ctx.configuration.lookup(entry.getValue());
                                final boolean present = ctx.printers.lookup(current) != null;
                                // Style changes are posted to the JavaFX thread; the class is
                                // added only when absent, so it is never listed twice.
                                Platform.runLater(() -> {
                                    if (present)
                                        currentPrinter.getStyleClass().remove("btn-warning"); // remove warning style
                                    else if (!currentPrinter.getStyleClass().contains("btn-warning"))
                                        currentPrinter.getStyleClass().add("btn-warning"); // add warning style
                                });
                                // The text is posted only when the stored name changes, and
                                // lastPrinter is read and written only by this thread. The "(not
                                // present)" suffix is fixed at that moment, so a printer that
                                // vanishes under the same name changes only the style, not the
                                // text.
                                if (!Objects.equals(current, lastPrinter)) {
                                    Platform.runLater(() -> currentPrinter.setText(current + (present ? "" : " (not present)")));
                                    lastPrinter = current;
                                }
                                Time.sleep(500L);
                            }
                        }
                    }).start();
                    presets.add(button, 0, i);
                    presets.add(currentPrinter, 1, i);
                    ++i;
                }
                pane.getChildren().add(presets);

                return pane;
            });
            // Single camera row backed by the "camera" configuration key, chosen from the camera
            // lookup.
            put("Cameras", () -> {
                final FlowPane pane = new FlowPane();
                pane.setOrientation(Orientation.VERTICAL);
                pane.setVgap(20);
                pane.setPadding(new Insets(15, 15, 15, 15));

                final Image image = new Image(ClassLoader.getSystemResource("video-camera.png").toExternalForm());

                // Preset cameras
                final Text presetText = new Text("Preset Cameras");
                presetText.setId("section-title");
                pane.getChildren().add(presetText);

                final GridPane presets = new GridPane();
                presets.setHgap(20);
                presets.setVgap(10);
                final Button defaultCamera = new Button("Web Camera");
                final ImageView cameraView = new ImageView();
                cameraView.setImage(image);
                defaultCamera.setGraphic(cameraView);
                defaultCamera.setMaxWidth(125);
                defaultCamera.setContentDisplay(ContentDisplay.TOP);
                defaultCamera.setId("settings-button");
                final Text currentCamera = new Text("None");
                currentCamera.setId("c-text");
                currentCamera.setOnMouseClicked(event -> {
                    if (event.getButton() != MouseButton.SECONDARY)
                        return;
                    final ContextMenu menu = new ContextMenu();
                    menu.setAutoHide(true);
                    for (Camera camera: ctx.cameras.lookup()) {
                        final MenuItem item = new MenuItem(camera.name());
                        item.setOnAction(actionEvent -> {
                            ctx.configuration.store("camera", camera.name());
                            ctx.configuration.save();
                        });
                        menu.getItems().add(item);
                    }
                    menu.show(currentCamera, Side.BOTTOM, -30, 0);
                });
                // Thread to check if current camera is valid
                new Thread(new Runnable() {
                    String lastCamera = null;
                    @Override public void run() {
                        while (pane.isVisible()) {
                            final String current = ctx.configuration.lookup("camera");
                            final boolean present = ctx.cameras.lookup(current) != null;
                            Platform.runLater(() -> {
                                if (present)
                                    currentCamera.getStyleClass().remove("btn-warning"); // remove warning style
                                else if (!currentCamera.getStyleClass().contains("btn-warning"))
                                    currentCamera.getStyleClass().add("btn-warning"); // add warning style
                            });
                            if (!Objects.equals(current, lastCamera)) {
                                // Unlike the printer rows, no "(not present)" suffix is added;
                                // only the warning style marks a missing camera.
                                Platform.runLater(() -> currentCamera.setText(current));
                                lastCamera = current;
                            }
                            Time.sleep(500L);
                        }
                    }
                }).start();
                presets.add(defaultCamera, 0, 0);
                presets.add(currentCamera, 1, 0);
                pane.getChildren().add(presets);

                return pane;
            });
            // The cash drawer is picked from the printer list and stored under the "cashdrawer"
            // key; its presence is also checked against the printers.
            put("Cash Register", () -> {
                final FlowPane pane = new FlowPane();
                pane.setOrientation(Orientation.VERTICAL);
                pane.setVgap(20);
                pane.setPadding(new Insets(15, 15, 15, 15));

                final Image image = new Image(ClassLoader.getSystemResource("cash-register-sm.png").toExternalForm());

                final Text presetText = new Text("Preset Cash Registers");
                presetText.setId("section-title");
                pane.getChildren().add(presetText);

                final GridPane presets = new GridPane();
                presets.setHgap(20);
                presets.setVgap(10);
                final Button defaultCashRegister = new Button("Cash Register");
                final ImageView cameraView = new ImageView();
                cameraView.setImage(image);
                defaultCashRegister.setGraphic(cameraView);
                defaultCashRegister.setMaxWidth(125);
                defaultCashRegister.setContentDisplay(ContentDisplay.TOP);
                defaultCashRegister.setId("settings-button");
                final Text currentRegister = new Text("None");
                currentRegister.setId("c-text");
                currentRegister.setOnMouseClicked(event -> {
                    if (event.getButton() != MouseButton.SECONDARY)
                        return;
                    final ContextMenu menu = new ContextMenu();
                    menu.setAutoHide(true);
                    for (Printer printer: ctx.printers.lookup()) {
                        final MenuItem item = new MenuItem(printer.name());
                        item.setOnAction(actionEvent -> {
                            ctx.configuration.store("cashdrawer", printer.name());
                            ctx.configuration.save();
                        });
                        menu.getItems().add(item);
                    }
                    menu.show(currentRegister, Side.BOTTOM, -30, 0);
                });
                // Thread to check if current printer is valid
                new Thread(new Runnable() {
                    String lastRegister = null;
                    @Override public void run() {
                        while (pane.isVisible()) {
                            final String current = ctx.configuration.lookup("cashdrawer");
                            final boolean present = ctx.printers.lookup(current) != null;
                            Platform.runLater(() -> {
                                if (present)
                                    currentRegister.getStyleClass().remove("btn-warning"); // remove warning style
                                else if (!currentRegister.getStyleClass().contains("btn-warning"))
                                    currentRegister.getStyleClass().add("btn-warning"); // add warning style
                            });
                            if (!Objects.equals(current, lastRegister)) {
                                Platform.runLater(() -> currentRegister.setText(current));
                                lastRegister = current;
                            }
                            Time.sleep(500L);
                        }
                    }
                }).start();
                presets.add(defaultCashRegister, 0, 0);
                presets.add(currentRegister, 1, 0);
                pane.getChildren().add(presets);

                return pane;
            });
            // Read-only section: no click handlers or threads, so each value reflects the moment
            // this Callable ran.
            put("System", () -> {
                final FlowPane pane = new FlowPane();
                pane.setOrientation(Orientation.VERTICAL);
                pane.setVgap(20);
                pane.setPadding(new Insets(15, 15, 15, 15));

                final Text presetText = new Text("Terminal");
                presetText.setId("section-title");
                pane.getChildren().add(presetText);

                final GridPane presets = new GridPane();
                presets.setHgap(20);
                presets.setVgap(10);

                // Store
                final Image image4 = new Image(ClassLoader.getSystemResource("id.png").toExternalForm());
                final Button button4 = new Button("Store");
                final ImageView view4 = new ImageView();
                view4.setImage(image4);
                button4.setGraphic(view4);
                button4.setMaxWidth(125);
                button4.setContentDisplay(ContentDisplay.TOP);
                button4.setId("settings-button");
                // The store nickname comes from the current terminal's store.
                final Store store = ctx.terminal().getStore();
                final Text text4 = new Text(store.getNickname());
                text4.setId("c-text");
                presets.add(button4, 0, 0);
                presets.add(text4, 1, 0);

                final Image image = new Image(ClassLoader.getSystemResource("id.png").toExternalForm());
                final Button button = new Button("Id");
                final ImageView view = new ImageView();
                view.setImage(image);
                button.setGraphic(view);
                button.setMaxWidth(125);
                button.setContentDisplay(ContentDisplay.TOP);
                button.setId("settings-button");
                // The system-id value is shown as is and also used below as the address to look up
                // the Terminal record.
                final String terminalId = ctx.configuration.lookup("system-id");
                final Text text = new Text(terminalId);
                text.setId("c-text");
                presets.add(button, 0, 1);
                presets.add(text, 1, 1);

                // Takes the first Terminal whose address equals the system id; none found shows
                // "Disconnected", otherwise "Terminal" followed by its id.
                final Terminal terminal = (Terminal) ((EntryQueryBuilder) ctx.db.select(Terminal.class)
                    .equals("address", terminalId))
                    .first();
                final Image image2 = new Image(ClassLoader.getSystemResource("pencil.png").toExternalForm());
                final Button button2 = new Button("Name");
                final ImageView view2 = new ImageView();
                view2.setImage(image2);
                button2.setGraphic(view2);
                button2.setMaxWidth(125);
                button2.setContentDisplay(ContentDisplay.TOP);
                button2.setId("settings-button");
                final Text text2 = new Text(terminal == null ? "Disconnected" : ("Terminal " + terminal.getId()));
                text2.setId("c-text");
                presets.add(button2, 0, 2);
                presets.add(text2, 1, 2);

                // may be null if terminal is null
                final User user = terminal == null ? null : terminal.getLastUser();
                final Image image3 = new Image(ClassLoader.getSystemResource("user-sm.png").toExternalForm());
                final Button button3 = new Button("User");
                final ImageView view3 = new ImageView();
                view3.setImage(image3);
                button3.setGraphic(view3);
                button3.setMaxWidth(125);
                button3.setContentDisplay(ContentDisplay.TOP);
                button3.setId("settings-button");
                // Shows the first name of the terminal's last user, or "No user" when there is no
                // terminal or no last user.
                final Text text3 = new Text(user == null ? "No user" : user.getFirstName());
                text3.setId("c-text");
                presets.add(button3, 0, 3);
                presets.add(text3, 1, 3);

                pane.getChildren().add(presets);

                return pane;
            });
        }});
    }

}
