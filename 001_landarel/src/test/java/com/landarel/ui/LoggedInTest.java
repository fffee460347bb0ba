package com.landarel.ui;

import com.landarel.Boot;
import com.landarel.io.AppContext;
import com.landarel.util.StoreConfig;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Starts the program from Boot, as a user would, and logs in to the training store.
 * Subclasses open their module from the dashboard.
 */
public abstract class LoggedInTest extends FxRobot {

	protected Stage stage;
	private LoginPane loginPane;

	@BeforeEach
	void startAndLogIn() throws Exception {
		stage = FxToolkit.registerPrimaryStage();
		FxToolkit.setupApplication(Boot.class);
		loginPane = (LoginPane) stage.getScene().getRoot();
		if (logsIn()) {
			// the training store, whichever store the settings file remembers
			interact(() -> lookup("#login-box").queryAllAs(ComboBox.class).stream()
					.filter(box -> box.getItems().contains(StoreConfig.TRAINING)).forEach(box -> box.setValue(StoreConfig.TRAINING)));
			login("t@t.example", "training");
			waitUntil(() -> stage.getTitle().startsWith("four.o | Home"));
			closeDialogs();
		}
	}

	@AfterEach
	void closeWindows() throws Exception {
		FxToolkit.cleanupStages();
	}

	/** Whether the test starts logged in as the training account. */
	protected boolean logsIn() {
		return true;
	}

	/** Types the credentials into the login window and presses "Login". */
	protected void login(String email, String password) {
		interact(() -> {
			lookup(".text-field").match(n -> !(n instanceof PasswordField)).queryAs(TextField.class).setText(email);
			lookup(".password-field").queryAs(PasswordField.class).setText(password);
		});
		press("Login");
	}

	/** The context the login window built, as the modules get it. */
	protected AppContext ctx() throws Exception {
		Field field = LoginPane.class.getDeclaredField("ctx");
		field.setAccessible(true);
		return (AppContext) field.get(loginPane);
	}

	/** Fires the first visible button (or link) with this text. */
	protected void press(String text) {
		ButtonBase button = lookup(n -> n instanceof ButtonBase && text.equals(((ButtonBase) n).getText()) && n.isVisible())
				.queryAs(ButtonBase.class);
		interact(button::fire);
		WaitForAsyncUtils.waitForFxEvents();
	}

	/** Opens a module from the dashboard. */
	protected void open(String module) {
		press(module);
		waitUntil(() -> stage.getTitle().startsWith("four.o | " + module));
	}

	/** Whether a Text with exactly this content shows. */
	protected boolean shows(String text) {
		return lookup(n -> n instanceof Text && text.equals(((Text) n).getText())).tryQuery().isPresent();
	}

	/** Presses the default button of every open dialog, and returns the header of the last one (or null). */
	protected String closeDialogs() {
		WaitForAsyncUtils.waitForFxEvents();
		String header = null;
		for (Window window : Window.getWindows().toArray(new Window[0])) {
			if (window.getScene() != null && window.getScene().getRoot() instanceof DialogPane) {
				DialogPane pane = (DialogPane) window.getScene().getRoot();
				header = pane.getHeaderText() != null ? pane.getHeaderText() : pane.getContentText();
				Button ok = (Button) pane.getButtonTypes().stream().map(pane::lookupButton)
						.filter(b -> ((Button) b).isDefaultButton()).findFirst().orElse(pane.lookupButton(pane.getButtonTypes().get(0)));
				interact(ok::fire);
			}
		}
		WaitForAsyncUtils.waitForFxEvents();
		return header;
	}

	/** Types an id into the visible scan field and presses Enter. */
	protected void scan(String code) {
		PasswordField field = lookup(n -> n instanceof PasswordField && n.isVisible() && "Enter ID or Scan".equals(((PasswordField) n).getPromptText())).queryAs(PasswordField.class);
		interact(() -> {
			field.setText(code);
			Event.fireEvent(field, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
		});
		WaitForAsyncUtils.waitForFxEvents();
	}

	/** Waits for the open dialog with this header and returns its pane. */
	protected DialogPane dialog(String header) {
		DialogPane[] found = new DialogPane[1];
		waitUntil(() -> {
			for (Window window : Window.getWindows().toArray(new Window[0]))
				if (window.isShowing() && window.getScene() != null && window.getScene().getRoot() instanceof DialogPane
						&& header.equals(((DialogPane) window.getScene().getRoot()).getHeaderText()))
					found[0] = (DialogPane) window.getScene().getRoot();
			return found[0] != null;
		});
		return found[0];
	}

	protected static void waitUntil(BooleanSupplier condition) {
		try {
			WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS, condition::getAsBoolean);
		} catch (Exception e) {
			throw new AssertionError("condition not met in time", e);
		}
	}
}
