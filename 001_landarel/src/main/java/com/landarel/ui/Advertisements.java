/*
 * Gives the split map pane one named view, "Email", built on demand by a Callable that returns a
 * grid holding one button. Pressing the button composes a message from the logged-in user to that
 * same user. It sends the message on a worker thread through a batch service wrapping a SendGrid
 * sender keyed from the hosts configuration, then reports the result in an alert back on the
 * JavaFX thread.
 */
package com.landarel.ui;

import com.landarel.db.account.User;
import com.landarel.email.BasicBatchService;
import com.landarel.email.BatchEmailService;
import com.landarel.email.Email;
import com.landarel.email.EmailBuilder;
import com.landarel.email.SendGridService;
import com.landarel.email.impl.BasicEmailBody;
import com.landarel.io.AppContext;
import com.landarel.net.Hosts;
import com.landarel.ui.control.HorizontalSplitMapPane;
import com.landarel.util.layout.Dialogs;
import com.landarel.util.layout.Layouts;

import java.util.HashMap;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.layout.GridPane;

public class Advertisements extends HorizontalSplitMapPane {
    public Advertisements(AppContext ctx) {
        // Double-brace initialisation: an anonymous HashMap subclass whose instance initializer
        // fills the map before it reaches the superclass constructor.
        super(new HashMap<String, Callable<Node>>(){{
            put("Email", () -> {
                GridPane pane = Layouts.createSingleColumnGrid(1);
                Button test = new Button("Send Test Email");
                Layouts.centerGridComponent(test);
                pane.add(test, 0, 0);
                // Sends a test e-mail to the logged-in user and says whether it went.
                test.setOnAction((event) -> {
                    // The user is read here, on the FX thread, and then captured by the worker and
                    // by both alerts.
                    User user = ctx.user();
                    // Stays disabled until the result comes back, so repeated clicks cannot start
                    // overlapping sends.
                    test.setDisable(true);
                    // Sending is network work, so it runs off the JavaFX Application Thread and
                    // the UI stays responsive.
                    new Thread(() -> {
                        boolean sent;
                        try {
                            Email email = new EmailBuilder()
                                    .setFrom(user.getEmail())
                                    .setSubject("Test Email")
                                    .setBody(new BasicEmailBody("<div><p>This is a test email.</p></div>"))
                                    .addRecipient(user.getFirstName() + " " + user.getLastName(), user.getEmail())
                                    .build();
                            sent = new BatchEmailService(new BasicBatchService(), new SendGridService(Hosts.get("sendgrid.key"))).send(email);
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                            sent = false;
                        }
                        // Copied into a final local because sent is assigned on two paths and the
                        // lambda needs an effectively final value.
                        final boolean success = sent;
                        // Re-enabling the button and showing alerts touch scene nodes, so both are
                        // posted back to the FX thread.
                        Platform.runLater(() -> {
                            test.setDisable(false);
                            if (success)
                                Dialogs.alert(Alert.AlertType.INFORMATION, "Test Email", "Test Email Sent", "A test email was sent to " + user.getEmail() + ".").show();
                            else
                                Dialogs.alert(Alert.AlertType.ERROR, "Test Email", "Test Email Failed", "The test email to " + user.getEmail() + " could not be sent.").show();
                        });
                    }).start();
                });
                return pane;
            });
        }});
    }
}
