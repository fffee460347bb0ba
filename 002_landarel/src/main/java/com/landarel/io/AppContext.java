/*
 * Builds and holds the application-wide services: a database configured with every entity class
 * and the store's settings, the hardware wrappers for cash drawer, printers and cameras, the
 * JavaFX stage, and the logged-in user and terminal. Construction runs in a fixed order: database
 * first, then optional training data, a cache listener that keeps the current user fresh, and
 * finally hardware and the lookup configuration. Device accessors resolve a named device through
 * configuration keys on every call, so a changed setting takes effect on the next call.
 */
package com.landarel.io;

import com.landarel.awt.Camera;
import com.landarel.awt.CashDrawer;
import com.landarel.awt.Printer;
import com.landarel.awt.PrinterCashDrawer;
import com.landarel.db.Address;
import com.landarel.db.Admission;
import com.landarel.db.BetaCheck;
import com.landarel.db.Building;
import com.landarel.db.CardIssue;
import com.landarel.db.CardPrint;
import com.landarel.db.Check;
import com.landarel.db.Classroom;
import com.landarel.db.Commission;
import com.landarel.db.Course;
import com.landarel.db.CourseRoutine;
import com.landarel.db.CourseSection;
import com.landarel.db.Enrollment;
import com.landarel.db.ErrandPurchase;
import com.landarel.db.ErrandSession;
import com.landarel.db.Exam;
import com.landarel.db.ExamSessionGroupLayout;
import com.landarel.db.ExamSessionLayout;
import com.landarel.db.Fund;
import com.landarel.db.Holiday;
import com.landarel.db.ImageData;
import com.landarel.db.Login;
import com.landarel.db.OnlineSale;
import com.landarel.db.OvertimeSession;
import com.landarel.db.Payment;
import com.landarel.db.Product;
import com.landarel.db.Professor;
import com.landarel.db.PurchasedPass;
import com.landarel.db.PurchasedTicket;
import com.landarel.db.Rebate;
import com.landarel.db.Referral;
import com.landarel.db.Room;
import com.landarel.db.RoomAssignment;
import com.landarel.db.Sale;
import com.landarel.db.SeasonPass;
import com.landarel.db.Semester;
import com.landarel.db.SemesterCourse;
import com.landarel.db.SessionLayout;
import com.landarel.db.Store;
import com.landarel.db.Terminal;
import com.landarel.db.Transaction;
import com.landarel.db.TutoringAssignment;
import com.landarel.db.TutoringSession;
import com.landarel.db.User;
import com.landarel.db.UserType;
import com.landarel.db.Voucher;
import com.landarel.db.WorkSession;
import com.landarel.util.Configuration;
import com.landarel.util.StoreConfig;

import javafx.stage.Stage;

public class AppContext {
	public final LandarelDatabase db;
	public final Configuration configuration;
	public final CashDrawer drawer;
	public final Printers printers;
	public final Cameras cameras;
	public final Stage stage;
	
	private final StoreConfig config;
	private User user;
	private Terminal terminal;
	
	/**
	 * Throws IllegalArgumentException when either argument is null; any failure while the database
	 * is built propagates as the declared Exception.
	 */
	public AppContext(Stage stage, StoreConfig config) throws Exception {
		if (stage == null || config == null) {
			throw new IllegalArgumentException();
		}
		
		this.stage = stage;
		this.config = config;
		this.db = new LandarelDatabase(new PreloadedConfiguration(
				Address.class,
				Admission.class,
				BetaCheck.class,
				Building.class,
				CardIssue.class,
				CardPrint.class,
				Check.class,
				Classroom.class,
				Commission.class,
				Course.class,
				CourseRoutine.class,
				CourseSection.class,
				Enrollment.class,
				ErrandPurchase.class,
				ErrandSession.class,
				Exam.class,
				ExamSessionLayout.class,
				ExamSessionGroupLayout.class,
				Fund.class,
				Holiday.class,
				ImageData.class,
				Login.class,
				OnlineSale.class,
				OvertimeSession.class,
				Payment.class,
				Professor.class,
				Product.class,
				Professor.class,
				PurchasedPass.class,
				PurchasedTicket.class,
				Rebate.class,
				Referral.class,
				Room.class,
				RoomAssignment.class,
				Sale.class,
				SeasonPass.class,
				Semester.class,
				SemesterCourse.class,
				SessionLayout.class,
				Store.class,
				Terminal.class,
				Transaction.class,
				TutoringAssignment.class,
				TutoringSession.class,
				User.class,
				UserType.class,
				Voucher.class,
				WorkSession.class
		).configure(config.configuration()));

		// Training data is loaded only for the TRAINING store configuration, and only once the
		// database exists.
		if (config == StoreConfig.TRAINING) TrainingConfiguration.load(db);

		// When the cache receives User rows, the one whose id matches the logged-in user replaces
		// it; with no match, the same object is set again. Either way user(...) also rewrites the
		// terminal's last user. No user is logged in during construction, so the listener returns
		// early while configuration is still unassigned.
		this.db.cache.addListener(User.class, (request, data) -> {
			User user = this.user();
			
			if (user == null) return;
			
			for (User u : data) {
				if (u.getId() == user.getId()) user = u;
			}
			
			this.user(user);
		});
		
		this.drawer = new PrinterCashDrawer();
		this.printers = new Printers();
		this.cameras = new Cameras();
		this.configuration = new Configuration(this);
	}
	
	public StoreConfig config() { return config; }
	public Terminal terminal() { return terminal; }
	
	public void terminal(Terminal terminal) { this.terminal = terminal; }
	
	public User user() { return user; }
	
	/**
	 * Passing null clears the field and stops, leaving the terminal row untouched. Otherwise the
	 * terminal whose address equals the system-id setting records this user as its last user and
	 * is written back. This context's own terminal field is not changed here.
	 */
	public void user(User user) {
		this.user = user;
		
		if (user == null) return;

		// update the user logged into that terminal
		String terminalId = this.configuration.lookup("system-id");
		Terminal terminal = this.db.select(Terminal.class).equals("address", terminalId).find().first();
		
		if (terminal == null) return;
		
		terminal.setLastUser(user);
		
		db.update(terminal);
	}
	
	/**
	 * Builds a new drawer around the printer named by the cashdrawer setting on every call,
	 * separate from the drawer field, and returns null when no printer has that name.
	 */
	public CashDrawer cashDrawer() {
		String drawer = configuration.lookup("cashdrawer");
		Printer printer = printers.lookup(drawer);
		if (printer == null) return null;
		return new PrinterCashDrawer(printer);
	}
	
	public Camera camera() {
		return cameras.lookup(configuration.lookup("camera"));
	}
	public Printer cardPrinter() {
		return printers.lookup(configuration.lookup("printer.card"));
	}
	
	public Printer documentPrinter() {
		return printers.lookup(configuration.lookup("printer.document"));
	}
	
	public Printer receiptPrinter() {
		return printers.lookup(configuration.lookup("printer.receipt"));
	}
}
