/*
 * Drives the logged-in dashboard and logs out. The first test checks the module buttons, the
 * clock-in and the written settings file, goes into a module and back, then logs out and expects
 * the user clocked out. The second test ends the user's open work sessions, then expects a module
 * to be denied while Time Card still opens.
 */
package com.landarel.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.landarel.db.account.User;
import com.landarel.db.account.UserType;
import com.landarel.util.Directory;

import java.nio.file.Files;
import java.util.Date;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.PasswordField;

import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

class LoginTest extends LoggedInTest {

	@Test
	void loginNavigateAndLogoutWithClockOut() throws Exception {
		assertEquals("four.o | Home [Training Mode]", stage.getTitle());
		for (String module : new String[] { "Time Card", "Cash Register", "Users", "Beta Module", "Admissions", "Vouchers",
				"Advertising", "Schedule", "Reports", "Payments", "Database", "Settings" }) {
			assertTrue(lookup(n -> n instanceof Button && module.equals(((Button) n).getText())).tryQuery().isPresent(), module);
		}
		User user = ctx().user();
		assertTrue(ctx().db.utility.clockedIn(user));
		// The settings file must name both the training store and its address, so the choice made
		// at setup was written out.
		String settings = Files.readString(Directory.home("40andgo").file("40andgo.xml").toPath());
		assertTrue(settings.contains(">TRAINING<") && settings.contains(">Example Avenue<"), settings);

		open("Users");
		interact(() -> lookup(n -> n instanceof Hyperlink && "Home".equals(((Hyperlink) n).getText())).queryAs(Hyperlink.class).fire());
		waitUntil(() -> stage.getTitle().startsWith("four.o | Home"));

		Button logout = lookup("#clear-button").queryAs(Button.class);
		// runLater rather than interact, since logout shows a dialog that holds the handler;
		// closeDialogs is polled until it has found and pressed one.
		Platform.runLater(logout::fire);
		waitUntil(() -> closeDialogs() != null);
		// the window fades while the UI thread goes on, so it is seen half faded
		double[] opacity = { 1d };
		// Opacity is read on the FX thread each poll; a value strictly between 0 and 1 proves the
		// fade was caught midway.
		waitUntil(() -> (opacity[0] = WaitForAsyncUtils.waitForAsyncFx(5000, stage::getOpacity)) > 0d && opacity[0] < 1d);
		waitUntil(() -> "four.o | Login".equals(stage.getTitle()) && stage.getScene().getRoot() instanceof LoginPane);
		assertFalse(ctx().db.utility.clockedIn(user));
	}

	@Test
	void accessDeniedWhenNotClockedIn() throws Exception {
		// Giving every open session an end date and saving them leaves the user clocked out while
		// still logged in.
		ctx().db.saveOrUpdate(ctx().db.utility.openSessions(ctx().user()).stream().peek(s -> s.setEndDate(new Date())).toArray(com.landarel.db.employee.WorkSession[]::new));
		press("Users");
		assertEquals("Access Denied", closeDialogs());
		assertTrue(stage.getTitle().startsWith("four.o | Home"));
		open("Time Card");
	}
}
