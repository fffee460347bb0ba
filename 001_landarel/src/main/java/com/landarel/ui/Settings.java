/*
 * Builds the settings screen as four named sections: Printers, Cameras, Cash Register and System.
 * Each section is a factory in an insertion-ordered map that is passed to the split-pane
 * superclass. In the device sections, right-clicking a status text lists the devices the context
 * reports, then stores the chosen name in the configuration and saves it. Each time such a pane is
 * given a non-null scene, a daemon thread polls that configuration key and posts presence styling
 * and label changes to the FX thread with Platform.runLater. The System section reads its store,
 * terminal id, terminal row and last user once, when its factory runs.
 */
package com.landarel.ui;

import com.landarel.awt.Camera;
import com.landarel.awt.Printer;
import com.landarel.db.account.User;
import com.landarel.db.location.Store;
import com.landarel.db.location.Terminal;
import com.landarel.io.AppContext;
import com.landarel.ui.control.HorizontalSplitMapPane;
import com.landarel.util.Time;
import com.landarel.util.css.StylesheetSwitcher;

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

public class Settings extends HorizontalSplitMapPane {
    public Settings(AppContext ctx) {
        // The LinkedHashMap keeps the sections in the order they are put, and double-brace
        // initialization fills it in an anonymous subclass. Because each value is a
        // Callable<Node>, a section's nodes are built only when the superclass calls it, not when
        // Settings is constructed.
        super(new LinkedHashMap<String, Callable<Node>>() {{
            put("Printers", () -> {
                FlowPane pane = new FlowPane();
                pane.setOrientation(Orientation.VERTICAL);
                pane.setVgap(20);
                pane.setPadding(new Insets(15, 15, 15, 15));
                // The icon must be on the system classpath; if getSystemResource returns null,
                // toExternalForm throws and this factory call fails.
                Image image = new Image(ClassLoader.getSystemResource("printer-sm.png").toExternalForm());

                Text presetText = new Text("Preset Printers");
                presetText.setId("section-title");
                pane.getChildren().add(presetText);

                // Display label -> configuration key
                Map<String, String> presetMapping = new LinkedHashMap<>();
                presetMapping.put("Card", "printer.card");
                presetMapping.put("Document", "printer.document");
                presetMapping.put("Receipt", "printer.receipt");

                GridPane presets = new GridPane();
                presets.setHgap(20);
                presets.setVgap(10);

                // Grid row index: one row per preset in map order, so Card is row 0, Document row
                // 1 and Receipt row 2.
                int i = 0;
                for (Map.Entry<String, String> entry : presetMapping.entrySet()) {
                    Button button = new Button(entry.getKey());
                    ImageView view = new ImageView();
                    view.setImage(image);
                    StylesheetSwitcher.getDefault().add(view);
                    button.setGraphic(view);
                    button.setMaxWidth(125);
                    button.setContentDisplay(ContentDisplay.TOP);
                    button.setId("settings-button");

                    // "None" stays on screen until a poller sees a configured name or a change in
                    // presence.
                    Text currentPrinter = new Text("None");
                    currentPrinter.setId("c-text");

                    // Right-click offers the available printers for this preset
                    currentPrinter.setOnMouseClicked(event -> {
                        if (event.getButton() != MouseButton.SECONDARY) return;

                        ContextMenu menu = new ContextMenu();
                        menu.setAutoHide(true);
                        // The menu is rebuilt on every right-click, so it lists whatever printers
                        // the lookup returns at that moment; an empty lookup shows an empty menu.
                        for (Printer printer : ctx.printers.lookup()) {
                            MenuItem item = new MenuItem(printer.name());
                            item.setOnAction(actionEvent -> {
                                // The entry is captured per row, so choosing a printer on the
                                // Receipt row writes the "printer.receipt" key. The label is not
                                // changed here; the poller picks up the new value on its next
                                // pass.
                                ctx.configuration.store(entry.getValue(), printer.name());
                                ctx.configuration.save();
                            });
                            menu.getItems().add(item);
                        }

                        // Anchors the menu below the status text, shifted 30 pixels to the left.
                        menu.show(currentPrinter, Side.BOTTOM, -30d, 0d);
                    });

                    // Polls the configured printer while the pane is visible
                    pane.sceneProperty().addListener((obs, oldScene, newScene) -> {
                        // No thread is started when the pane leaves its scene; the old thread's
                        // loop then stops because getScene() no longer matches the scene it
                        // captured.
                        if (newScene == null) return;
                    // A new thread starts on every scene attachment, and each preset row registers
                    // its own listener, so one attachment starts three printer pollers.
                    Thread poller = new Thread(new Runnable() {
                        // Per-poller memory of the last shown state. It starts as null and absent,
                        // so an unset key with no device never triggers a text update, and the
                        // label keeps "None".
                        String lastPrinter = null;
                        boolean lastPresent = false;

                        @Override
                        public void run() {
                            // Runs only while the pane is visible and still in the scene captured
                            // when the thread started. Once the pane is hidden, only a later scene
                            // change starts a new poller.
                            while (pane.isVisible() && pane.getScene() == newScene) {
                                String current = ctx.configuration.lookup(entry.getValue());
                                boolean present = ctx.printers.lookup(current) != null;

                                // The warning class is reconciled on every pass. The contains
                                // check matters because a style class list accepts duplicates, so
                                // adding the class each time would stack copies.
                                Platform.runLater(() -> {
                                    if (present) {
                                        currentPrinter.getStyleClass().remove("btn-warning");
                                    } else if (!currentPrinter.getStyleClass().contains("btn-warning")) {
                                        currentPrinter.getStyleClass().add("btn-warning");
                                    }
                                });
                                // The text is only re-posted when the name or its presence
                                // changes. For example, "X" shown as "X (not present)" turns into
                                // "X" when the printer appears, and stays that way without further
                                // posts while nothing changes.
                                if (!Objects.equals(current, lastPrinter) || present != lastPresent) {
                                    Platform.runLater(() -> {
                                        currentPrinter.setText(current + (present ? "" : " (not present)"));
                                    });
                                    lastPrinter = current;
                                    lastPresent = present;
                                }
                                // Pauses between polls with Time.sleep(500).
                                Time.sleep(500);
                            }
                        }
                    });
                    // Daemon threads do not keep the JVM running after the UI exits.
                    poller.setDaemon(true);
                    poller.start();
                    });

                    // Button in column 0, status text in column 1, on the preset's row.
                    presets.add(button, 0, i);
                    presets.add(currentPrinter, 1, i);
                    i++;
                }
                pane.getChildren().add(presets);
                return pane;
            });

            // Builds one fixed preset, whose selection is stored under the "camera" key.
            put("Cameras", () -> {
                FlowPane pane = new FlowPane();
                pane.setOrientation(Orientation.VERTICAL);
                pane.setVgap(20);
                pane.setPadding(new Insets(15, 15, 15, 15));
                Image image = new Image(ClassLoader.getSystemResource("video-camera.png").toExternalForm());

                Text presetText = new Text("Preset Cameras");
                presetText.setId("section-title");
                pane.getChildren().add(presetText);

                GridPane presets = new GridPane();
                presets.setHgap(20);
                presets.setVgap(10);

                Button defaultCamera = new Button("Web Camera");
                ImageView cameraView = new ImageView();
                cameraView.setImage(image);
                StylesheetSwitcher.getDefault().add(cameraView);
                defaultCamera.setGraphic(cameraView);
                defaultCamera.setMaxWidth(125);
                defaultCamera.setContentDisplay(ContentDisplay.TOP);
                defaultCamera.setId("settings-button");

                Text currentCamera = new Text("None");
                currentCamera.setId("c-text");

                currentCamera.setOnMouseClicked(event -> {
                    if (event.getButton() != MouseButton.SECONDARY) return;

                    ContextMenu menu = new ContextMenu();
                    menu.setAutoHide(true);
                    // Lists the cameras from the context's camera lookup, rebuilt on each
                    // right-click.
                    for (Camera camera : ctx.cameras.lookup()) {
                        MenuItem item = new MenuItem(camera.name());
                        item.setOnAction(actionEvent -> {
                            // Writes the chosen camera name and saves the configuration; the
                            // poller updates the label afterwards.
                            ctx.configuration.store("camera", camera.name());
                            ctx.configuration.save();
                        });
                        menu.getItems().add(item);
                    }

                    menu.show(currentCamera, Side.BOTTOM, -30d, 0d);
                });

                pane.sceneProperty().addListener((obs, oldScene, newScene) -> {
                    if (newScene == null) return;
                // Same polling pattern as the printers, but only the name is remembered. The label
                // shows the raw name, and absence is signalled only by the btn-warning class.
                Thread poller = new Thread(new Runnable() {
                    String lastCamera = null;

                    @Override
                    public void run() {
                        while (pane.isVisible() && pane.getScene() == newScene) {
                            String current = ctx.configuration.lookup("camera");
                            boolean present = ctx.cameras.lookup(current) != null;

                            Platform.runLater(() -> {
                                if (present) {
                                    currentCamera.getStyleClass().remove("btn-warning");
                                } else if (!currentCamera.getStyleClass().contains("btn-warning")) {
                                    currentCamera.getStyleClass().add("btn-warning");
                                }
                            });
                            // lastCamera starts as null, so an unset "camera" key never replaces
                            // the initial "None" text.
                            if (!Objects.equals(current, lastCamera)) {
                                Platform.runLater(() -> {
                                    currentCamera.setText(current);
                                });
                                lastCamera = current;
                            }
                            Time.sleep(500);
                        }
                    }
                });
                // Marked as a daemon so it does not block JVM shutdown.
                poller.setDaemon(true);
                poller.start();
                });

                presets.add(defaultCamera, 0, 0);
                presets.add(currentCamera, 1, 0);
                pane.getChildren().add(presets);
                return pane;
            });

            // Builds one fixed preset, whose selection is stored under the "cashdrawer" key.
            put("Cash Register", () -> {
                FlowPane pane = new FlowPane();
                pane.setOrientation(Orientation.VERTICAL);
                pane.setVgap(20);
                pane.setPadding(new Insets(15, 15, 15, 15));
                Image image = new Image(ClassLoader.getSystemResource("cash-register-sm.png").toExternalForm());

                Text presetText = new Text("Preset Cash Registers");
                presetText.setId("section-title");
                pane.getChildren().add(presetText);

                GridPane presets = new GridPane();
                presets.setHgap(20);
                presets.setVgap(10);

                Button defaultCashRegister = new Button("Cash Register");
                ImageView cameraView = new ImageView();
                cameraView.setImage(image);
                StylesheetSwitcher.getDefault().add(cameraView);
                defaultCashRegister.setGraphic(cameraView);
                defaultCashRegister.setMaxWidth(125);
                defaultCashRegister.setContentDisplay(ContentDisplay.TOP);
                defaultCashRegister.setId("settings-button");

                Text currentRegister = new Text("None");
                currentRegister.setId("c-text");

                // The cash drawer is driven through a printer
                currentRegister.setOnMouseClicked(event -> {
                    if (event.getButton() != MouseButton.SECONDARY) return;

                    ContextMenu menu = new ContextMenu();
                    menu.setAutoHide(true);
                    // The choices come from the printer lookup, not a separate device list.
                    for (Printer printer : ctx.printers.lookup()) {
                        MenuItem item = new MenuItem(printer.name());
                        item.setOnAction(actionEvent -> {
                            // Stores the chosen printer name as the cash drawer and saves the
                            // configuration.
                            ctx.configuration.store("cashdrawer", printer.name());
                            ctx.configuration.save();
                        });
                        menu.getItems().add(item);
                    }

                    menu.show(currentRegister, Side.BOTTOM, -30d, 0d);
                });

                pane.sceneProperty().addListener((obs, oldScene, newScene) -> {
                    if (newScene == null) return;
                // Polls "cashdrawer" with the same loop-exit and daemon rules as the camera
                // poller.
                Thread poller = new Thread(new Runnable() {
                    String lastRegister = null;

                    @Override
                    public void run() {
                        while (pane.isVisible() && pane.getScene() == newScene) {
                            String current = ctx.configuration.lookup("cashdrawer");
                            // Presence is checked against the printers, matching where the menu's
                            // choices came from.
                            boolean present = ctx.printers.lookup(current) != null;

                            Platform.runLater(() -> {
                                if (present) {
                                    currentRegister.getStyleClass().remove("btn-warning");
                                } else if (!currentRegister.getStyleClass().contains("btn-warning")) {
                                    currentRegister.getStyleClass().add("btn-warning");
                                }
                            });
                            // Only name changes rewrite the text; presence only toggles the
                            // warning class.
                            if (!Objects.equals(current, lastRegister)) {
                                Platform.runLater(() -> {
                                    currentRegister.setText(current);
                                });
                                lastRegister = current;
                            }
                            Time.sleep(500);
                        }
                    }
                });
                poller.setDaemon(true);
                poller.start();
                });

                presets.add(defaultCashRegister, 0, 0);
                presets.add(currentRegister, 1, 0);
                pane.getChildren().add(presets);
                return pane;
            });

            // Unlike the device sections, nothing here is polled. Every value is read once when
            // this factory runs, so later changes appear only if the factory is called again.
            put("System", () -> {
                FlowPane pane = new FlowPane();
                pane.setOrientation(Orientation.VERTICAL);
                pane.setVgap(20);
                pane.setPadding(new Insets(15, 15, 15, 15));

                Text presetText = new Text("Terminal");
                presetText.setId("section-title");
                pane.getChildren().add(presetText);

                GridPane presets = new GridPane();
                presets.setHgap(20);
                presets.setVgap(10);

                Image storeImage = new Image(ClassLoader.getSystemResource("id.png").toExternalForm());
                Button storeButton = new Button("Store");
                ImageView storeView = new ImageView();
                storeView.setImage(storeImage);
                StylesheetSwitcher.getDefault().add(storeView);
                storeButton.setGraphic(storeView);
                storeButton.setMaxWidth(125);
                storeButton.setContentDisplay(ContentDisplay.TOP);
                storeButton.setId("settings-button");

                // A terminal without a store shows "None" instead of a nickname.
                Store store = ctx.terminal().getStore();
                Text storeText = new Text(store == null ? "None" : store.getNickname());
                storeText.setId("c-text");

                // Rows 0 to 3 hold store, id, name and user, with the button in column 0 and the
                // value in column 1.
                presets.add(storeButton, 0, 0);
                presets.add(storeText, 1, 0);

                Image idImage = new Image(ClassLoader.getSystemResource("id.png").toExternalForm());
                Button idButton = new Button("Id");
                ImageView idView = new ImageView();
                idView.setImage(idImage);
                StylesheetSwitcher.getDefault().add(idView);
                idButton.setGraphic(idView);
                idButton.setMaxWidth(125);
                idButton.setContentDisplay(ContentDisplay.TOP);
                idButton.setId("settings-button");

                // The configured "system-id" is shown as is and is also the key for the terminal
                // query below.
                String terminal_id = ctx.configuration.lookup("system-id");
                Text idText = new Text(terminal_id);
                idText.setId("c-text");

                presets.add(idButton, 0, 1);
                presets.add(idText, 1, 1);

                // Finds the terminal whose "address" column equals the configured id; a null
                // result is treated as no matching terminal.
                Terminal terminal = ctx.db.select(Terminal.class).equals("address", terminal_id).first();

                Image nameImage = new Image(ClassLoader.getSystemResource("pencil.png").toExternalForm());
                Button nameButton = new Button("Name");
                ImageView nameView = new ImageView();
                nameView.setImage(nameImage);
                StylesheetSwitcher.getDefault().add(nameView);
                nameButton.setGraphic(nameView);
                nameButton.setMaxWidth(125);
                nameButton.setContentDisplay(ContentDisplay.TOP);
                nameButton.setId("settings-button");

                // Without a matching terminal the name row reads "Disconnected"; otherwise it
                // reads "Terminal " followed by the row's id.
                Text nameText = new Text(terminal == null ? "Disconnected" : "Terminal " + terminal.getId());
                nameText.setId("c-text");

                presets.add(nameButton, 0, 2);
                presets.add(nameText, 1, 2);

                // The user depends on the terminal, so no terminal also means "No user".
                User user = terminal == null ? null : terminal.getLastUser();
                Image userImage = new Image(ClassLoader.getSystemResource("user-sm.png").toExternalForm());
                Button userButton = new Button("User");
                ImageView userView = new ImageView();
                userView.setImage(userImage);
                StylesheetSwitcher.getDefault().add(userView);
                userButton.setGraphic(userView);
                userButton.setMaxWidth(125);
                userButton.setContentDisplay(ContentDisplay.TOP);
                userButton.setId("settings-button");

                Text userText = new Text(user == null ? "No user" : user.getFirstName());
                userText.setId("c-text");

                presets.add(userButton, 0, 3);
                presets.add(userText, 1, 3);


                pane.getChildren().add(presets);
                return pane;
            });
        }});
    }
}
