/*
 * Drives the Database editor, Settings, Payments and Advertising screens. Database rows are edited
 * through the editor dialog opened from a row's "Edit" button, and the test then polls the
 * database until the change is stored. Settings maps the receipt printer through a context menu,
 * and the test checks that a new Configuration reads the mapping back before clearing it for other
 * tests. Advertising sends a test email to the URL set in the sendgrid.url property and checks the
 * recorded request, then sends again after stopping the receiver to get the failure alert.
 * editorConstraints checks which classes EditorGroup allows to be edited, deleted or created, and
 * that required fields block applying.
 */
package com.landarel.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.landarel.db.edu.Course;
import com.landarel.db.location.Address;
import com.landarel.db.edu.Holiday;
import com.landarel.editor.EditorGroup;
import com.landarel.io.LandarelDatabase;
import com.landarel.db.account.User;
import com.landarel.util.Configuration;

import java.util.List;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

import sendgrid.SendGridStandIn;

/** Database editor, Settings, Payments and Advertising from the dashboard. */
class DatabaseSettingsTest extends LoggedInTest {

	@Test
	void editsDeletesMapsPrinterAndSendsTestEmail() throws Exception {
		// the training store has no holiday; one is made to be deleted
		ctx().db.saveOrUpdate(new Holiday("Spring Break", new java.util.Date(), new java.util.Date()));
		open("Database");
		press("Course");
		Course course = (Course) rows().getItems().get(0);
		DialogPane editor = edit(course, "Course Editor");
		// The third text field of the Course Editor holds the hourly price.
		interact(() -> fields(editor).get(2).setText("25.5"));
		apply(editor);
		// The save happens after apply returns, so the database is polled rather than read once.
		waitUntil(() -> dbCourse(course).getHourlyDefaultPrice() == 25.5f);

		// a zipcode keeps its leading zero
		press("Address");
		Address address = (Address) rows().getItems().get(0);
		DialogPane addressEditor = edit(address, "Address Editor");
		// The fourth text field holds the zipcode, stored as text.
		interact(() -> fields(addressEditor).get(3).setText("02134"));
		apply(addressEditor);
		LandarelDatabase db = ctx().db;
		waitUntil(() -> "02134".equals(db.select(Address.class).equals("id", address.getId()).first().getZipcode()));

		press("Holiday");
		TableView<Object> holidayTable = rows();
		// The count is taken before the delete, so table and database can each be checked for
		// exactly one row fewer.
		int holidays = holidayTable.getItems().size();
		assertTrue(holidays > 0);
		Button delete = lookup(n -> n instanceof Button && "Delete".equals(((Button) n).getText()) && n.isVisible()).queryAs(Button.class);
		interact(delete::fire);
		assertEquals(holidays - 1, ctx().db.select(Holiday.class).find().size());
		assertEquals(holidays - 1, holidayTable.getItems().size());

		press("Home");
		open("Settings");
		Text receipt = lookup(n -> n instanceof Text && "c-text".equals(n.getId())).queryAllAs(Text.class).stream()
				.reduce((a, b) -> b).get(); // Card, Document, Receipt
		// A secondary click on the receipt text opens the menu of printers; the "PDF" item is then
		// found among the open ContextMenu windows.
		interact(() -> Event.fireEvent(receipt, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.SECONDARY, 1,
				false, false, false, false, false, false, true, false, false, false, null)));
		MenuItem pdf = Window.getWindows().stream().filter(w -> w instanceof ContextMenu).map(w -> (ContextMenu) w)
				.flatMap(m -> m.getItems().stream()).filter(i -> "PDF".equals(i.getText())).findFirst().get();
		interact(pdf::fire);
		waitUntil(() -> "PDF".equals(receipt.getText()));
		// the next start reads the mapping back from 40andgo.xml
		assertEquals("PDF", new Configuration(ctx()).lookup(Configuration.RECEIPT_PRINTER));
		assertEquals("PDF", ctx().receiptPrinter().name());
		// the other test classes start with no printer mapped
		ctx().configuration.store(Configuration.RECEIPT_PRINTER, "");
		ctx().configuration.save();
		press("System");
		// The System page shows the configured system id.
		assertTrue(shows(ctx().configuration.lookup(Configuration.SYSTEM_ID)));

		press("Home");
		// Payments is only opened on the way to Advertising.
		open("Payments");

		SendGridStandIn standIn = SendGridStandIn.start(0);
		// The started receiver's URL is where the test email is posted, and requests() records
		// what arrives there.
		System.setProperty("sendgrid.url", standIn.url());
		try {
			press("Home");
			open("Advertising");
			press("Send Test Email");
			// Polls until the "Test Email Sent" alert can be closed.
			waitUntil(() -> "Test Email Sent".equals(closeDialogs()) || !standIn.requests().isEmpty() && "Test Email Sent".equals(closeDialogs()));
			assertEquals(1, standIn.requests().size());
			assertEquals("t@t.example", standIn.requests().get(0).first("from"));
			assertTrue(standIn.requests().get(0).first("x-smtpapi").contains("t@t.example"));

			standIn.stop();
			// With the receiver stopped the send fails, and "Test Email Failed" is shown.
			press("Send Test Email");
			waitUntil(() -> "Test Email Failed".equals(closeDialogs()));
		} finally {
			// Stopped again and the property cleared even if an assertion fails, so no later test
			// sends to this URL.
			standIn.stop();
			System.clearProperty("sendgrid.url");
		}
	}

	@Test
	void editorConstraints() throws Exception {
		EditorGroup group = EditorGroup.getGroup();
		assertTrue(group.canEdit(Course.class));
		// Courses can be edited but not deleted or created; holidays can be deleted; users are not
		// in the group at all.
		assertFalse(group.canDelete(Course.class));
		assertFalse(group.canCreate(Course.class));
		assertTrue(group.canDelete(Holiday.class));
		assertFalse(group.contains(User.class));

		open("Database");
		press("Course");
		Course course = (Course) rows().getItems().get(0);
		float price = course.getHourlyDefaultPrice();
		DialogPane editor = edit(course, "Course Editor");
		interact(() -> {
			// Name and hourly price are emptied, so applying is refused with one line per required
			// field.
			fields(editor).get(0).setText("");
			fields(editor).get(2).setText("");
		});
		apply(editor);
		DialogPane error = dialog("Creation Error");
		assertEquals("Course name is required.\nCourse hourly price is required.", error.getContentText());
		interact(() -> ((Button) error.lookupButton(error.getButtonTypes().get(0))).fire());
		// After the error is closed the editor is still open; cancelling it leaves the stored
		// course unchanged.
		assertTrue(editor.getScene().getWindow().isShowing());
		Platform.runLater(() -> ((Button) editor.lookupButton(ButtonType.CANCEL)).fire());
		WaitForAsyncUtils.waitForFxEvents();
		assertEquals(price, dbCourse(course).getHourlyDefaultPrice());
		assertEquals(course.getName(), dbCourse(course).getName());

		// an empty table says so
		press("Holiday");
		// The training store has no holiday, so the table shows its placeholder label.
		waitUntil(() -> rows().getPlaceholder() instanceof Label && "No content in table".equals(((Label) rows().getPlaceholder()).getText()));
	}

	private Course dbCourse(Course course) {
		// Checked exceptions become IllegalStateException so this can be called inside waitUntil
		// conditions.
		try {
			return ctx().db.select(Course.class).equals("id", course.getId()).first();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private TableView<Object> rows() {
		TableView<Object> table = lookup(n -> n instanceof TableView && n.isVisible()).queryAs(TableView.class);
		// Waits until rows are loaded or the empty-table placeholder shows, so callers don't see a
		// table still filling.
		waitUntil(() -> !table.getItems().isEmpty() || table.getPlaceholder() instanceof Label);
		return table;
	}

	/** Fires the "Edit" button of this row and waits for the editor dialog. */
	private DialogPane edit(Object item, String header) {
		// The Edit button's grandparent is its TableCell, and the button is matched by that cell's
		// row item.
		Button edit = lookup(n -> n instanceof Button && "Edit".equals(((Button) n).getText()) && n.isVisible()
				&& n.getParent().getParent() instanceof javafx.scene.control.TableCell
				&& item.equals(((javafx.scene.control.TableCell<?, ?>) n.getParent().getParent()).getTableRow().getItem()))
				.queryAs(Button.class);
		Platform.runLater(edit::fire);
		return dialog(header);
	}

	private List<TextField> fields(DialogPane pane) {
		// A fixed list in lookup order, so fields can be picked by index.
		return List.copyOf(from(pane.getContent()).lookup(".text-field").queryAllAs(TextField.class));
	}

	private void apply(DialogPane pane) {
		// The press is queued because the action may open a dialog, such as "Creation Error", that
		// callers then look for.
		Platform.runLater(() -> ((Button) pane.lookupButton(ButtonType.APPLY)).fire());
		WaitForAsyncUtils.waitForFxEvents();
	}
}
