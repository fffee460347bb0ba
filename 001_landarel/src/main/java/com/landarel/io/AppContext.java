package com.landarel.io;

import com.landarel.awt.Camera;
import com.landarel.awt.CashDrawer;
import com.landarel.awt.Printer;
import com.landarel.awt.PrinterCashDrawer;
import com.landarel.db.account.Admission;
import com.landarel.db.account.AdmissionCount;
import com.landarel.db.account.CardIssue;
import com.landarel.db.account.CardPrint;
import com.landarel.db.account.Enrollment;
import com.landarel.db.account.ImageData;
import com.landarel.db.account.Referral;
import com.landarel.db.account.User;
import com.landarel.db.account.UserType;
import com.landarel.db.edu.Building;
import com.landarel.db.edu.Classroom;
import com.landarel.db.edu.Course;
import com.landarel.db.edu.CourseRoutine;
import com.landarel.db.edu.CourseSection;
import com.landarel.db.edu.Exam;
import com.landarel.db.edu.ExamSessionGroupLayout;
import com.landarel.db.edu.ExamSessionLayout;
import com.landarel.db.edu.Holiday;
import com.landarel.db.edu.Professor;
import com.landarel.db.edu.Semester;
import com.landarel.db.edu.SemesterCourse;
import com.landarel.db.edu.SessionLayout;
import com.landarel.db.employee.Commission;
import com.landarel.db.employee.ErrandSession;
import com.landarel.db.employee.Login;
import com.landarel.db.employee.OvertimeSession;
import com.landarel.db.employee.RoomAssignment;
import com.landarel.db.employee.TutoringAssignment;
import com.landarel.db.employee.WorkSession;
import com.landarel.db.location.Address;
import com.landarel.db.location.Room;
import com.landarel.db.location.Store;
import com.landarel.db.location.Terminal;
import com.landarel.db.products.SeasonPass;
import com.landarel.db.products.TutoringSession;
import com.landarel.db.reports.Batch;
import com.landarel.db.transaction.BetaCheck;
import com.landarel.db.transaction.Check;
import com.landarel.db.transaction.ErrandPurchase;
import com.landarel.db.transaction.Fund;
import com.landarel.db.transaction.OnlineSale;
import com.landarel.db.transaction.Payment;
import com.landarel.db.transaction.Product;
import com.landarel.db.transaction.PurchasedPass;
import com.landarel.db.transaction.PurchasedTicket;
import com.landarel.db.transaction.Rebate;
import com.landarel.db.transaction.Sale;
import com.landarel.db.transaction.Transaction;
import com.landarel.db.transaction.Voucher;
import com.landarel.util.Configuration;
import com.landarel.util.StoreConfig;

import java.util.List;

import javafx.stage.Stage;

/**
 * Container of top level objects.
 */
public class AppContext {
	
	public final LandarelDatabase db;
	public final Configuration configuration;
	public final CashDrawer drawer;
	public final Printers printers;
	public final Cameras cameras;
	
	/**
	 * Reference to the main stage so that views may
	 * modify the primary stage.
	 */
	public final Stage stage;

	/*
	 * The configuration for the app.
	 */
	private final StoreConfig config;
	
	/**
	 * The current user of the app.
	 */
	private User user;
	
	/**
	 * The current terminal of the app.
	 */
	private Terminal terminal;
	
	/**
	 * Constructor.
	 * 
	 * @param stage The primary stage of the app.
	 * @param config The configuration of the app.
	 */
	@SuppressWarnings("unchecked")
	public AppContext(Stage stage, StoreConfig config) throws Exception {
		if(stage == null || config == null)
			throw new IllegalArgumentException();
		
		this.stage = stage;
		this.config = config;

		// Pre-compute Database
		db = new LandarelDatabase(new PreloadedConfiguration(
				Address.class,
				Admission.class,
				AdmissionCount.class,
				Batch.class,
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
		
		// Load test data to the database
		if(config == StoreConfig.TRAINING)
			TrainingConfiguration.load(db);
		
		// Add database listeners
		db.cache.addListener(User.class, (CacheRequest<User> request, List<User> table) -> {
			User user = user();
			if(user == null) return;
			
			for(User u : table)
				if(u.getId() == user.getId())
					user = u;
			
			user(user);
		});
		
		// Set up cash drawer
		drawer = new PrinterCashDrawer();
		
		printers = new Printers();
		cameras = new Cameras();
		configuration = new Configuration(this);
	}

	/**
	 * Retrieves the configuration of the app.
	 * 
	 * @return The configuration of the app.
	 */
	public StoreConfig config() {
		return config;
	}
	
	/**
	 * Retrieves the current terminal of the app.
	 * 
	 * @return The terminal, or null if no terminal has been set yet.
	 */
	public Terminal terminal() {
		return terminal;
	}
	
	/**
	 * Sets the current terminal of the app.
	 * 
	 * @param terminal The terminal.
	 */
	public void terminal(Terminal terminal) {
		this.terminal = terminal;
	}
	
	/**
	 * Retrieves the currently logged in user.
	 * 
	 * @return The user, or null if they are logged out.
	 */
	public User user() {
		return user;
	}
	
	/**
	 * Sets the current user of the app.
	 * 
	 * @param user The user.
	 */
	public void user(User user) {
		this.user = user;
		if(user == null) return;
		
		String terminalId = configuration.lookup("system-id");
		Terminal terminal = ((EntryQueryBuilder<Terminal>) 
				db.select(Terminal.class).equals("address", terminalId)).find().first();
		
		if(terminal == null) return;
		
		terminal.setLastUser(user);
		db.update(terminal);
	}
	
	/**
	 * Gives access to the main cash drawer of the app.
	 * 
	 * @return The cash drawer.
	 */
	public CashDrawer cashDrawer() {
		String drawer=configuration.lookup("cashdrawer");
		Printer printer=printers.lookup(drawer);
		
		if(printer==null) return null;
		return new PrinterCashDrawer(printer);
	}
	
	/**
	 * The configured camera of the app.
	 * 
	 * @return The camera.
	 */
	public Camera camera() {
		return cameras.lookup(configuration.lookup("camera"));
	}
	
	/**
	 * Retrieves the configured card printer of the app.
	 * 
	 * @return The printer.
	 */
	public Printer cardPrinter() {
		return printers.lookup(configuration.lookup("printer.card"));
	}
	
	/**
	 * Retrieves the configured document printer of the app.
	 * 
	 * @return The printer.
	 */
	public Printer documentPrinter() {
		return printers.lookup(configuration.lookup("printer.document"));
	}
	
	public Printer receiptPrinter() {
		return printers.lookup(configuration.lookup("printer.receipt"));
	}
	
}
