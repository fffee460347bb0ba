/*
 * Launches the application's Boot class as the TestFX primary stage and checks the login window:
 * its title, its fade-in, the store and theme combo boxes, and how picking a theme restyles the
 * scene and the text colour. The stages are cleaned up after each test, so the next launch starts
 * with no window left open.
 */
package com.landarel;

import static org.junit.jupiter.api.Assertions.*;

import com.landarel.util.StoreConfig;
import com.landarel.util.css.Stylesheet;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.ComboBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

class BootTest extends FxRobot {

	@AfterEach
	void close() throws Exception {
		// Closes every stage the test opened, so a later setupApplication does not find the
		// previous login window still showing.
		FxToolkit.cleanupStages();
	}

	@Test
	@SuppressWarnings("unchecked")
	void startOpensTheLoginWindowWithStoresAndThemes() throws Exception {
		Stage stage = FxToolkit.registerPrimaryStage();
		FxToolkit.setupApplication(Boot.class);
		assertEquals("four.o | Login", stage.getTitle());
		// start returns at once and the window then fades in
		assertTrue(stage.getOpacity() < 1d);
		// Waits up to ten seconds for the fade to finish; the opacity check just above only holds
		// because it runs before the animation ends.
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> stage.getOpacity() == 1d);
		Set<ComboBox> boxes = lookup("#login-box").queryAllAs(ComboBox.class);
		// Both combo boxes share the id login-box, so each is told apart by the type of its first
		// item; this needs both lists to be non-empty, or get(0) throws.
		ComboBox<StoreConfig> stores = boxes.stream().filter(b -> b.getItems().get(0) instanceof StoreConfig).findFirst().orElseThrow();
		ComboBox<Stylesheet> themes = boxes.stream().filter(b -> b.getItems().get(0) instanceof Stylesheet).findFirst().orElseThrow();
		assertEquals(StoreConfig.values().length, stores.getItems().size());
		assertEquals(StoreConfig.TRAINING, stores.getValue());
		assertEquals(Stylesheet.values().length, themes.getItems().size());
		interact(() -> themes.setValue(Stylesheet.LIGHT));
		assertTrue(stage.getScene().getStylesheets().get(0).endsWith("style-light.css"));
		// a stand-alone Text takes the theme's text colour: dark on Light, light on Average and Dark
		Text title = lookup(n -> n instanceof Text && "four.o".equals(((Text) n).getText())).queryAs(Text.class);
		for (Stylesheet theme : Stylesheet.values()) {
			interact(() -> themes.setValue(theme));
			// A fill brightness above 0.5 counts as light text, so the expected result is true for
			// every theme except LIGHT.
			assertEquals(theme != Stylesheet.LIGHT, ((Color) title.getFill()).getBrightness() > 0.5, theme.name());
		}
	}
}
