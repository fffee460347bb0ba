/*
 * Drives the Time Card screen end to end through its dialogs and checks each outcome in the
 * database through ctx().db. Each test opens the screen and opens a dialog with show. It types
 * into fields found by prompt text with fill, confirms with apply, then waits for the clock or
 * errand lists to refresh before asserting. show fires its button later on the FX thread, because
 * the dialog blocks that call while it waits for an answer; answer waits for pending FX events so
 * the state the next assertion reads has settled.
 */
package com.landarel.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.landarel.db.account.User;
import com.landarel.db.employee.ErrandSession;
import com.landarel.db.employee.OvertimeSession;
import com.landarel.db.employee.WorkSession;
import com.landarel.db.transaction.ErrandPurchase;
import com.landarel.util.AudioClip;
import com.landarel.util.db.ErrandType;

import java.io.BufferedInputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioSystem;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

class TimeCardTest extends LoggedInTest {

	private static final String EMPLOYEE = "employee@company.example";

	@Test
	void clockInAndOutAndAdditionalHours() throws Exception {
		// Each clip's stream must decode as audio; the BufferedInputStream gives the mark and
		// reset support AudioSystem needs to detect the format.
		for (AudioClip clip : AudioClip.values()) {
			assertNotNull(AudioSystem.getAudioInputStream(new BufferedInputStream(clip.stream())), clip.name());
		}
		open("Time Card");
		User employee = ctx().db.select(User.class).equals("email", EMPLOYEE).first();
		// The employee starts off the clock, so clocking in produces a visible move between the
		// two lists to wait for.
		assertTrue(names("Off The Clock").contains(employee.toTableString()));

		DialogPane in = show("Clock In");
		fill(in, "E-mail", EMPLOYEE, "Password", "CHANGE_ME");
		apply(in);
		// The lists refresh asynchronously after Apply, so the test polls instead of asserting
		// right away.
		waitUntil(() -> names("On The Clock").contains(employee.toTableString()));
		assertFalse(names("Off The Clock").contains(employee.toTableString()));
		assertTrue(ctx().db.utility.clockedIn(employee));

		DialogPane out = show("Clock Out");
		fill(out, "E-mail", EMPLOYEE, "Password", "CHANGE_ME");
		apply(out);
		waitUntil(() -> names("Off The Clock").contains(employee.toTableString()));
		assertFalse(ctx().db.utility.clockedIn(employee));
		// Clocking out keeps the work session and closes it by setting its end date.
		assertNotNull(ctx().db.select(WorkSession.class).equals("user", employee).first().getEndDate());

		DialogPane hours = show("Additional Hours");
		// No hours field is filled, yet the saved session is expected to last one hour; the wage
		// text "12.50" must come back as 12.5f.
		fill(hours, "E-mail", EMPLOYEE, "Password", "CHANGE_ME", "Description", "Inventory", "Wage", "12.50");
		apply(hours);
		OvertimeSession overtime = ctx().db.select(OvertimeSession.class).equals("user", employee).first();
		assertEquals("Inventory", overtime.getDescription());
		assertEquals(12.5f, overtime.getWage());
		assertEquals(TimeUnit.HOURS.toMillis(1), overtime.getDuration());
	}

	@Test
	void wrongPasswordOrUnknownEmailIsRefused() throws Exception {
		open("Time Card");
		User employee = ctx().db.select(User.class).equals("email", EMPLOYEE).first();
		DialogPane in = show("Clock In");
		// One open dialog takes both bad pairs in turn: a wrong password for a known e-mail, then
		// an unknown e-mail. Each must raise Invalid Credentials and leave the dialog open.
		for (String[] credentials : new String[][] { { EMPLOYEE, "wrong" }, { "nobody@company.example", "CHANGE_ME" } }) {
			fill(in, "E-mail", credentials[0], "Password", credentials[1]);
			apply(in);
			answer(dialog("Invalid Credentials"), ButtonType.OK);
			assertTrue(in.getScene().getWindow().isShowing(), "the dialog stays open");
		}
		// After the refusals, cancelling must leave the employee clocked out.
		answer(in, ButtonType.CANCEL);
		assertFalse(ctx().db.utility.clockedIn(employee));

		DialogPane hours = show("Additional Hours");
		fill(hours, "E-mail", EMPLOYEE, "Password", "wrong", "Description", "Inventory", "Wage", "12.50");
		apply(hours);
		answer(dialog("Invalid Credentials"), ButtonType.OK);
		assertTrue(hours.getScene().getWindow().isShowing(), "the entered hours stay");
		answer(hours, ButtonType.CANCEL);
		// Failed credentials followed by Cancel must save no overtime session.
		assertNull(ctx().db.select(OvertimeSession.class).equals("user", employee).first());
	}

	@Test
	void errandIsStartedAndCompletedWithItsPurchases() throws Exception {
		open("Time Card");
		press("Errands");
		DialogPane start = show("Start Errand");
		fill(start, "E-mail", EMPLOYEE, "Password", "CHANGE_ME", "Description", "Lunch run", "Money Taken", "20.00");
		apply(start);
		ErrandSession errand = ctx().db.select(ErrandSession.class).equals("description", "Lunch run").first();
		assertEquals(20f, errand.getMoneyTaken());
		assertNull(errand.getEndDate());
		assertEquals(List.of(errand.toTableString()), names("Active Errands"));

		// Selecting on the FX thread makes Complete Errand act on this errand.
		interact(() -> list("Active Errands").getSelectionModel().select(0));
		DialogPane complete = show("Complete Errand");
		// Worked numbers: 7.50 + 2.25 = 9.75 spent out of 20.00 taken leaves 10.25, and the dialog
		// must show all three before Apply. Office supplies is left empty.
		fill(complete, "Password", "CHANGE_ME", "Food And Drink", "7.50", "Miscellaneous", "2.25");
		assertTrue(texts(complete).containsAll(List.of("$20.00", "$9.75", "$10.25")), texts(complete).toString());
		apply(complete);
		waitUntil(() -> names("Completed Errands").contains(errand.toTableString()));
		assertTrue(names("Active Errands").isEmpty());
		assertNotNull(ctx().db.select(ErrandSession.class).equals("id", errand.getId()).first().getEndDate());
		List<ErrandPurchase> purchases = ctx().db.select(ErrandPurchase.class).find();
		// One purchase row per filled amount: two here, none for the empty office supplies type.
		assertEquals(2, purchases.size(), "no purchase for a type left empty");
		for (ErrandPurchase purchase : purchases) {
			assertEquals(errand.getId(), purchase.getSession().getId());
			assertFalse(purchase.isFinalized());
			assertEquals(purchase.getType() == ErrandType.FOOD_AND_DRINK ? 7.5f : 2.25f, purchase.getAmount());
			assertNotEquals(ErrandType.OFFICE_SUPPLIES, purchase.getType());
		}
	}

	/** The list under the title label. */
	@SuppressWarnings("unchecked")
	private ListView<Object> list(String title) {
		// Matches a ListView whose parent VBox has a Label with this title as its first child, so
		// the title alone picks the list.
		return lookup(n -> n instanceof ListView && n.getParent() instanceof VBox
				&& ((VBox) n.getParent()).getChildren().get(0) instanceof Label label && title.equals(label.getText())).queryAs(ListView.class);
	}

	/** The texts of the list's items as its cells show them. */
	private List<String> names(String title) {
		// Pending FX updates are flushed first so the items read reflect the last action.
		WaitForAsyncUtils.waitForFxEvents();
		return list(title).getItems().stream().map(item -> ((com.landarel.io.Data) item).toTableString()).toList();
	}

	/** Fires the button later (its dialog waits) and returns the dialog it opens. */
	private DialogPane show(String text) {
		ButtonBase button = lookup(n -> n instanceof ButtonBase && text.equals(((ButtonBase) n).getText())).queryAs(ButtonBase.class);
		Platform.runLater(button::fire);
		// The Start Errand button opens a dialog headed Errand Creator rather than its own text,
		// so that one name is mapped.
		return dialog(text.equals("Start Errand") ? "Errand Creator" : text);
	}

	/** Types into the dialog's fields by prompt text: prompt, value, prompt, value, ... */
	private void fill(DialogPane pane, String... values) {
		interact(() -> {
			// Values come in prompt/value pairs; an odd count makes values[i + 1] run past the
			// array.
			for (int i = 0; i < values.length; i += 2) {
				String prompt = values[i];
				from(pane).lookup((Node n) -> n instanceof TextField && prompt.equals(((TextField) n).getPromptText())).queryAs(TextField.class).setText(values[i + 1]);
			}
		});
	}

	private List<String> texts(DialogPane pane) {
		// Collects every label in the dialog so the test can check computed totals shown as text.
		return from(pane).lookup((Node n) -> n instanceof Label).queryAllAs(Label.class).stream().map(Label::getText).toList();
	}

	private void apply(DialogPane pane) {
		answer(pane, ButtonType.APPLY);
	}

	private void answer(DialogPane pane, ButtonType type) {
		// The fire runs inside interact, and the wait that follows lets any dialog or list change
		// it causes finish before the caller goes on.
		interact(() -> ((Button) pane.lookupButton(type)).fire());
		WaitForAsyncUtils.waitForFxEvents();
	}
}
