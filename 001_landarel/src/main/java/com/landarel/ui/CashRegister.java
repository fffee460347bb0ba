/*
 * Runs a point-of-sale screen for the current semester, built as named tabs that are handed to the
 * split-pane superclass through setMapping. Three tabs (tutoring sessions, season passes,
 * miscellaneous products) add items to one in-memory MockTransaction held in a field. The Checkout
 * tab shows that cart, takes payments, discounts and vouchers, and commits the sale. The Review /
 * Refund tab loads stored transactions so single sales can be refunded, or the whole transaction
 * reprinted or voided. The cart, the total labels and the checkout buttons are shared instance
 * state, so every handler that changes the cart calls updateDisplay to refresh labels, table rows
 * and which buttons are enabled. setTransactionUser re-applies per-user purchase limits whenever
 * the customer changes.
 */
package com.landarel.ui;

import com.landarel.awt.print.Receipt;
import com.landarel.awt.print.Ticket;
import com.landarel.awt.print.UserCard;
import com.landarel.awt.print.VoidReceipt;
import com.landarel.awt.print.VoucherPrint;
import com.landarel.db.account.Admission;
import com.landarel.db.account.CardIssue;
import com.landarel.db.account.CardPrint;
import com.landarel.db.account.User;
import com.landarel.db.account.UserType;
import com.landarel.db.edu.Course;
import com.landarel.db.edu.Semester;
import com.landarel.db.location.Room;
import com.landarel.db.products.SeasonPass;
import com.landarel.db.products.TutoringSession;
import com.landarel.db.transaction.Fund;
import com.landarel.db.transaction.Payment;
import com.landarel.db.transaction.Product;
import com.landarel.db.transaction.PurchasedPass;
import com.landarel.db.transaction.PurchasedTicket;
import com.landarel.db.transaction.Rebate;
import com.landarel.db.transaction.Sale;
import com.landarel.db.transaction.Transaction;
import com.landarel.db.transaction.Voucher;
import com.landarel.io.AppContext;
import com.landarel.io.Data;
import com.landarel.io.HibernateSession;
import com.landarel.ui.control.HorizontalSplitMapPane;
import com.landarel.ui.control.HorizontalSplitPane;
import com.landarel.ui.control.dialog.DecimalDialog;
import com.landarel.ui.control.dialog.NumberDialog;
import com.landarel.ui.control.dialog.PasswordDialog;
import com.landarel.ui.control.text.DecimalTextField;
import com.landarel.util.PasswordHashing;
import com.landarel.util.StoreConfig;
import com.landarel.util.Strings;
import com.landarel.util.css.StylesheetSwitcher;
import com.landarel.util.db.AdmissionType;
import com.landarel.util.db.MockTransaction;
import com.landarel.util.db.PaymentType;
import com.landarel.util.db.ProductType;
import com.landarel.util.db.RebateType;
import com.landarel.util.db.TransactionException;
import com.landarel.util.layout.Dialogs;
import com.landarel.util.layout.Layouts;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValueBase;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.PrinterResolution;

import org.hibernate.criterion.Order;

import static javafx.event.ActionEvent.ACTION;
import static javafx.scene.control.Alert.AlertType.CONFIRMATION;
import static javafx.scene.control.Alert.AlertType.ERROR;
import static javafx.scene.control.Alert.AlertType.INFORMATION;
import static javafx.scene.control.Alert.AlertType.WARNING;
import static javafx.scene.control.ButtonType.APPLY;
import static javafx.scene.control.ButtonType.CANCEL;

/**
 * The cart and the Checkout controls are fields rather than locals, so they outlive any single
 * tab. A product added on a browsing tab shows up in the Checkout table, and the cart survives
 * when the operator switches tabs.
 */
public class CashRegister extends HorizontalSplitMapPane {

    /**
     * Result codes returned by scanVoucher and switched on in the voucher button handler.
     * VOUCHER_DUPLICATE covers two cases: a voucher already tied to a user or transaction in the
     * database, and a voucher already scanned into the current cart.
     */
    private static final int VOUCHER_ACCEPTED = 0, VOUCHER_NOT_FOUND = 1, VOUCHER_DUPLICATE = 2;

    /**
     * Supplies the database access, printers, cash drawer, terminal, store configuration and
     * logged-in user used throughout the file. The constructor rejects null, so every handler may
     * dereference it.
     */
    private final AppContext ctx;

    // Transaction contents.
    private final MockTransaction transaction = new MockTransaction();

    // Bottom pane components.
    private final Label total = new Label("$0.00"), discounts = new Label("-$0.00"),
            amountPaid = new Label("$0.00"), amountDue = new Label("$0.00");

    // Buttons.
    private final Button send = new Button("Send"),
            cash = new Button("Cash"),
            creditDebit = new Button("Credit/Debit"),
            voucher = new Button("Voucher"),
            landarelCredit = new Button("four.o Credit"),
            check = new Button("Check"),
            remove = new Button("Remove"),
            discount = new Button("Discount"), add = new Button("Add"),
            clear = new Button("Clear All"),
            clearDiscounts = new Button("Clear Discounts"),
            clearPayments = new Button("Clear Payments");

    /**
     * Each quick-cash button adds a fixed cash payment of its face value. The user button's text
     * tracks the cart's customer: the first name when one is set, "Guest" otherwise.
     */
    private final Button oneCash = new Button("$1.00"),
            fiveCash = new Button("$5.00"),
            tenCash = new Button("$10.00"),
            twentyCash = new Button("$20.00"),
            user = new Button("Guest");

    // Curled receipt display.
    private TableView<Map.Entry<Product, Integer>> view;

    /**
     * Read and written only through getPassword and setPassword. The send handler keeps its
     * generated password in a local variable and never touches this field.
     */
    private String password;

    /**
     * Builds every tab as a Callable<Node> and passes the ordered map to setMapping at the end.
     * `stage` is used only as the owner of the modal user-search windows.
     */
    public CashRegister(AppContext ctx, Stage stage) {
        super();

        // Fails fast before any handler can capture a null context.
        if (ctx == null)
            throw new IllegalArgumentException();
        this.ctx = ctx;

        // With no current semester the constructor returns before setMapping, so the pane gets no
        // tabs at all. ctx is still assigned by then.
        Semester semester = ctx.db.current();
        if (semester == null)
            return;

        // The TreeMap orders the Season Passes rows by course name. Two entries whose courses
        // share a name compare equal, and the later put replaces the earlier one, so each name
        // shows at most one pass.
        Map<Course, SeasonPass> passes = new TreeMap<>(Comparator.comparing(Course::getName));
        ctx.db.select(SeasonPass.class).equals("semester", semester).find()
                .each(seasonPass -> {
                    SeasonPass pass = passes.put(seasonPass.getCourse(), seasonPass);
                });
        // Fetched once here, so products created later appear only when a new register is built.
        // Only these four product types are offered on the Miscellaneous tab.
        List<Product> miscellaneous = ctx.db.select(Product.class)
                .in("type", ProductType.FOOD_AND_DRINK, ProductType.CARD_REPLACEMENT, ProductType.LANDAREL_CREDIT,
                        ProductType.MISCELLANEOUS).find();
        // `day` prints the full weekday name, an abbreviated month and a two-digit day. `time`
        // uses the locale's short time style. Both are shared by the session buttons and the
        // Review tab's Time column.
        DateFormat day = new SimpleDateFormat("EEEE, MMM dd");
        DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);

        // LinkedHashMap keeps insertion order, so the tabs appear in the order they are put below.
        Map<String, Callable<Node>> mapping = new LinkedHashMap<>();
        // Shows a movable window of dates. Each course gets one row of session buttons, rebuilt by
        // `runnable` whenever the window moves.
        mapping.put("Tutoring Sessions", () -> {
            GridPane content = Layouts.createUniformGrid(1, 1);
            ScrollPane scrollPane = new ScrollPane();
            scrollPane.setPannable(true);
            content.add(scrollPane, 0, 0);

            // Both properties start null. The labels hold placeholder text from toString until
            // reset.fire() below gives the properties their first values.
            Property<LocalDate> startDate = new SimpleObjectProperty<>(),
                    endDate = new SimpleObjectProperty<>();
            Label startDateLabel = new Label(startDate.toString()),
                    endDateLabel = new Label(endDate.toString());
            // The listeners reformat the labels as full month name and day. They call format on
            // the new value, so the properties must only ever be set to non-null dates.
            startDate.addListener(
                    (observable, oldValue, newValue) -> startDateLabel.setText(newValue.format(DateTimeFormatter.ofPattern("MMMM d"))));
            endDate.addListener(
                    (observable, oldValue, newValue) -> endDateLabel.setText(newValue.format(DateTimeFormatter.ofPattern("MMMM d"))));

            // Sessions buttons.
            Button minus = new Button("<"),
                    reset = new Button("Reset"),
                    plus = new Button(">");

            // Display logic.
            Runnable runnable = () -> {
                // Rebuilt on every run, so the grid always reflects the database at the moment the
                // window moves.
                Map<Course, List<TutoringSession>> multiClassSessions = new TreeMap<>(Comparator.comparing(Course::getName));

                // This is an overlap test, not a start-date test. A session is included when it
                // starts by 23:59 of endDate and ends on or after midnight of startDate, so a
                // session that began before the window but is still running also appears.
                ctx.db.select(TutoringSession.class)
                        .lessEquals("startDate", Date.from(endDate.getValue().atStartOfDay().atZone(ZoneId.systemDefault()).withHour(23).withMinute(59).toInstant()))
                        .greaterEquals("endDate", Date.from(startDate.getValue().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()))
                        .find()
                        .each((tutoringSession) -> {
                            // Groups sessions by course. The map's comparator orders the rows by
                            // course name.
                            multiClassSessions.computeIfAbsent(tutoringSession.getCourse(), k -> new ArrayList<>()).add(tutoringSession);
                        });
                // Each course's sessions are sorted by start time, so buttons run left to right in
                // chronological order.
                for (Map.Entry<Course, List<TutoringSession>> entry : multiClassSessions.entrySet())
                    entry.getValue().sort(Comparator.comparing(TutoringSession::getStartDate));

                // Layout logic.
                int maxCol = 4;
                // The column count is the widest row, with a minimum of 4. For example, a course
                // with 6 sessions needs 6 buttons plus the label column, so 7 columns.
                for (Map.Entry<Course, List<TutoringSession>> entry : multiClassSessions.entrySet()) {
                    maxCol = Math.max(maxCol, entry.getValue().size() + 1);
                }
                // One grid row per course that has at least one session in the window.
                GridPane pane2 = Layouts.createUniformGrid(maxCol, multiClassSessions.size());
                pane2.setHgap(10);
                pane2.setVgap(10);

                // Session buttons.
                int i = 0;
                // Column 0 holds the course label, and `i` is the row index shared with the
                // buttons added below.
                for (Map.Entry<Course, List<TutoringSession>> entry : multiClassSessions.entrySet()) {
                    Label label = new Label(entry.getKey().getName());
                    label.setPrefHeight(150);
                    GridPane.setHalignment(label, HPos.CENTER);
                    GridPane.setValignment(label, VPos.TOP);
                    pane2.add(label, 0, i);

                    // Session buttons start at column 1, to the right of the course label.
                    int x = 1;
                    for (TutoringSession session : entry.getValue()) {
                        String description = session.getHeading(), heading2 = session.getHeading2();
                        Product product = session.getProduct();
                        Date start = session.getStartDate(), end = session.getEndDate();
                        Room room = session.getRoom();
                        // Optional heading lines are included only when non-empty. The text then
                        // shows the day, the time range, the tutor's first name, the store
                        // nickname and room, the price and the current cart count. The same
                        // expression is rebuilt after each add so "Cart:" stays current.
                        Button button = new Button((description != null && !description.isEmpty() ? (description + "\n") : "") +
                                (heading2 != null && !heading2.isEmpty() ? (heading2 + "\n") : "") +
                                day.format(start) + "\n" +
                                time.format(start) + " - " +
                                time.format(end) +
                                '\n' + (session.getTutor() == null ? "" : session.getTutor().getFirstName()) + ", " + (room == null ? "" : room.getStore().getNickname() + ", " + room.getName()) + "\n" + "$" +
                                String.format("%.2f", product.getPrice()) +
                                "\nCart: " + getTransaction().count(product));
                        // Canceled or postponed sessions still get a button so the schedule is
                        // complete, but it cannot be clicked.
                        button.setDisable(session.isCanceled() || session.isPostponed());
                        button.setTextAlignment(TextAlignment.CENTER);
                        button.setMinWidth(280);
                        button.setPrefWidth(280);
                        button.setPrefHeight(150);
                        GridPane.setHalignment(button, HPos.CENTER);
                        GridPane.setValignment(button, VPos.TOP);
                        // Limit and conflict checks run only when the cart has a customer. A
                        // guest's click adds a ticket with no checks, and setTransactionUser trims
                        // the cart later if a customer is attached.
                        button.setOnAction(event -> {
                            // A limit of -1 means unlimited; every comparison below is guarded by
                            // `limit != -1`.
                            int limit = product.getLimit();
                            // Singular or plural wording for the messages, e.g. a limit of 1 gives
                            // "ticket" and 2 gives "tickets".
                            String tic = "ticket";
                            if (limit != 1)
                                tic += 's';

                            // getTransaction returns the same object as this.transaction, so both
                            // names below refer to one cart.
                            MockTransaction transaction = getTransaction();
                            User user = transaction.getUser();
                            if (user != null) {
                                // `owned` counts this user's PurchasedTicket rows for this
                                // product. `inCart` is the quantity already in the cart.
                                int owned = getOwned(user, product), inCart = transaction.getQuantity(product);

                                // A customer may not hold both a ticket and a season pass for the
                                // same course. The cart is searched for a pass whose course
                                // matches this row's course.
                                if (this.transaction.hasProductType(ProductType.SEASON_PASS)) {
                                    for (Map.Entry<Product, Integer> entry1 : this.transaction.getProducts().entrySet()) {
                                        if (entry1.getKey().getType() != ProductType.SEASON_PASS)
                                            continue;

                                        SeasonPass sp = entry1.getKey().getPass();
                                        if (sp.getCourse().equals(entry.getKey())) {
                                            Dialogs.alert(ERROR, "Product Limit", "Product Limit", "Can not add ticket to cart, " +
                                                    sp.getCourse().getName() + " - " + sp.getCourse().getName() +
                                                    " season pass already in cart." +
                                                    "\n\nNote: A user can not purchase/own both a ticket and season pass for a particular course.").show();
                                            return;
                                        }
                                    }
                                }

                                // Ownership of a pass for the course is checked against every pass
                                // the user has bought, not only passes of the current semester.
                                if (hasSeasonPass(user, entry.getKey())) {
                                    Dialogs.alert(ERROR, "Product Limit", "Product Limit", user.getFirstName() + ' ' + user.getLastName() +
                                            " owns a season pass for " + entry.getKey().getName()).show();
                                    return;
                                }

                                // Refuses when past purchases alone already reach the limit.
                                if ((limit != -1) && (owned >= limit)) {
                                    Dialogs.alert(ERROR, "Product Limit", "Product Limit", user.getFirstName() + ' ' + user.getLastName() + " already owns " +
                                            limit + ' ' + tic + " for " + entry.getKey().getName() + ' ' + description + '.').show();
                                    return;
                                }

                                // Refuses when one more ticket would go past the limit. For
                                // example, with limit 2, owned 1 and 1 in the cart, 1 + 1 >= 2, so
                                // the click is rejected.
                                if ((limit != -1) && (owned + inCart >= limit)) {
                                    tic = "ticket";
                                    if (owned != 1)
                                        tic += 's';
                                    String content1;
                                    if (owned == 0)
                                        content1 = "You cannot purchase more than " + limit + " tutoring session per user.";
                                    else
                                        content1 = user.getFirstName() + ' ' + user.getLastName() + " owns " + owned + ' ' +
                                                tic + ". Only " + inCart + " more can be purchased.";
                                    Dialogs.alert(ERROR, "Product Limit", "Product Limit", content1).show();
                                    return;
                                }

                                // Adds exactly one ticket per click, then rebuilds the label so
                                // the cart count reflects the add.
                                getTransaction().addSessionTicket(session, product, 1);
                                button.setText((description != null && !description.isEmpty() ? (description + "\n") : "") +
                                        (heading2 != null && !heading2.isEmpty() ? (heading2 + "\n") : "") +
                                        day.format(start) + "\n" +
                                        time.format(start) + " - " +
                                        time.format(end) +
                                        '\n' + (session.getTutor() == null ? "" : session.getTutor().getFirstName()) + ", " + (room == null ? "" : room.getStore().getNickname() + ", " + room.getName()) + "\n" + "$" +
                                        String.format("%.2f", product.getPrice()) +
                                        "\nCart: " + getTransaction().count(product));
                            } else {
                                // Guest path: the ticket is added without ownership or limit
                                // checks.
                                getTransaction().addSessionTicket(session, product, 1);
                                button.setText((description != null && !description.isEmpty() ? (description + "\n") : "") +
                                        (heading2 != null && !heading2.isEmpty() ? (heading2 + "\n") : "") +
                                        day.format(start) + "\n" +
                                        time.format(start) + " - " +
                                        time.format(end) +
                                        '\n' + (session.getTutor() == null ? "" : session.getTutor().getFirstName()) + ", " + (room == null ? "" : room.getStore().getNickname() + ", " + room.getName()) + "\n" + "$" +
                                        String.format("%.2f", product.getPrice()) +
                                        "\nCart: " + getTransaction().count(product));
                            }
                        });
                        // x advances per session, so buttons fill columns 1, 2, 3, … of this
                        // course's row.
                        pane2.add(button, x++, i);
                    }
                    i++;
                }
                // The old grid is discarded and the new one shown, which also refreshes every
                // "Cart:" count from the cart.
                scrollPane.setContent(pane2);
            };

            // Set button actions.
            minus.setOnAction(event -> {
                // Moves both ends of the window back seven days, then rebuilds. Both properties
                // must be set before runnable runs, because it reads both.
                startDate.setValue(startDate.getValue().minus(7, ChronoUnit.DAYS));
                endDate.setValue(endDate.getValue().minus(7, ChronoUnit.DAYS));
                runnable.run();
            });
            // Moves the window forward seven days, keeping its width.
            plus.setOnAction(event -> {
                startDate.setValue(startDate.getValue().plus(7, ChronoUnit.DAYS));
                endDate.setValue(endDate.getValue().plus(7, ChronoUnit.DAYS));
                runnable.run();
            });
            // Resets to today through today plus seven. Because the query runs from midnight of
            // the start to 23:59 of the end, that covers eight calendar days.
            reset.setOnAction(event -> {
                startDate.setValue(LocalDate.now());
                endDate.setValue(LocalDate.now().plus(7, ChronoUnit.DAYS));
                runnable.run();
            });
            // Fired once during construction so the dates are non-null before the first render.
            // Without it the label text stays unformatted, and pressing < or > would dereference
            // null dates.
            reset.fire();

            // Add components to build tab pane.
            GridPane pane = Layouts.createSingleColumnGrid(new double[]{5, 95});
            pane.setPadding(new Insets(10, 10, 10, 10));
            HBox buttons = new HBox(10);
            buttons.setAlignment(Pos.CENTER);

            buttons.getChildren().addAll(startDateLabel, minus, reset, plus, endDateLabel);
            Layouts.centerGridComponents(buttons, content);
            pane.add(buttons, 0, 0);
            pane.add(content, 0, 1);
            return pane;
        });
        // One row per course. The grid is declared with four columns, but only column 0 (label)
        // and column 1 (button) are filled.
        mapping.put("Season Passes", () -> {
            GridPane pane = Layouts.createUniformGrid(4, passes.size());
            pane.setHgap(10);
            pane.setVgap(10);
            pane.setPadding(new Insets(15, 15, 15, 15));

            int i = 0;
            for (Map.Entry<Course, SeasonPass> entry : passes.entrySet()) {
                Label label = new Label(entry.getKey().getName());
                label.setPrefHeight(150);
                GridPane.setHalignment(label, HPos.CENTER);
                GridPane.setValignment(label, VPos.TOP);
                pane.add(label, 0, i);

                SeasonPass pass = entry.getValue();
                Product product = pass.getProduct();
                Button button = new Button(pass.getCourse().getName() + "\n" + "$" +
                        String.format("%.2f", product.getPrice()) + "\nCart: " + getTransaction().count(product));
                button.setTextAlignment(TextAlignment.CENTER);
                button.setMinWidth(290);
                button.setPrefWidth(290);
                button.setPrefHeight(150);
                GridPane.setHalignment(button, HPos.CENTER);
                GridPane.setValignment(button, VPos.TOP);
                // With a customer set, the click applies the limits and the ticket conflict. With
                // no customer, it opens a user search and, once a user is chosen, fires this same
                // button again so the checks run with that user.
                button.setOnAction(event -> {
                    MockTransaction transaction = getTransaction();
                    int limit = product.getLimit();
                    User user = transaction.getUser();
                    if (user != null) {
                        // Counts the user's PurchasedPass rows for this product.
                        int owned = getOwned(user, product);
                        // Refuses when the customer already owns the limit.
                        if ((limit != -1) && (owned >= limit)) {
                            Dialogs.alert(ERROR, "Product Limit", "Product Limit", user.getFirstName() + ' ' + user.getLastName() +
                                    " already owns a season pass for " + pass.getCourse().getName() + " - " + pass.getCourse().getName()).show();
                        } else if ((limit != -1) && (owned + transaction.getQuantity(product) >= limit)) {
                            Dialogs.alert(ERROR, "Product Limit", "Product Limit",
                                    "You cannot purchase more than " + limit + " season pass per user.").show();
                        } else if (getTransaction().hasProductType(ProductType.SESSION_TICKET)) {
                            for (Map.Entry<Product, Integer> entry1 : this.transaction.getProducts().entrySet()) {
                                if (entry1.getKey().getType() != ProductType.SESSION_TICKET)
                                    continue;

                                TutoringSession t = entry1.getKey().getSession();
                                if (t.getCourse().equals(entry.getKey())) {
                                    Dialogs.alert(WARNING, "Product Limit", "Product Limit", t.getCourse().getName() + ' ' + t.getHeading() + " ticket removed from cart." +
                                            "\n\nNote: A user can not purchase/own both a ticket and season pass for a particular course.").show();
                                    // view is null until the Checkout tab has been built, so the
                                    // table is only touched when it exists.
                                    if (view != null)
                                        view.getItems().remove(entry1);
                                    transaction.removeProduct(entry1.getKey());
                                    updateDisplay();
                                }
                            }
                            // The pass is added only after the conflicting tickets are gone.
                            transaction.addSeasonPass(pass, product, 1);
                            button.setText(pass.getCourse().getName() + "\n" + "$" +
                                    String.format("%.2f", product.getPrice()) + "\nCart: " + getTransaction().count(product));
                        } else {
                            transaction.addSeasonPass(pass, product, 1);
                            button.setText(pass.getCourse().getName() + "\n" + "$" +
                                    String.format("%.2f", product.getPrice()) + "\nCart: " + getTransaction().count(product));
                        }
                    } else {
                        // A modal window owned by the register stage, so the operator must pick a
                        // user or close it before going on.
                        Stage dialog = new Stage();
                        dialog.setTitle("User Utility");
                        dialog.getIcons().add(new Image(ClassLoader.getSystemResource("tutor-icon.png").toExternalForm()));
                        dialog.initModality(Modality.APPLICATION_MODAL);
                        dialog.initOwner(stage);

                        GridPane gridPane = Layouts.createUniformGrid(1, 1);

                        UserSearchPane pane1 = new UserSearchPane(ctx);
                        // setTransactionUser runs before the re-fire, so its limit trimming
                        // happens first. The re-fired click then sees a non-null user and takes
                        // the checking branch.
                        pane1.addUserSelectionListener(userEvent -> {
                            dialog.close();
                            setTransactionUser(userEvent.getUser());
                            button.fire();
                        });
                        gridPane.add(pane1, 0, 0);

                        Scene dialogScene = new Scene(gridPane);
                        StylesheetSwitcher.getDefault().add(dialogScene);
                        dialog.setScene(dialogScene);
                        dialog.centerOnScreen();
                        dialog.show();
                        // Puts keyboard focus in the scan field so a card scanner's input lands
                        // there immediately.
                        pane1.requestScanFocus();
                    }
                });

                pane.add(button, 1, i);
                i++;
            }
            GridPane content = Layouts.createUniformGrid(1, 1);
            ScrollPane scrollPane = new ScrollPane();
            scrollPane.setPannable(true);
            scrollPane.setContent(pane);

            content.add(scrollPane, 0, 0);
            return content;
        });
        // Products are laid out four per row, with ceil(n / 4) rows. For example, 9 products give
        // 3 rows.
        mapping.put("Miscellaneous", () -> {
            GridPane pane = new GridPane();
            pane.setPadding(new Insets(15, 15, 15, 15));
            pane.setHgap(10);
            pane.setVgap(10);
            Layouts.createUniformGrid(pane, 0, (int) Math.ceil(miscellaneous.size() / 4.0));

            int i = 0;
            for (Product product : miscellaneous) {
                Button button = new Button(product.getName() +
                        String.format("\n$%.2f", product.getPrice()) +
                        "\nCart: " + getTransaction().count(product));
                button.setTextAlignment(TextAlignment.CENTER);
                button.setMinWidth(290);
                button.setPrefWidth(290);
                button.setPrefHeight(150);
                GridPane.setHalignment(button, HPos.CENTER);
                GridPane.setValignment(button, VPos.TOP);
                // For these types only the cart quantity is compared with the limit; past
                // purchases are not counted here.
                button.setOnAction(event -> {
                    MockTransaction transaction = getTransaction();
                    int limit = product.getLimit();
                    if ((limit != -1) && (transaction.getQuantity(product) >= limit)) {
                        Dialogs.alert(ERROR, "Product Limit", "Product Limit",
                                "You cannot purchase more than " + limit + ' ' + product.getName().toLowerCase() + " per user.").show();
                    } else if (product.getType() == ProductType.LANDAREL_CREDIT) {
                        if (transaction.getUser() == null) {
                            Stage dialog = new Stage();
                            dialog.setTitle("User Utility");
                            dialog.getIcons().add(new Image(ClassLoader.getSystemResource("tutor-icon.png").toExternalForm()));
                            dialog.initModality(Modality.APPLICATION_MODAL);
                            dialog.initOwner(stage);

                            GridPane gridPane = Layouts.createUniformGrid(1, 1);

                            UserSearchPane pane1 = new UserSearchPane(ctx);
                            pane1.addUserSelectionListener(userEvent -> {
                                dialog.close();
                                setTransactionUser(userEvent.getUser());

                                // The number entered becomes the quantity of the credit product
                                // added to the cart, starting from 0.
                                NumberDialog input = new NumberDialog(0);
                                input.setTitle("four.o Credit Applicant");
                                input.setHeaderText("four.o Credit Applicant");
                                input.setContentText("How much credit would the customer like to purchase?");
                                StylesheetSwitcher.getDefault().add(input.getDialogPane());
                                // Let dialog labels grow to fit their text.
                                input.getDialogPane().getChildren().stream().filter(node -> node instanceof Label).forEach(node -> ((Label) node).setMinHeight(Region.USE_PREF_SIZE));

                                // Cancelling the dialog adds nothing.
                                Optional<Integer> f = input.showAndWait();
                                if (f.isPresent()) {
                                    transaction.addProduct(product, f.get());
                                    button.setText(product.getName() +
                                            String.format("\n$%.2f", product.getPrice()) +
                                            "\nCart: " + getTransaction().count(product));
                                }
                            });
                            gridPane.add(pane1, 0, 0);

                            Scene dialogScene = new Scene(gridPane);
                            StylesheetSwitcher.getDefault().add(dialogScene);
                            dialog.setScene(dialogScene);
                            dialog.centerOnScreen();
                            dialog.show();
                            pane1.requestScanFocus();
                        } else {
                            // Same quantity prompt as in the search path, used when a customer is
                            // already set.
                            NumberDialog input = new NumberDialog(0);
                            input.setTitle("four.o Credit Applicant");
                            input.setHeaderText("four.o Credit Applicant");
                            input.setContentText("How much credit would the customer like to purchase?");
                            StylesheetSwitcher.getDefault().add(input.getDialogPane());
                            // Let dialog labels grow to fit their text.
                            input.getDialogPane().getChildren().stream().filter(node -> node instanceof Label).forEach(node -> ((Label) node).setMinHeight(Region.USE_PREF_SIZE));

                            Optional<Integer> f = input.showAndWait();
                            if (f.isPresent()) {
                                transaction.addProduct(product, f.get());
                                button.setText(product.getName() +
                                        String.format("\n$%.2f", product.getPrice()) +
                                        "\nCart: " + getTransaction().count(product));
                            }
                        }
                    } else if (product.getType() == ProductType.CARD_REPLACEMENT) {
                        if (ctx.cardPrinter() == null) {
                            Dialogs.alert(ERROR, "Device Not Found", "Device Not Found", "No card printer available for this register.").show();
                        } else if (transaction.getUser() == null) {
                            Stage dialog = new Stage();
                            dialog.setTitle("User Utility");
                            dialog.getIcons().add(new Image(ClassLoader.getSystemResource("tutor-icon.png").toExternalForm()));
                            dialog.initModality(Modality.APPLICATION_MODAL);
                            dialog.initOwner(stage);

                            GridPane gridPane = Layouts.createUniformGrid(1, 1);

                            UserSearchPane pane1 = new UserSearchPane(ctx);
                            pane1.addUserSelectionListener(userEvent -> {
                                dialog.close();
                                // The image is checked before the user is attached, so choosing a
                                // user without an image leaves the cart's customer unchanged.
                                if (ctx.db.utility.image(userEvent.getUser()) == null) {
                                    Dialogs.alert(ERROR, "User Image Missing", "User Image Missing", "Image must be set for a user to receive a card replacement.").show();
                                } else {
                                    setTransactionUser(userEvent.getUser());
                                    transaction.addProduct(product, 1);
                                    button.setText(product.getName() +
                                            String.format("\n$%.2f", product.getPrice()) +
                                            "\nCart: " + getTransaction().count(product));
                                }
                            });
                            gridPane.add(pane1, 0, 0);

                            Scene dialogScene = new Scene(gridPane);
                            StylesheetSwitcher.getDefault().add(dialogScene);
                            dialog.setScene(dialogScene);
                            dialog.centerOnScreen();
                            dialog.show();
                            pane1.requestScanFocus();
                        } else {
                            // With a customer already in the cart, one replacement is added
                            // directly.
                            transaction.addProduct(product, 1);
                            button.setText(product.getName() +
                                    String.format("\n$%.2f", product.getPrice()) +
                                    "\nCart: " + getTransaction().count(product));
                        }
                    } else {
                        // Food, drink and miscellaneous products add one unit per click.
                        transaction.addProduct(product, 1);
                        button.setText(product.getName() +
                                String.format("\n$%.2f", product.getPrice()) +
                                "\nCart: " + getTransaction().count(product));
                    }
                });

                // Fills row by row, four per row. For example, index 5 goes to column 1, row 1.
                pane.add(button, i % 4, i / 4);

                i++;
            }
            ScrollPane scrollPane = new ScrollPane();
            scrollPane.setPannable(true);
            scrollPane.setContent(pane);
            // Stretches the grid to the viewport width so only vertical scrolling is needed.
            scrollPane.setFitToWidth(true);
            return scrollPane;
        });

        // Checkout.
        mapping.put("Checkout", () -> {
            // Two rows: the cart table on top and the button and total panel below.
            GridPane pane = Layouts.createUniformGrid(1, 2);
            pane.setPadding(new Insets(15, 15, 15, 15));
            pane.setVgap(10);
            // Stored in the field so updateDisplay, setTransactionUser and the Season Passes tab
            // can refresh or edit the table. It stays null until this tab is first built.
            view = new TableView<>();
            view.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
            // Rows are the entries of the cart's product-to-quantity map. updateDisplay later
            // swaps in a fresh list of entries after each change.
            view.setItems(FXCollections.observableArrayList(transaction.getProducts().entrySet()));

            // Name.
            TableColumn<Map.Entry<Product, Integer>, String> name = new TableColumn<>("Name");
            // The name depends on the product type. Passes show their course name, tickets show
            // the course name plus any non-empty headings, and everything else shows the product
            // name.
            name.setCellValueFactory(param -> new ObservableValueBase<String>() {
                @Override
                public String getValue() {
                    Product product = param.getValue().getKey();
                    switch (product.getType()) {
                        case SEASON_PASS:
                            return product.getPass().getCourse().getName() + " (" + product.getPass().getCourse().getName() + ")";
                        case SESSION_TICKET: {
                            TutoringSession session = product.getSession();
                            Course course = session.getCourse();
                            String heading = session.getHeading(), heading2 = session.getHeading2();
                            return course.getName() + ' ' + (heading != null && !heading.isEmpty() ? (heading +
                                    ' ') : "") + (heading2 != null && !heading2.isEmpty() ? heading2 : "");
                        }
                        default:
                            return product.getName();
                    }
                }
            });
            // The cell clears its text and tooltip when empty, because JavaFX reuses cells and
            // would otherwise keep a previous row's text.
            name.setCellFactory(column -> {
                TableCell<Map.Entry<Product, Integer>, String> cell = new TableCell<Map.Entry<Product, Integer>, String>() {
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty || item == null) {
                            setGraphic(null);
                            setText(null);
                            setTooltip(null);
                        }
                        if (item != null) {
                            setText(item);
                            Tooltip tooltip = new Tooltip(item);
                            tooltip.getStyleClass().add("default-tooltip");
                            setTooltip(tooltip);
                        }
                    }
                };
                cell.setAlignment(Pos.CENTER);
                return cell;
            });

            // Unit Price.
            TableColumn<Map.Entry<Product, Integer>, String> unitPrice = new TableColumn<>("Unit Price");
            // Unit price to two decimals.
            unitPrice.setCellValueFactory(param -> new ObservableValueBase<String>() {
                @Override
                public String getValue() {
                    return String.format("%.2f", param.getValue().getKey().getPrice());
                }
            });
            unitPrice.setCellFactory(column -> {
                TableCell<Map.Entry<Product, Integer>, String> cell = new TableCell<Map.Entry<Product, Integer>, String>() {
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty || item == null) {
                            setGraphic(null);
                            setText(null);
                            setTooltip(null);
                        }
                        if (item != null) {
                            setText(item);
                            Tooltip tooltip = new Tooltip(item);
                            tooltip.getStyleClass().add("default-tooltip");
                            setTooltip(tooltip);
                        }
                    }
                };
                cell.setAlignment(Pos.CENTER);
                return cell;
            });
            unitPrice.setMinWidth(100.0);
            unitPrice.setMaxWidth(100.0);
            unitPrice.setPrefWidth(100.0);

            // Amount.
            TableColumn<Map.Entry<Product, Integer>, String> amount = new TableColumn<>("Amount");
            // Amount is the quantity stored as the entry's value.
            amount.setCellValueFactory(param -> new ObservableValueBase<String>() {
                @Override
                public String getValue() {
                    return String.valueOf(param.getValue().getValue());
                }
            });
            amount.setCellFactory(column -> {
                TableCell<Map.Entry<Product, Integer>, String> cell = new TableCell<Map.Entry<Product, Integer>, String>() {
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty || item == null) {
                            setGraphic(null);
                            setText(null);
                            setTooltip(null);
                        }
                        if (item != null) {
                            setText(item);
                            Tooltip tooltip = new Tooltip(item);
                            tooltip.getStyleClass().add("default-tooltip");
                            setTooltip(tooltip);
                        }
                    }
                };
                cell.setAlignment(Pos.CENTER);
                return cell;
            });
            amount.setMinWidth(100.0);
            amount.setMaxWidth(100.0);
            amount.setPrefWidth(100.0);

            // Price.
            TableColumn<Map.Entry<Product, Integer>, String> price = new TableColumn<>("Total Price");
            // Line total is unit price times quantity, e.g. 12.50 × 2 = 25.00.
            price.setCellValueFactory(param -> {
                return new ObservableValueBase<String>() {
                    @Override
                    public String getValue() {
                        return String.format("%.2f", param.getValue().getKey().getPrice() * param.getValue().getValue());
                    }
                };
            });
            price.setCellFactory(column -> {
                TableCell<Map.Entry<Product, Integer>, String> cell = new TableCell<Map.Entry<Product, Integer>, String>() {
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty || item == null) {
                            setGraphic(null);
                            setText(null);
                            setTooltip(null);
                        }
                        if (item != null) {
                            setText(item);
                            Tooltip tooltip = new Tooltip(item);
                            tooltip.getStyleClass().add("default-tooltip");
                            setTooltip(tooltip);
                        }
                    }
                };
                cell.setAlignment(Pos.CENTER);
                return cell;
            });
            price.setMinWidth(100.0);
            price.setMaxWidth(100.0);
            price.setPrefWidth(100.0);

            // Discount.
            TableColumn<Map.Entry<Product, Integer>, String> discountColumn = new TableColumn<>("Discount");
            // Shows the product's rebate as a negative number, or 0.00 when there is none. For
            // example, a rebate of 3 shows -3.00.
            discountColumn.setCellValueFactory(param -> new ObservableValueBase<String>() {
                @Override
                public String getValue() {
                    Rebate rebate = CashRegister.this.getTransaction().getRebate(param.getValue().getKey());
                    return String.format("%.2f", rebate == null ? 0 : -rebate.getAmount());
                }
            });
            discountColumn.setCellFactory(column -> {
                TableCell<Map.Entry<Product, Integer>, String> cell = new TableCell<Map.Entry<Product, Integer>, String>() {
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty || item == null) {
                            setGraphic(null);
                            setText(null);
                            setTooltip(null);
                        }
                        if (item != null) {
                            setText(item);
                            Tooltip tooltip = new Tooltip(item);
                            tooltip.getStyleClass().add("default-tooltip");
                            setTooltip(tooltip);
                        }
                    }
                };
                cell.setAlignment(Pos.CENTER);
                return cell;
            });
            discountColumn.setMinWidth(100.0);
            discountColumn.setMaxWidth(100.0);
            discountColumn.setPrefWidth(100.0);

            // Net Price.
            TableColumn<Map.Entry<Product, Integer>, String> netPrice = new TableColumn<>("Net Price");
            // Net is line total minus rebate. For example, 10.00 × 2 − 3.00 = 17.00.
            netPrice.setCellValueFactory(param -> new ObservableValueBase<String>() {
                @Override
                public String getValue() {
                    Map.Entry<Product, Integer> entry = param.getValue();
                    Rebate rebate = CashRegister.this.getTransaction().getRebate(entry.getKey());
                    return String.format("%.2f", entry.getKey().getPrice() * entry.getValue() - (rebate == null ? 0 : rebate.getAmount()));
                }
            });
            netPrice.setCellFactory(column -> {
                TableCell<Map.Entry<Product, Integer>, String> cell = new TableCell<Map.Entry<Product, Integer>, String>() {
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty || item == null) {
                            setGraphic(null);
                            setText(null);
                            setTooltip(null);
                        }
                        if (item != null) {
                            setText(item);
                            Tooltip tooltip = new Tooltip(item);
                            tooltip.getStyleClass().add("default-tooltip");
                            setTooltip(tooltip);
                        }
                    }
                };
                cell.setAlignment(Pos.CENTER);
                return cell;
            });
            netPrice.setMinWidth(100.0);
            netPrice.setMaxWidth(100.0);
            netPrice.setPrefWidth(100.0);

            // Column order matches the Review tab's table.
            view.getColumns().addAll(name, unitPrice, amount, price, discountColumn, netPrice);
            pane.add(view, 0, 0);

            // Five columns by four rows. The payment and edit buttons fill columns 0–3 and column
            // 4 holds totals, drawer and send.
            GridPane bottomPane = Layouts.createUniformGrid(5, 4);
            bottomPane.setHgap(10);
            bottomPane.setVgap(10);

            // Total display.
            GridPane totalDisplay = Layouts.createUniformGrid(2, 4);
            totalDisplay.setPadding(new Insets(10, 10, 10, 10));

            GridPane.setHalignment(total, HPos.RIGHT);
            GridPane.setHalignment(discounts, HPos.RIGHT);
            GridPane.setHalignment(amountPaid, HPos.RIGHT);
            GridPane.setHalignment(amountDue, HPos.RIGHT);
            totalDisplay.add(new Label("Total"), 0, 0);
            totalDisplay.add(total, 1, 0);
            totalDisplay.add(new Label("Discounts"), 0, 1);
            totalDisplay.add(discounts, 1, 1);
            totalDisplay.add(new Label("Amount Paid"), 0, 2);
            totalDisplay.add(amountPaid, 1, 2);
            totalDisplay.add(new Label("Amount Due"), 0, 3);
            totalDisplay.add(amountDue, 1, 3);
            bottomPane.add(totalDisplay, 4, 0, 1, 2);
            // Fills the labels before the buttons are wired.
            updateDisplay();

            // Add product payment buttons.
            cash.setOnAction(event -> {

                // The amount due (total − discounts − paid) is computed here only to prefill the
                // dialog.
                float sum = 0;
                for (Map.Entry<Product, Integer> entry : transaction.getProducts().entrySet())
                    sum += entry.getKey().getPrice() * entry.getValue();

                float paid = 0;
                for (Payment payment : transaction.getPayments())
                    paid += payment.getAmount();
                float discountSum = 0;
                for (Rebate rebate : transaction.getRebates()) {
                    discountSum += rebate.getAmount();
                }

                float due = sum - discountSum - paid;

                DecimalDialog input = new DecimalDialog(due);
                input.setTitle("Cash Applicant");

                input.setHeaderText("Cash Applicant");
                input.setContentText("How much cash would you like to apply?");
                StylesheetSwitcher.getDefault().add(input.getDialogPane());
                // Let dialog labels grow to fit their text.
                input.getDialogPane().getChildren().stream().filter(node -> node instanceof Label).forEach(node -> ((Label) node).setMinHeight(Region.USE_PREF_SIZE));
                // The filter runs before the OK button closes the dialog, and it recomputes the
                // due amount. Cash above the due amount is allowed but needs confirmation; Cancel
                // or closing the warning consumes the event, so the cash dialog stays open.
                input.getDialogPane().lookupButton(ButtonType.OK).addEventFilter(ActionEvent.ACTION, event1 -> {

                    float sum1 = 0;
                    for (Map.Entry<Product, Integer> entry : getTransaction().getProducts().entrySet())
                        sum1 += entry.getKey().getPrice() * entry.getValue();

                    float paid1 = 0;
                    for (Payment payment : getTransaction().getPayments())
                        paid1 += payment.getAmount();
                    float discountSum1 = 0;
                    for (Rebate rebate : getTransaction().getRebates()) {
                        discountSum1 += rebate.getAmount();
                    }

                    float due1 = sum1 - discountSum1 - paid1;

                    if (input.getEditor().getValue() > due1) {
                        Dialogs.LandarelAlert dialog = Dialogs.alert(Alert.AlertType.WARNING, "Amount Due Exceeded", "Amount Due Exceeded",
                                String.format("$%.2f", input.getEditor().getValue()) + " exceeds the amount due, " +
                                        String.format("$%.2f", due1) + ".\nWould you like to apply this charge?",
                                ButtonType.APPLY, ButtonType.CANCEL);
                        final Optional<ButtonType> button = dialog.showAndWait();
                        // Consuming the OK event is what keeps the input dialog on screen.
                        if (!button.isPresent() || button.get() == ButtonType.CANCEL) event1.consume();
                    }
                });
                // Nothing is recorded if the dialog was cancelled or the cart was emptied
                // meanwhile. The payment is stamped with the current time.
                Optional<Float> f = input.showAndWait();
                if (!f.isPresent() || getTransaction().empty())
                    return;
                getTransaction().addPayment(new Payment(null, new Date(), PaymentType.CASH, f.get()));
                updateDisplay();
            });
            // Same prefill as cash, but an amount above the due amount is refused outright rather
            // than confirmed.
            creditDebit.setOnAction(event -> {

                float sum = 0;
                for (Map.Entry<Product, Integer> entry : transaction.getProducts().entrySet())
                    sum += entry.getKey().getPrice() * entry.getValue();

                float paid = 0;
                for (Payment payment : transaction.getPayments())
                    paid += payment.getAmount();
                float discountSum = 0;
                for (Rebate rebate : transaction.getRebates()) {
                    discountSum += rebate.getAmount();
                }

                float due = sum - discountSum - paid;

                DecimalDialog input = new DecimalDialog(due);
                input.setTitle("Credit/Debit Applicant");

                input.setHeaderText("Credit/Debit Applicant");
                input.setContentText("How much of a credit/debit charge would you like to apply?");
                StylesheetSwitcher.getDefault().add(input.getDialogPane());
                // Let dialog labels grow to fit their text.
                input.getDialogPane().getChildren().stream().filter(node -> node instanceof Label).forEach(node -> ((Label) node).setMinHeight(Region.USE_PREF_SIZE));
                input.getDialogPane().lookupButton(ButtonType.OK).addEventFilter(ActionEvent.ACTION, event1 -> {

                    float sum1 = 0;
                    for (Map.Entry<Product, Integer> entry : getTransaction().getProducts().entrySet())
                        sum1 += entry.getKey().getPrice() * entry.getValue();

                    float paid1 = 0;
                    for (Payment payment : getTransaction().getPayments())
                        paid1 += payment.getAmount();
                    float discountSum1 = 0;
                    for (Rebate rebate : getTransaction().getRebates()) {
                        discountSum1 += rebate.getAmount();
                    }

                    float due1 = sum1 - discountSum1 - paid1;

                    if (input.getEditor().getValue() > due1) {

                        Dialogs.alert(Alert.AlertType.WARNING, "Amount Due Exceeded", "Amount Due Exceeded",
                                String.format("$%.2f", input.getEditor().getValue()) + " exceeds the amount due, " +
                                        String.format("$%.2f", due1) + ".").show();
                        // Always consumed on excess, so a card charge can never exceed the amount
                        // due.
                        event1.consume();
                    }
                });
                Optional<Float> f = input.showAndWait();
                if (!f.isPresent() || getTransaction().empty())
                    return;
                getTransaction().addPayment(new Payment(null, new Date(), PaymentType.CREDIT_DEBIT, f.get()));
                updateDisplay();
            });
            // Applies the customer's stored credit. Without a customer the button does nothing.
            landarelCredit.setOnAction(event -> {

                User user = getTransaction().getUser();
                if (user == null)
                    return;
                float funds = ctx.db.utility.balance(user);
                // Stops early with a message when the balance is exactly zero.
                if (funds == 0) {
                    Dialogs.alert(ERROR, "Insufficient Funds", "Insufficient Funds",
                            user.getFirstName() + " does not have any four.o credit.").show();
                    return;
                }

                float sum = 0;
                for (Map.Entry<Product, Integer> entry : transaction.getProducts().entrySet())
                    sum += entry.getKey().getPrice() * entry.getValue();

                float paid = 0;
                for (Payment payment : transaction.getPayments())
                    paid += payment.getAmount();
                float discountSum = 0;
                for (Rebate rebate : transaction.getRebates()) {
                    discountSum += rebate.getAmount();
                }

                // The prefill is the smaller of balance and amount due. For example, a balance of
                // 12.00 with 20.00 due suggests 12.00.
                float due = Math.min(funds, sum - discountSum - paid);

                DecimalDialog input = new DecimalDialog(due);
                input.setTitle("four.o Credit Applicant");
                input.setHeaderText("four.o Credit Applicant");
                input.setContentText("How much of four.o credit would you like to apply?");
                StylesheetSwitcher.getDefault().add(input.getDialogPane());
                // Let dialog labels grow to fit their text.
                input.getDialogPane().getChildren().stream().filter(node -> node instanceof Label).forEach(node -> ((Label) node).setMinHeight(Region.USE_PREF_SIZE));
                input.getDialogPane().lookupButton(ButtonType.OK).addEventFilter(ActionEvent.ACTION, event1 -> {

                    float sum1 = 0;
                    for (Map.Entry<Product, Integer> entry : getTransaction().getProducts().entrySet())
                        sum1 += entry.getKey().getPrice() * entry.getValue();

                    float paid1 = 0;
                    for (Payment payment : getTransaction().getPayments())
                        paid1 += payment.getAmount();
                    float discountSum1 = 0;
                    for (Rebate rebate : getTransaction().getRebates()) {
                        discountSum1 += rebate.getAmount();
                    }

                    float due1 = sum1 - discountSum1 - paid1;

                    if (input.getEditor().getValue() > due1) {
                        Dialogs.alert(Alert.AlertType.WARNING, "Amount Due Exceeded", "Amount Due Exceeded",
                                String.format("$%.2f", input.getEditor().getValue()) + " exceeds the amount due, " +
                                        String.format("$%.2f", due1) + ".").show();
                        event1.consume();
                    }
                });
                Optional<Float> f = input.showAndWait();
                // An entry above the stored balance is dropped without a message.
                if (!f.isPresent() || f.get() > funds)
                    return;

                if (getTransaction().empty())
                    return;
                // Recorded through addFund rather than addPayment, keeping credit use separate
                // from tender payments in the cart.
                getTransaction().addFund(f.get());

                updateDisplay();
            });
            // Same flow as credit/debit: prefill with the amount due and refuse anything above it.
            check.setOnAction(event -> {

                float sum = 0;
                for (Map.Entry<Product, Integer> entry : transaction.getProducts().entrySet())
                    sum += entry.getKey().getPrice() * entry.getValue();

                float paid = 0;
                for (Payment payment : transaction.getPayments())
                    paid += payment.getAmount();
                float discountSum = 0;
                for (Rebate rebate : transaction.getRebates())
                    discountSum += rebate.getAmount();

                float due = sum - discountSum - paid;

                DecimalDialog input = new DecimalDialog(due);
                input.setTitle("Check Applicant");
                input.setHeaderText("Check Applicant");
                input.setContentText("What is the amount of the check that you would like to apply?");
                StylesheetSwitcher.getDefault().add(input.getDialogPane());
                // Let dialog labels grow to fit their text.
                input.getDialogPane().getChildren().stream().filter(node -> node instanceof Label).forEach(node -> ((Label) node).setMinHeight(Region.USE_PREF_SIZE));
                input.getDialogPane().lookupButton(ButtonType.OK).addEventFilter(ActionEvent.ACTION, event1 -> {

                    float sum1 = 0;
                    for (Map.Entry<Product, Integer> entry : getTransaction().getProducts().entrySet())
                        sum1 += entry.getKey().getPrice() * entry.getValue();

                    float paid1 = 0;
                    for (Payment payment : getTransaction().getPayments())
                        paid1 += payment.getAmount();
                    float discountSum1 = 0;
                    for (Rebate rebate : getTransaction().getRebates())
                        discountSum1 += rebate.getAmount();

                    float due1 = sum1 - discountSum1 - paid1;

                    if (input.getEditor().getValue() > due1) {
                        Dialogs.alert(Alert.AlertType.WARNING, "Amount Due Exceeded", "Amount Due Exceeded",
                                String.format("$%.2f", input.getEditor().getValue()) + " exceeds the amount due, " +
                                        String.format("$%.2f", due1) + ".").show();
                        event1.consume();
                    }
                });
                Optional<Float> f = input.showAndWait();
                if (!f.isPresent() || getTransaction().empty())
                    return;

                getTransaction().addPayment(new Payment(null, new Date(), PaymentType.CHECK, f.get()));
                updateDisplay();
            });
            // Quick-cash buttons skip the dialog and the over-payment check. They record their
            // face value as long as the cart is not empty.
            twentyCash.setOnAction(event -> {
                if (getTransaction().empty())
                    return;
                getTransaction().addPayment(new Payment(null, new Date(), PaymentType.CASH, 20.0F));
                updateDisplay();
            });
            tenCash.setOnAction(event -> {
                if (getTransaction().empty())
                    return;
                getTransaction().addPayment(new Payment(null, new Date(), PaymentType.CASH, 10.0F));
                updateDisplay();
            });
            fiveCash.setOnAction(event -> {
                if (getTransaction().empty())
                    return;
                getTransaction().addPayment(new Payment(null, new Date(), PaymentType.CASH, 5.0F));
                updateDisplay();
            });
            oneCash.setOnAction(event -> {
                if (getTransaction().empty())
                    return;
                getTransaction().addPayment(new Payment(null, new Date(), PaymentType.CASH, 1.0F));
                updateDisplay();
            });

            // Modify table buttons.
            add.setOnAction(event -> {

                // Add works on the selected row; with nothing selected it does nothing.
                Map.Entry<Product, Integer> selected = view.getSelectionModel().getSelectedItem();
                if (selected == null)
                    return;
                Product p = selected.getKey();
                int limit = p.getLimit();

                if (getTransaction().getUser() != null) {
                    User u = getTransaction().getUser();
                    // getOwned returns -1 for types other than passes and tickets. Clamping to 0
                    // means those types are limited by cart quantity alone.
                    int owned = Math.max(0, getOwned(u, p));
                    int inCart = getTransaction().getQuantity(p);

                    // Refuses when one more unit would break the limit. For example, limit 3,
                    // owned 1, inCart 2 gives 3 >= 3, so the add is refused.
                    if ((limit != -1) && (owned + inCart >= limit)) {

                        String type = "session ticket";
                        String content;

                        if (owned == 0) {

                            if (limit != 1)
                                type += 's';

                            if (p.getType() == ProductType.SEASON_PASS) {
                                if (limit == 1)
                                    type = "season pass";
                                else
                                    type = "season passes";
                            }

                            content = "You cannot purchase more than " + limit + ' ' + type + " per user.";

                        } else {

                            if (owned != 1)
                                type += 's';

                            if (p.getType() == ProductType.SEASON_PASS) {
                                if (owned == 1)
                                    type = "season pass";
                                else
                                    type = "season passes";
                            }

                            content = u.getFirstName() + ' ' + u.getLastName() + " owns " + owned + ' ' +
                                    type + ". Only " + inCart + " more can be purchased.";
                        }

                        Dialogs.alert(ERROR, "Product Limit", "Product Limit", content).show();

                    } else {
                        // Both the row's entry and the cart quantity are incremented, then
                        // updateDisplay refreshes totals and rows.
                        selected.setValue(selected.getValue() + 1);
                        getTransaction().addProduct(p, 1);
                        updateDisplay();
                    }
                } else {
                    // Without a customer, limits are not checked here; setTransactionUser enforces
                    // them when a user is attached.
                    selected.setValue(selected.getValue() + 1);
                    getTransaction().addProduct(p, 1);
                    updateDisplay();
                }
            });
            // Discounts apply per product: the selected row's product gets a single rebate, read
            // back through getRebate.
            discount.setOnAction(event -> {
                MockTransaction transaction = getTransaction();
                if (transaction.empty())
                    return;
                Map.Entry<Product, Integer> selected = view.getSelectionModel().getSelectedItem();
                if (selected == null)
                    return;
                Product product = selected.getKey();
                Rebate rebate = transaction.getRebate(product);

                // Stops when the existing rebate already covers the whole line, e.g. a 20.00
                // rebate on 2 × 10.00.
                if (rebate != null && rebate.getAmount() >= product.getPrice() * selected.getValue()) {
                    Dialogs.alert(ERROR, "Discount Excess", "Discount Excess",
                            "Discount is already at 100% of the product's value.").show();
                    return;
                } else {

                    float sum = 0;
                    for (Map.Entry<Product, Integer> entry : this.transaction.getProducts().entrySet())
                        sum += entry.getKey().getPrice() * entry.getValue();

                    float paid = 0;
                    for (Payment payment : this.transaction.getPayments())
                        paid += payment.getAmount();
                    float discountSum = 0;
                    for (Rebate r : this.transaction.getRebates())
                        discountSum += r.getAmount();

                    // The cap is the smaller of the line value and the remaining amount due. For
                    // example, 2 × 10.00 with 15.00 still due caps at 15.00.
                    float due = Math.min(this.transaction.getQuantity(product) * product
                            .getPrice(), sum - discountSum - paid);

                    // The suggested discount is half the unit price, capped at that same limit.
                    DecimalDialog input = new DecimalDialog(Math.min((product.getPrice() / 2), due));
                    input.setTitle("Discount Applicant");

                    input.setHeaderText("Discount Applicant");
                    input.setContentText("How much of a discount would you like to apply?\n" +
                            String.format("Price: $%.2f", product.getPrice()) +
                            "\nValues exceeding the price of the product will be capped at the product price.");
                    StylesheetSwitcher.getDefault().add(input.getDialogPane());
                    // Let dialog labels grow to fit their text.
                    input.getDialogPane().getChildren().stream().filter(node -> node instanceof Label).forEach(node -> ((Label) node).setMinHeight(Region.USE_PREF_SIZE));
                    Optional<Float> f = input.showAndWait();
                    if (!f.isPresent() || getTransaction().empty())
                        return;
                    // The entered value is capped at the limit. For example, entering 25.00
                    // against a 15.00 cap records 15.00.
                    getTransaction().addRebate(product, Math.min(due, f.get()));
                    updateDisplay();
                }
            });
            // The voucher code is typed into a password dialog, so the scanned code is not shown
            // on screen.
            voucher.setOnAction(event1 -> {
                PasswordDialog dialog = new PasswordDialog();

                dialog.setTitle("Voucher Applicant");
                dialog.setHeaderText("Voucher Applicant");
                dialog.setContentText("Scan");
                StylesheetSwitcher.getDefault().add(dialog.getDialogPane());
                // Let dialog labels grow to fit their text.
                dialog.getDialogPane().getChildren().stream().filter(node -> node instanceof Label).forEach(node -> ((Label) node).setMinHeight(Region.USE_PREF_SIZE));
                Optional<String> s = dialog.showAndWait();
                if (s.isPresent()) {
                    // The scan is lowercased, then must start with one letter, "id" and one or
                    // more digits; anything after the digits is ignored. A scan that does not
                    // match gives no message at all.
                    Pattern pattern = Pattern.compile("^[a-z]id[0-9]+");
                    Matcher matcher = pattern.matcher(s.get().toLowerCase());
                    if (matcher.find()) {
                        String input = matcher.group(0);
                        // Splitting on "id" separates the type letter from the digits; only the
                        // letter "v" is treated as a voucher.
                        String[] inputArray = input.split("id");
                        if (inputArray[0].equals("v")) {
                            String in = inputArray[1];

                            if (!in.isEmpty()) {

                                // The digits are turned into an id by Strings.scannedId and looked
                                // up. first() gives the voucher, or null when none matches.
                                Voucher v = ctx.db.select(Voucher.class).id(Strings.scannedId(inputArray[1])).first();

                                // scanVoucher decides: a voucher not found, or one already used
                                // elsewhere or already in this cart, is reported; otherwise it is
                                // added to the cart.
                                switch (scanVoucher(v)) {
                                    case CashRegister.VOUCHER_ACCEPTED:

                                        getTransaction().addVoucher(v);
                                        updateDisplay();
                                        break;
                                    case CashRegister.VOUCHER_NOT_FOUND:
                                        Dialogs.alert(ERROR, "Invalid Voucher", "Invalid Voucher", "Voucher not found.").show();
                                        break;
                                    case CashRegister.VOUCHER_DUPLICATE:
                                        Dialogs.alert(ERROR, "Invalid Voucher", "Invalid Voucher", "Voucher already redeemed.").show();
                                        break;
                                }

                            } else {
                                Dialogs.alert(ERROR, "Input Error", "Input Error", "Invalid ID format.\nPlease scan a valid voucher.").show();
                            }

                        } else {
                            Dialogs.alert(ERROR, "Input Error", "Input Error", "Invalid ID format.\nPlease scan a valid voucher.").show();
                        }
                    }
                }
            });

            // The user button opens a search window (created with the extra `true` flag) to set or
            // change the cart's customer at any time.
            user.setOnAction(event -> {
                Stage dialog = new Stage();
                dialog.setTitle("Transaction User Utility");
                dialog.getIcons().add(new Image(ClassLoader.getSystemResource("tutor-icon.png").toExternalForm()));
                dialog.initModality(Modality.APPLICATION_MODAL);
                dialog.initOwner(stage);

                UserSearchPane pane1 = new UserSearchPane(ctx, true);
                pane1.addUserSelectionListener(userEvent -> {
                    setTransactionUser(userEvent.getUser());
                    dialog.close();
                });

                Scene dialogScene = new Scene(pane1);
                StylesheetSwitcher.getDefault().add(dialogScene);
                dialog.setScene(dialogScene);
                dialog.centerOnScreen();
                dialog.show();
                pane1.requestScanFocus();
            });
            // Removes every payment but leaves products and discounts.
            clearPayments.setOnAction(event -> {
                getTransaction().clearPayments();
                updateDisplay();
            });
            clearDiscounts.setOnAction(event -> {
                getTransaction().clearDiscounts();
                updateDisplay();
            });
            // Empties the cart and puts the user button back to "Guest".
            clear.setOnAction(event -> {
                getTransaction().clear();
                user.setText("Guest");
                updateDisplay();
            });
            // Commits the cart: check printers, confirm, create the stored transaction, then print
            // and record the follow-up items.
            send.setOnAction(event -> {

                // Outside the TRAINING configuration, both the receipt printer and the card
                // printer must be mapped before anything is committed.
                if (ctx.config() != StoreConfig.TRAINING && (ctx.receiptPrinter() == null || ctx.cardPrinter() == null)) {

                    Dialogs.alert(WARNING, "Printer Error", "Printer Error", "Some printers have not been mapped.\n" +
                            "Navigate to settings and update these before sending transactions.").show();

                    return;
                }

                ButtonType sendButton = new ButtonType("Send");
                ButtonType cancelButton = new ButtonType("Cancel");
                // Send is the default button, so pressing Enter confirms.
                Dialogs.LandarelAlert confirm = Dialogs.alert(CONFIRMATION, "Transaction Confirmation", "Transaction Confirmation",
                        "Are you sure you want to finish the transaction?", sendButton, cancelButton);
                ((Button) confirm.getDialogPane().lookupButton(sendButton)).setDefaultButton(true);
                StylesheetSwitcher.getDefault().add(confirm.getDialogPane());
                // Let dialog labels grow to fit their text.
                confirm.getDialogPane().getChildren().stream().filter(node -> node instanceof Label).forEach(node -> ((Label) node).setMinHeight(Region.USE_PREF_SIZE));
                Optional<ButtonType> result = confirm.showAndWait();
                ButtonType type = result.get();

                if (type == sendButton) {

                    try {

                        // create turns the cart into a stored Transaction. A TransactionException
                        // is reported in the catch below as an unpaid balance, and a null result
                        // as a database error.
                        Transaction transaction = getTransaction().create(ctx);

                        String password = null;

                        // The session is closed by try-with-resources on every path, including the
                        // early returns inside.
                        try (HibernateSession session = ctx.db.session()) {
                            if (transaction == null) {
                                Dialogs.alert(ERROR, "Database Error", "Database Error", "Unable to communicate with server. Please try again.").show();
                                return;
                            }

                            // New User registered?
                            User transactionUser = transaction.getUser();
                            // A customer with no password gets a random 10-character one. The hash
                            // is stored, and the plain text is passed only to the receipt.
                            if (transactionUser != null && ("".equals(transactionUser.getPassword()) || transactionUser.getPassword() == null)) {
                                password = PasswordHashing.generateRandomString(10);
                                String hashedPass = PasswordHashing.generateHash(password);
                                transactionUser.setPassword(hashedPass);
                                session.saveOrUpdate(transactionUser);
                            }

                            // Print initial receipt.
                            HashPrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
                            // Receipt paper area is 3.1 × 11 inches.
                            attr.add(new MediaPrintableArea(0, 0, 3.1f, 11f, MediaPrintableArea.INCH));

                            // A failed receipt print is reported, but the flow goes on, because
                            // the transaction is already stored.
                            if (ctx.receiptPrinter() != null && !ctx.receiptPrinter().print
                                    (new Receipt(ctx, transaction, ctx.user(), password), attr)) {
                                Dialogs.alert(ERROR, "Printing Error", "Printing Error",
                                        "Unable to print receipt.\nTransaction number " +
                                                transaction.getId() + " was added to the database.\n " +
                                                "Go to utilities to print manually.").show();
                            }

                            // For each ticket sale, packet sessions get an Admission record and
                            // other sessions get a printed ticket.
                            for (Sale sale : session.utility().sales(transaction)) {

                                if (sale.getProduct().getType() == ProductType.SESSION_TICKET) {

                                    // Print sessions.
                                    PurchasedTicket ticket = session.utility().ticket(sale);
                                    TutoringSession tutoringSession = ticket.getSession();

                                    // If packet, record admission. Otherwise, print ticket.
                                    AdmissionType admissionType;

                                    if (tutoringSession.isPacket()) {

                                        User user = sale.getUser();
                                        UserType type1;
                                        // EMPLOYEE needs both a user type with permission 3 or
                                        // more and a fully discounted sale. A fully discounted
                                        // sale otherwise gives FREE, and anything else gives
                                        // NORMAL.
                                        if (user != null && ((type1 = user.getType()) != null) && type1.getPermission() >= 3 && session.utility().completelyDiscounted(sale))
                                            admissionType = AdmissionType.EMPLOYEE;
                                        else if (session.utility().completelyDiscounted(sale))
                                            admissionType = AdmissionType.FREE;
                                        else
                                            admissionType = AdmissionType.NORMAL;

                                        Admission a = new Admission(new Date(), tutoringSession, sale, admissionType);

                                        // A failed save returns at once, before the card step and
                                        // before the cart is cleared.
                                        if (!session.saveOrUpdate(a)) {
                                            Dialogs.alert(ERROR, "Database Error", "Database Error", "Unable to communicate with the database. Please try again.").show();
                                            return;
                                        }

                                    } else {

                                        if (ctx.receiptPrinter() != null && !ctx.receiptPrinter().print(new Ticket(ticket), attr)) {
                                            Dialogs.alert(ERROR, "Printing Error", "Printing Error",
                                                    "Unable to print ticket.\nTicket number " +
                                                            ticket.getId() + " was added to the database.\n" +
                                                            " Go to utilities to print manually.").show();
                                        }
                                    }
                                }
                            }

                            // Print card if applicable.
                            if (transaction.getUser() != null) {
                                // Only the first card-replacement sale is handled, because every
                                // path through it ends in break.
                                for (Sale sale : session.utility().sales(transaction)) {
                                    final ProductType type1 = sale.getProduct().getType();

                                    if (type1 == ProductType.CARD_REPLACEMENT) {

                                        HashPrintRequestAttributeSet cardAttr = new HashPrintRequestAttributeSet();
                                        // Card area is 2.125 × 3.37 inches at 300 dpi.
                                        cardAttr.add(new MediaPrintableArea(0, 0, 2.125f, 3.37f, MediaPrintableArea.INCH));
                                        cardAttr.add(new PrinterResolution(300, 300, 100));
                                        CardIssue issue = new CardIssue(new Date(), sale, transaction.getUser());
                                        // The CardIssue is saved before printing; if that save
                                        // fails the card step is skipped.
                                        if (!session.saveOrUpdate(issue, sale))
                                            break;
                                        // A missing card printer or a failed print is reported. A
                                        // CardPrint record is written only after a successful
                                        // print.
                                        if (ctx.cardPrinter() == null || !ctx.cardPrinter().print(new UserCard(ctx, transaction.getUser()), cardAttr)) {
                                            Dialogs.alert(ERROR, "Printing Error", "Printing Error", "Unable to print card. Go to User Module to print manually.").show();
                                        } else {
                                            CardPrint print = new CardPrint(new Date(), sale, transaction.getUser());
                                            session.saveOrUpdate(print, transaction.getUser(), sale);
                                        }
                                        break;
                                    }
                                }
                            }

                            // Clear transaction if everything goes well.
                            getTransaction().clear();
                            // Reached only after every earlier step finishes without returning
                            // early.
                            user.setText("Guest");
                            updateDisplay();
                        }
                    } catch (TransactionException e) {
                        // TransactionException from create is reported as an unpaid balance.
                        Dialogs.alert(ERROR, "Transaction Error", "Transaction Error", "Remaining balance to be paid on the transaction.").show();
                        e.printStackTrace();
                    }
                }
            });
            // Add, Remove and Discount are enabled only while a row is selected.
            view.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
                add.setDisable(newValue == null);
                remove.setDisable(newValue == null);
                discount.setDisable(newValue == null);
            });
            // A quantity of 1 removes the row and the product. Larger quantities drop by one
            // through addProduct(-1).
            remove.setOnAction(event -> {

                Map.Entry<Product, Integer> selected = view.getSelectionModel().getSelectedItem();
                if (selected == null)
                    return;

                if (selected.getValue() == 1) {
                    view.getItems().remove(selected);
                    getTransaction().removeProduct(selected.getKey());
                } else {
                    selected.setValue(selected.getValue() - 1);
                    getTransaction().addProduct(selected.getKey(), -1);
                }
                updateDisplay();
            });
            Button drawer = new Button("Open Drawer");
            // The drawer is opened only when one is mapped; otherwise a warning explains how to
            // map it.
            drawer.setOnAction(event -> {
                if (ctx.cashDrawer() == null) {
                    Dialogs.alert(WARNING, "Drawer Error", "Drawer Error",
                            "Cash Drawer has not been mapped.\n" +
                                    "Navigate to settings and update this mapping to the receipt printer that " +
                                    "the drawer is plugged into.").show();
                    return;
                }
                ctx.cashDrawer().open();
            });

            // Modify transaction buttons.
            GridPane.setFillHeight(add, true);
            // Layout: column 0 holds item edits, column 1 payment types, column 2 quick cash,
            // column 3 user and clear buttons, column 4 drawer and send. Each button is allowed to
            // grow to fill its cell.
            GridPane.setFillWidth(add, true);
            add.setMaxWidth(Double.MAX_VALUE);
            add.setMaxHeight(Double.MAX_VALUE);
            bottomPane.add(add, 0, 0);

            GridPane.setFillHeight(remove, true);
            GridPane.setFillWidth(remove, true);
            remove.setMaxWidth(Double.MAX_VALUE);
            remove.setMaxHeight(Double.MAX_VALUE);
            bottomPane.add(remove, 0, 1);

            GridPane.setFillHeight(discount, true);
            GridPane.setFillWidth(discount, true);
            discount.setMaxWidth(Double.MAX_VALUE);
            discount.setMaxHeight(Double.MAX_VALUE);
            bottomPane.add(discount, 0, 2);

            GridPane.setFillHeight(voucher, true);
            GridPane.setFillWidth(voucher, true);
            bottomPane.add(voucher, 0, 3);
            voucher.setMaxWidth(Double.MAX_VALUE);
            voucher.setMaxHeight(Double.MAX_VALUE);

            GridPane.setFillHeight(drawer, true);
            GridPane.setFillWidth(drawer, true);
            drawer.setMaxWidth(Double.MAX_VALUE);
            drawer.setMaxHeight(Double.MAX_VALUE);
            bottomPane.add(drawer, 4, 2);

            GridPane.setFillHeight(cash, true);
            GridPane.setFillWidth(cash, true);
            bottomPane.add(cash, 1, 0);
            cash.setMaxWidth(Double.MAX_VALUE);
            cash.setMaxHeight(Double.MAX_VALUE);

            GridPane.setFillHeight(creditDebit, true);
            GridPane.setFillWidth(creditDebit, true);
            bottomPane.add(creditDebit, 1, 1);
            creditDebit.setMaxWidth(Double.MAX_VALUE);
            creditDebit.setMaxHeight(Double.MAX_VALUE);

            GridPane.setFillHeight(landarelCredit, true);
            GridPane.setFillWidth(landarelCredit, true);
            bottomPane.add(landarelCredit, 1, 2);
            landarelCredit.setMaxWidth(Double.MAX_VALUE);
            landarelCredit.setMaxHeight(Double.MAX_VALUE);

            GridPane.setFillHeight(check, true);
            GridPane.setFillWidth(check, true);
            bottomPane.add(check, 1, 3);
            check.setMaxWidth(Double.MAX_VALUE);
            check.setMaxHeight(Double.MAX_VALUE);

            GridPane.setFillHeight(twentyCash, true);
            GridPane.setFillWidth(twentyCash, true);
            bottomPane.add(twentyCash, 2, 0);
            twentyCash.setMaxWidth(Double.MAX_VALUE);
            twentyCash.setMaxHeight(Double.MAX_VALUE);

            GridPane.setFillHeight(tenCash, true);
            GridPane.setFillWidth(tenCash, true);
            bottomPane.add(tenCash, 2, 1);
            tenCash.setMaxWidth(Double.MAX_VALUE);
            tenCash.setMaxHeight(Double.MAX_VALUE);

            GridPane.setFillHeight(fiveCash, true);
            GridPane.setFillWidth(fiveCash, true);
            bottomPane.add(fiveCash, 2, 2);
            fiveCash.setMaxWidth(Double.MAX_VALUE);
            fiveCash.setMaxHeight(Double.MAX_VALUE);

            GridPane.setFillHeight(oneCash, true);
            GridPane.setFillWidth(oneCash, true);
            oneCash.setMaxWidth(Double.MAX_VALUE);
            oneCash.setMaxHeight(Double.MAX_VALUE);
            bottomPane.add(oneCash, 2, 3);

            GridPane.setFillHeight(user, true);
            GridPane.setFillWidth(user, true);
            user.setMaxWidth(Double.MAX_VALUE);
            user.setMaxHeight(Double.MAX_VALUE);
            bottomPane.add(user, 3, 0);

            GridPane.setFillHeight(clear, true);
            GridPane.setFillWidth(clear, true);
            clear.setMaxWidth(Double.MAX_VALUE);
            clear.setMaxHeight(Double.MAX_VALUE);
            bottomPane.add(clear, 3, 1);

            GridPane.setFillHeight(clearPayments, true);
            GridPane.setFillWidth(clearPayments, true);
            clearPayments.setMaxWidth(Double.MAX_VALUE);
            clearPayments.setMaxHeight(Double.MAX_VALUE);
            bottomPane.add(clearPayments, 3, 2);

            GridPane.setFillHeight(clearDiscounts, true);
            GridPane.setFillWidth(clearDiscounts, true);
            clearDiscounts.setMaxWidth(Double.MAX_VALUE);
            clearDiscounts.setMaxHeight(Double.MAX_VALUE);
            bottomPane.add(clearDiscounts, 3, 3);

            GridPane.setFillHeight(send, true);
            GridPane.setFillWidth(send, true);
            send.setMaxWidth(Double.MAX_VALUE);
            send.setMaxHeight(Double.MAX_VALUE);
            bottomPane.add(send, 4, 3);
            // Runs once more after the buttons exist, so their enabled states start correct.
            updateDisplay();
            pane.add(bottomPane, 0, 1);

            return pane;
        });

        // An anonymous Callable with its own labels, table and selected Transaction. These shadow
        // the outer fields of the same names, so inside it `transaction` and `view` refer to the
        // stored transaction and its sales table.
        mapping.put("Review / Refund", new Callable<Node>() {

            // Totals for the selected stored transaction, separate from the cart's labels.
            private final Label total = new Label("$0.00"), discounts = new Label("-$0.00"),
                    amountPaid = new Label("$0.00"), amountDue = new Label("$0.00");

            // Buttons.
            private final Button printTransactionButton = new Button("Print Transaction"),
                    voidButton = new Button("Void");
            // Takes a scanned receipt code that begins with "r".
            private final PasswordField scanField = new PasswordField();

            // Curled receipt display.
            private TableView<Map.Entry<Sale, Integer>> view;

            // The stored transaction currently shown; null when none is selected.
            private Transaction transaction;

            // Left part holds totals and the void and print buttons; the right part shows the
            // refund hint when a transaction is loaded.
            private HorizontalSplitPane bottomContent = new HorizontalSplitPane(33, 67);

            private Transaction getTransaction() {
                return transaction;
            }

            private void setTransaction(Transaction transaction) {
                this.transaction = transaction;
            }

            // Empties the right side when no transaction is loaded.
            private void setDefaultSalePane() {
                bottomContent.setRight(null);
            }

            // Fills the right side with a hint that a sale row can be double-clicked to refund it.
            private void setSalePane() {
                GridPane tempBottomRight = Layouts.createSingleColumnGrid(1);
                Label notice = new Label("Double click sale above to add refund.");
                Layouts.centerGridComponent(notice);

                tempBottomRight.add(notice, 0, 0);
                bottomContent.setRight(tempBottomRight);
            }

            // Totals come from the stored transaction and its payments and rebates in the
            // database, not from the cart.
            private void updateDisplay() {

                Transaction transaction = getTransaction();
                float sum = transaction == null ? 0 : transaction.getPrice();

                float paid = 0;
                if (transaction != null)
                    for (Payment payment : ctx.db.utility.payments(transaction))
                        paid += payment.getAmount();
                float discountSum = 0;
                if (transaction != null)
                    for (Rebate rebate : ctx.db.utility.rebates(transaction))
                        discountSum += rebate.getAmount();

                float due = sum - discountSum - paid;

                total.setText(String.format("$%.2f", sum));
                discounts.setText(String.format("-$%.2f", discountSum));
                amountPaid.setText(String.format("$%.2f", paid));
                amountDue.setText(String.format("$%.2f", due));

                // Print and Void stay disabled when the total is zero or the due amount rounds to
                // more than one cent. For example, 0.004 due rounds to 0, so they stay enabled.
                printTransactionButton.setDisable(sum == 0 || Math.round(due * 100) > 0);
                voidButton.setDisable(sum == 0 || Math.round(due * 100) > 0);

                if (transaction == null)
                    setDefaultSalePane();
                else
                    setSalePane();
            }

            // Each distinct Sale is listed with amount 1; HashMap gives no fixed row order.
            private void updateTableViewContents() {
                Map<Sale, Integer> sales = new HashMap<>();
                if (transaction != null)
                    for (Sale sale : ctx.db.utility.sales(transaction)) {
                        if (!sales.containsKey(sale))
                            sales.put(sale, 1);
                    }
                view.setItems(FXCollections.observableArrayList(sales.entrySet()));
                // The cell values never fire change events, so hiding and showing the first column
                // forces the table to read them again.
                view.getColumns().get(0).setVisible(false);
                view.getColumns().get(0).setVisible(true);
            }

            @Override
            public Node call() throws Exception {
                GridPane pane = Layouts.createUniformGrid(1, 2);
                pane.setPadding(new Insets(15, 15, 15, 15));
                pane.setVgap(10);

                // Starts enabled; the updateDisplay calls near the end of call() set the real
                // state.
                voidButton.setDisable(false);
                printTransactionButton.setDisable(false);

                view = new TableView<>();
                view.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
                // Empty until a transaction is chosen from the list or scanned.
                view.setItems(FXCollections.emptyObservableList());

                // Name.
                TableColumn<Map.Entry<Sale, Integer>, String> name = new TableColumn<>("Name");
                // Session tickets show course name and heading only, unlike the Checkout name
                // column, which also adds the second heading.
                name.setCellValueFactory(param -> new ObservableValueBase<String>() {
                    @Override
                    public String getValue() {
                        Sale sale = param.getValue().getKey();
                        Product product = sale.getProduct();
                        switch (product.getType()) {
                            case SEASON_PASS:
                                return product.getPass().getCourse().getName() + " (" + product.getPass().getCourse().getName() + ")";
                            case SESSION_TICKET: {
                                TutoringSession session = product.getSession();
                                Course course = session.getCourse();
                                return course.getName() + ' ' + session.getHeading();
                            }
                            default:
                                return product.getName();
                        }
                    }
                });
                // Double-clicking a sale opens a refund dialog that splits the refund across the
                // transaction's payment types.
                view.setOnMouseClicked(event -> {
                    if (event.getClickCount() == 2) {
                        Map.Entry<Sale, Integer> selectedEntry = view.getSelectionModel().getSelectedItem();
                        if (selectedEntry == null)
                            return;
                        Sale sale = selectedEntry.getKey();

                        if (sale == null)
                            return;

                        Product product = sale.getProduct();
                        String description;
                        final ProductType productType = product.getType();
                        if (productType.equals(ProductType.SESSION_TICKET)) {
                            TutoringSession session = product.getSession();
                            description = session.getCourse().getName() + ' ' + session.getHeading() + " Ticket";
                        } else if (productType.equals(ProductType.SEASON_PASS)) {
                            description = product.getPass().getCourse().getName() + " Season Pass";
                        } else {
                            description = product.getName();
                        }
                        Transaction transaction1 = getTransaction();
                        // priceAfterRebate is what remains refundable; at zero or below the sale
                        // counts as fully refunded.
                        float pricePaid = sale.getPriceAfterRebate();

                        if (pricePaid <= 0) {
                            Dialogs.alert(ERROR, "Refund Error", "Refund Error", "Sale already fully refunded.").show();
                            return;
                        }

                        Payment cashPayment = null;
                        Payment creditPayment = null;
                        Payment landarelPayment = null;
                        Payment paypalPayment = null;

                        // Keeps one payment per type. When several payments share a type, the last
                        // one in the loop is the one used.
                        for (Payment payment : ctx.db.utility.payments(transaction1)) {
                            PaymentType type = payment.getType();
                            if (type.equals(PaymentType.CASH)) {
                                cashPayment = payment;
                            } else if (type.equals(PaymentType.CREDIT_DEBIT)) {
                                creditPayment = payment;
                            } else if (type.equals(PaymentType.LANDAREL_CREDIT)) {
                                landarelPayment = payment;
                            } else if (type.equals(PaymentType.PAYPAL)) {
                                paypalPayment = payment;
                            }
                        }

                        // There is one amount field per payment type, and a field is disabled when
                        // the transaction has no payment of that type.
                        final Dialogs.LandarelDialog<Semester> dialog = Dialogs.dialog("Apply Refund", "Apply " + description + " Refund" + "\nPrice Paid for Sale " + String.format("$%.2f", pricePaid) + "." , CANCEL, APPLY);
                        final GridPane pane1 = Layouts.createUniformGrid(2, 5);
                        pane1.setHgap(10);
                        dialog.getDialogPane().setMinWidth(600);
                        dialog.getDialogPane().setPrefWidth(600);

                        final Label error = new Label("");
                        error.setTextAlignment(TextAlignment.CENTER);
                        GridPane.setHalignment(error, HPos.CENTER);
                        pane1.add(error, 0, 4, 2, 1);

                        final DecimalTextField cashField = new DecimalTextField(),
                                creditField = new DecimalTextField(),
                                landarelField = new DecimalTextField(),
                                paypalField = new DecimalTextField();

                        pane1.add(cashField, 1, 0);
                        pane1.add(creditField, 1, 1);
                        pane1.add(landarelField, 1, 2);
                        pane1.add(paypalField, 1, 3);

                        final Label cashLabel = new Label();
                        if (cashPayment == null) {
                            cashLabel.setText("Cash Discount: ($0.00 Paid)");
                            cashField.setDisable(true);
                        } else
                            cashLabel.setText("Cash Discount: (" + String.format("$%.2f", cashPayment.getAmount()) + " Paid)");

                        final Label creditLabel = new Label();
                        if (creditPayment == null) {
                            creditLabel.setText("Credit/Debit Discount: ($0.00 Paid)");
                            creditField.setDisable(true);
                        } else
                            creditLabel.setText("Credit/Debit Discount: (" + String.format("$%.2f", creditPayment.getAmount()) + " Paid)");

                        final Label landarelLebel = new Label();
                        if (landarelPayment == null) {
                            landarelLebel.setText("four.o Discount: ($0.00 Paid)");
                            landarelField.setDisable(true);
                        } else
                            landarelLebel.setText("four.o Discount: (" + String.format("$%.2f", landarelPayment.getAmount()) + " Used)");

                        final Label paypalLabel = new Label();
                        if (paypalPayment == null) {
                            paypalLabel.setText("Paypal Discount: ($0.00 Paid)");
                            paypalField.setDisable(true);
                        } else
                            paypalLabel.setText("Paypal Discount: (" + String.format("$%.2f", paypalPayment.getAmount()) + " Used)");

                        pane1.add(cashLabel, 0, 0);
                        pane1.add(creditLabel, 0, 1);
                        pane1.add(landarelLebel, 0, 2);
                        pane1.add(paypalLabel, 0, 3);

                        final Payment finalCashPayment = cashPayment;
                        final Payment finalCreditPayment = creditPayment;
                        final Payment finalLandarelPayment = landarelPayment;
                        final Payment finalPaypalPayment = paypalPayment;
                        // The filter runs before Apply closes the dialog. Each per-type amount
                        // must not exceed that payment, the sum must not exceed the price paid,
                        // and the sum must not be zero. Any failure shows the error and consumes
                        // the event so the dialog stays open.
                        dialog.getDialogPane().lookupButton(APPLY).addEventFilter(ACTION, filterEvent -> {
                            error.setText("");
                            final float cashInput = cashField.getValue();
                            float creditInput = creditField.getValue();
                            float landarelInput = landarelField.getValue();
                            float paypalInput = paypalField.getValue();

                            if (finalCashPayment != null && cashInput > finalCashPayment.getAmount()) {
                                error.setText("Error: Cash refund is greater than cash paid (" + String.format("$%.2f", finalCashPayment.getAmount()) + ").");
                                filterEvent.consume();
                                return;
                            }
                            if (finalCreditPayment != null && creditInput > finalCreditPayment.getAmount()) {
                                error.setText("Error: Credit/Debit refund is greater than Credit/Debit paid (" + String.format("$%.2f", finalCreditPayment.getAmount()) + ").");
                                filterEvent.consume();
                                return;
                            }
                            if (finalLandarelPayment != null && landarelInput > finalLandarelPayment.getAmount()) {
                                error.setText("Error: four.o refund is greater than four.o used (" + String.format("$%.2f", finalLandarelPayment.getAmount()) + ").");
                                filterEvent.consume();
                                return;
                            }
                            if (finalPaypalPayment != null && paypalInput > finalPaypalPayment.getAmount()) {
                                error.setText("Error: Paypal refund is greater than Paypal used (" + String.format("$%.2f", finalPaypalPayment.getAmount()) + ").");
                                filterEvent.consume();
                                return;
                            }

                            // For example, cash 5.00 plus credit 3.00 gives 8.00, which passes
                            // when 10.00 was paid for the sale.
                            final float total = cashInput + creditInput + landarelInput + paypalInput;
                            if (total > pricePaid) {
                                error.setText("Error: Total refund is greater than total paid (" + String.format("$%.2f", pricePaid) + ").");
                                filterEvent.consume();
                                return;
                            }

                            if (total == 0) {
                                error.setText("Error: Total refund can't be $0.00. Insert refund amount above or press cancel.");
                                filterEvent.consume();
                                return;
                            }

                            // For each positive amount, the matching payment is lowered and a
                            // REFUND rebate linked to the sale is added. A four.o refund also adds
                            // a Fund that returns the credit to the sale's user.
                            final List<Data> updateBuffer = new ArrayList<>();
                            if (cashInput > 0) {
                                finalCashPayment.setAmount(finalCashPayment.getAmount() - cashInput);
                                updateBuffer.add(finalCashPayment);
                                final Rebate rebate = new Rebate("cash refund", product, transaction1, RebateType.REFUND, cashInput);
                                rebate.setSale(sale);
                                updateBuffer.add(rebate);
                            }
                            if (creditInput > 0) {
                                finalCreditPayment.setAmount(finalCreditPayment.getAmount() - creditInput);
                                updateBuffer.add(finalCreditPayment);
                                final Rebate rebate = new Rebate("credit refund", product, transaction1, RebateType.REFUND, creditInput);
                                rebate.setSale(sale);
                                updateBuffer.add(rebate);
                            }
                            if (landarelInput > 0) {
                                finalLandarelPayment.setAmount(finalLandarelPayment.getAmount() - landarelInput);
                                updateBuffer.add(finalLandarelPayment);
                                final Rebate rebate = new Rebate("four.o refund", product, transaction1, RebateType.REFUND, landarelInput);
                                rebate.setSale(sale);
                                updateBuffer.add(rebate);

                                final Fund fund = new Fund(sale.getUser(), new Date(), landarelInput);
                                updateBuffer.add(fund);
                            }
                            if (paypalInput > 0) {
                                finalPaypalPayment.setAmount(finalPaypalPayment.getAmount() - paypalInput);
                                updateBuffer.add(finalPaypalPayment);
                                final Rebate rebate = new Rebate("paypal refund", product, transaction1, RebateType.REFUND, paypalInput);
                                rebate.setSale(sale);
                                updateBuffer.add(rebate);
                            }
                            // The sale's remaining value drops by the refund total. For example,
                            // 10.00 − 8.00 leaves 2.00 refundable next time.
                            sale.setPriceAfterRebate(pricePaid - total);
                            updateBuffer.add(sale);
                            if (updateBuffer.size() > 0) {
                                // All changed records are saved in one call.
                                ctx.db.saveOrUpdate(updateBuffer);
                            }
                            // Refreshes the totals and the sale rows to show the lowered values.
                            updateDisplay();
                            updateTableViewContents();
                        });

                        dialog.getDialogPane().setContent(pane1);
                        dialog.show();
                    }
                });
                // Same clearing and tooltip behaviour as the Checkout name cells.
                name.setCellFactory(column -> {
                    TableCell<Map.Entry<Sale, Integer>, String> cell = new TableCell<Map.Entry<Sale, Integer>, String>() {
                        @Override
                        public void updateItem(String item, boolean empty) {
                            super.updateItem(item, empty);
                            if (empty || item == null) {
                                setGraphic(null);
                                setText(null);
                                setTooltip(null);
                            }
                            if (item != null) {
                                setText(item);
                                Tooltip tooltip = new Tooltip(item);
                                tooltip.getStyleClass().add("default-tooltip");
                                setTooltip(tooltip);
                            }
                        }
                    };
                    cell.setAlignment(Pos.CENTER);
                    return cell;
                });

                // Unit Price.
                TableColumn<Map.Entry<Sale, Integer>, String> unitPrice = new TableColumn<>("Unit Price");
                // Unit price comes from the sale's product as it currently stands.
                unitPrice.setCellValueFactory(param -> new ObservableValueBase<String>() {
                    @Override
                    public String getValue() {
                        return String.format("%.2f", param.getValue().getKey().getProduct().getPrice());
                    }
                });
                unitPrice.setCellFactory(column -> {
                    TableCell<Map.Entry<Sale, Integer>, String> cell = new TableCell<Map.Entry<Sale, Integer>, String>() {
                        @Override
                        public void updateItem(String item, boolean empty) {
                            super.updateItem(item, empty);
                            if (empty || item == null) {
                                setGraphic(null);
                                setText(null);
                                setTooltip(null);
                            }
                            if (item != null) {
                                setText(item);
                                Tooltip tooltip = new Tooltip(item);
                                tooltip.getStyleClass().add("default-tooltip");
                                setTooltip(tooltip);
                            }
                        }
                    };
                    cell.setAlignment(Pos.CENTER);
                    return cell;
                });
                unitPrice.setMinWidth(100.0);
                unitPrice.setMaxWidth(100.0);
                unitPrice.setPrefWidth(100.0);

                // Amount.
                TableColumn<Map.Entry<Sale, Integer>, String> amount = new TableColumn<>("Amount");
                amount.setCellValueFactory(param -> new ObservableValueBase<String>() {
                    @Override
                    public String getValue() {
                        return String.valueOf(param.getValue().getValue());
                    }
                });
                amount.setCellFactory(column -> {
                    TableCell<Map.Entry<Sale, Integer>, String> cell = new TableCell<Map.Entry<Sale, Integer>, String>() {
                        @Override
                        public void updateItem(String item, boolean empty) {
                            super.updateItem(item, empty);
                            if (empty || item == null) {
                                setGraphic(null);
                                setText(null);
                                setTooltip(null);
                            }
                            if (item != null) {
                                setText(item);
                                Tooltip tooltip = new Tooltip(item);
                                tooltip.getStyleClass().add("default-tooltip");
                                setTooltip(tooltip);
                            }
                        }
                    };
                    cell.setAlignment(Pos.CENTER);
                    return cell;
                });
                amount.setMinWidth(100.0);
                amount.setMaxWidth(100.0);
                amount.setPrefWidth(100.0);

                // Price.
                TableColumn<Map.Entry<Sale, Integer>, String> price = new TableColumn<>("Total Price");
                // Line total is the product price times the listed amount, which is always 1 here.
                price.setCellValueFactory(param -> new ObservableValueBase<String>() {
                    @Override
                    public String getValue() {
                        return String.format("%.2f", param.getValue().getKey().getProduct().getPrice() * param.getValue().getValue());
                    }
                });
                price.setCellFactory(column -> {
                    TableCell<Map.Entry<Sale, Integer>, String> cell = new TableCell<Map.Entry<Sale, Integer>, String>() {
                        @Override
                        public void updateItem(String item, boolean empty) {
                            super.updateItem(item, empty);
                            if (empty || item == null) {
                                setGraphic(null);
                                setText(null);
                                setTooltip(null);
                            }
                            if (item != null) {
                                setText(item);
                                Tooltip tooltip = new Tooltip(item);
                                tooltip.getStyleClass().add("default-tooltip");
                                setTooltip(tooltip);
                            }
                        }
                    };
                    cell.setAlignment(Pos.CENTER);
                    return cell;
                });
                price.setMinWidth(100.0);
                price.setMaxWidth(100.0);
                price.setPrefWidth(100.0);

                // Discount.
                TableColumn<Map.Entry<Sale, Integer>, String> discountColumn = new TableColumn<>("Discount");
                // Discount is the sale price minus what remains after rebates and refunds. For
                // example, 10.00 − 2.00 shows 8.00.
                discountColumn.setCellValueFactory(param -> new ObservableValueBase<String>() {
                    @Override
                    public String getValue() {
                        Sale sale = param.getValue().getKey();
                        return String.format("%.2f", sale.getPrice() - sale.getPriceAfterRebate());
                    }
                });
                discountColumn.setCellFactory(column -> {
                    TableCell<Map.Entry<Sale, Integer>, String> cell = new TableCell<Map.Entry<Sale, Integer>, String>() {
                        @Override
                        public void updateItem(String item, boolean empty) {
                            super.updateItem(item, empty);
                            if (empty || item == null) {
                                setGraphic(null);
                                setText(null);
                                setTooltip(null);
                            }
                            if (item != null) {
                                setText(item);
                                Tooltip tooltip = new Tooltip(item);
                                tooltip.getStyleClass().add("default-tooltip");
                                setTooltip(tooltip);
                            }
                        }
                    };
                    cell.setAlignment(Pos.CENTER);
                    return cell;
                });
                discountColumn.setMinWidth(100.0);
                discountColumn.setMaxWidth(100.0);
                discountColumn.setPrefWidth(100.0);

                // Net Price.
                TableColumn<Map.Entry<Sale, Integer>, String> netPrice = new TableColumn<>("Net Price");
                // Net shows the refundable remainder of the sale.
                netPrice.setCellValueFactory(param -> new ObservableValueBase<String>() {
                    @Override
                    public String getValue() {
                        Sale sale = param.getValue().getKey();
                        return String.format("%.2f", sale.getPriceAfterRebate());
                    }
                });
                netPrice.setCellFactory(column -> {
                    TableCell<Map.Entry<Sale, Integer>, String> cell = new TableCell<Map.Entry<Sale, Integer>, String>() {
                        @Override
                        public void updateItem(String item, boolean empty) {
                            super.updateItem(item, empty);
                            if (empty || item == null) {
                                setGraphic(null);
                                setText(null);
                                setTooltip(null);
                            }
                            if (item != null) {
                                setText(item);
                                Tooltip tooltip = new Tooltip(item);
                                tooltip.getStyleClass().add("default-tooltip");
                                setTooltip(tooltip);
                            }
                        }
                    };
                    cell.setAlignment(Pos.CENTER);
                    return cell;
                });
                netPrice.setMinWidth(100.0);
                netPrice.setMaxWidth(100.0);
                netPrice.setPrefWidth(100.0);

                view.getColumns().addAll(name, unitPrice, amount, price, discountColumn, netPrice);
                pane.add(view, 0, 0);

                // Three columns of 20%, 60% and 20%; the recent list goes in the first and the
                // totals split pane in the second.
                GridPane bottomPane = Layouts.createSingleRowGrid(new double[]{20, 60, 20});

                GridPane transListPane = Layouts.createSingleColumnGrid(1);
                bottomPane.add(transListPane, 0, 0);

                // This local table of recent transactions shadows the sales table field, which
                // later lambdas reach through this.view.
                TableView<Transaction> view = new TableView<>();
                view.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
                TableColumn<Transaction, Object> userCol = new TableColumn<>("User");
                // These cells only set text when the item is non-null.
                userCol.setCellFactory(column -> {
                    TableCell<Transaction, Object> cell = new TableCell<Transaction, Object>() {
                        public void updateItem(Object item, boolean empty) {
                            if (item != null) {
                                setText(String.valueOf(item));
                                Tooltip tooltip = new Tooltip(String.valueOf(item));
                                tooltip.getStyleClass().add("default-tooltip");
                                setTooltip(tooltip);
                            }
                        }
                    };
                    cell.setAlignment(Pos.CENTER);
                    return cell;
                });
                // A transaction with no user is shown as "Guest".
                userCol.setCellValueFactory(param -> {
                    return new ObservableValueBase<Object>() {
                        @Override
                        public Object getValue() {
                            User user = param.getValue().getUser();
                            return user == null ? "Guest" : user.getFirstName() + ' ' + user.getLastName();
                        }
                    };
                });
                TableColumn<Transaction, Object> dateCol = new TableColumn<>("Time");
                dateCol.setCellFactory(column -> {
                    TableCell<Transaction, Object> cell = new TableCell<Transaction, Object>() {
                        public void updateItem(Object item, boolean empty) {
                            if (item != null) {
                                setText(String.valueOf(item));
                                Tooltip tooltip = new Tooltip(String.valueOf(item));
                                tooltip.getStyleClass().add("default-tooltip");
                                setTooltip(tooltip);
                            }
                        }
                    };
                    cell.setAlignment(Pos.CENTER);
                    return cell;
                });
                // Only the time of day is shown, using the short time format.
                dateCol.setCellValueFactory(param -> new ObservableValueBase<Object>() {
                    @Override
                    public Object getValue() {
                        return time.format(param.getValue().getDate());
                    }
                });
                // Double-clicking a transaction loads its sales and totals.
                view.setOnMouseClicked(event -> {
                    if (event.getClickCount() == 2) {
                        Transaction selected = view.getSelectionModel().getSelectedItem();

                        if (selected == null)
                            return;
                        setTransaction(selected);
                        updateTableViewContents();
                        updateDisplay();
                    }
                });

                userCol.setSortable(false);
                dateCol.setSortable(false);

                view.getColumns().addAll(userCol, dateCol);
                // The 20 most recent transactions for this terminal, newest first. The list is
                // loaded once, when the tab is built.
                view.getItems().addAll(ctx.db.select(Transaction.class)
                        .equals("terminal", ctx.terminal())
                        .order(Order.desc("date"))
                        .limit(20)
                        .find());

                // Transactions box.
                GridPane transBox = Layouts.createSingleColumnGrid(new double[]{10, 90});

                Label transLabel = new Label("Recent Transactions");
                Layouts.centerGridComponent(transLabel);

                transBox.add(transLabel, 0, 0);
                transBox.add(view, 0, 1);
                transListPane.add(transBox, 0, 0);

                // Rows of 50%, 25% and 25% for the totals, the Void button and the Print button.
                GridPane bottomLeft = Layouts.createSingleColumnGrid(new double[]{50, 25, 25});

                bottomPane.setHgap(30.0);
                bottomPane.setVgap(10.0);

                // Total display.
                GridPane totalDisplay = Layouts.createUniformGrid(2, 5);
                totalDisplay.setPadding(new Insets(10, 10, 10, 10));

                GridPane.setHalignment(total, HPos.RIGHT);
                GridPane.setHalignment(discounts, HPos.RIGHT);
                GridPane.setHalignment(amountPaid, HPos.RIGHT);
                GridPane.setHalignment(amountDue, HPos.RIGHT);
                GridPane.setHalignment(scanField, HPos.RIGHT);
                totalDisplay.add(new Label("Scan"), 0, 0);
                totalDisplay.add(scanField, 1, 0);
                totalDisplay.add(new Label("Total"), 0, 1);
                totalDisplay.add(total, 1, 1);
                totalDisplay.add(new Label("Discounts"), 0, 2);
                totalDisplay.add(discounts, 1, 2);
                totalDisplay.add(new Label("Amount Paid"), 0, 3);
                totalDisplay.add(amountPaid, 1, 3);
                totalDisplay.add(new Label("Amount Due"), 0, 4);
                totalDisplay.add(amountDue, 1, 4);
                bottomLeft.add(totalDisplay, 0, 0);
                // Shows zero totals and disables Print and Void before anything is loaded.
                updateDisplay();


                // Enter with non-empty text triggers the lookup. The code must match the voucher
                // pattern but begin with "r", and the field is cleared afterwards in every case.
                scanField.setOnKeyPressed(event -> {
                    if (event.getCode() == KeyCode.ENTER && !scanField.getText().isEmpty()) {
                        Pattern pattern = Pattern.compile("^[a-z]id[0-9]+");
                        Matcher matcher = pattern.matcher(scanField.getText().toLowerCase());
                        if (matcher.find()) {
                            String input = matcher.group(0);
                            String[] inputArray = input.split("id");
                            if (inputArray[0].equals("r")) {
                                Transaction transaction = ctx.db.select(Transaction.class).id(Strings.scannedId(inputArray[1])).first();
                                // When nothing is found a warning shows, and the null result is
                                // still stored, which clears the display.
                                if (transaction == null) {
                                    Dialogs.alert(WARNING, "Transaction Not Found", "Transaction Not Found",
                                            "Unable to locate transaction matching search parameters.").show();
                                }
                                setTransaction(transaction);
                                updateTableViewContents();
                                updateDisplay();

                            } else {
                                Dialogs.alert(ERROR, "Scan Error", "Scan Error", "Invalid id format.").show();
                            }

                        } else {
                            Dialogs.alert(ERROR, "Scan Error", "Scan Error", "Invalid id format.").show();
                        }
                        scanField.setText("");
                    }
                });

                // Void needs the receipt printer, both to reprint vouchers and to print the void
                // receipt.
                voidButton.setOnAction(event -> {
                    if (ctx.receiptPrinter() == null)
                    {
                        Dialogs.alert(WARNING,"Printer Error","Printer Error", "Receipt printer has not been mapped.\n" +
                                "Navigate to settings and update this before sending transactions.").show();
                        return;
                    }
                    final Optional<ButtonType> t = Dialogs.alert(CONFIRMATION, "Void Confirmation", "Void Confirmation" ,"Are you sure you want to complete voiding this transaction?").showAndWait();
                    // Only a confirmed dialog goes ahead; Cancel or closing does nothing.
                    if(t.isPresent() && t.get() != CANCEL)
                    {
                        final HashPrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
                        attr.add(new MediaPrintableArea(0, 0, 3.1f, 11f, MediaPrintableArea.INCH));

                        final Transaction transaction = getTransaction();


                        final List<Data> updateBuffer = new ArrayList<>();

                        // Every sale and its dependent records (admissions, passes, tickets, card
                        // issues and prints) are marked inactive and queued for one save.
                        for(Sale s : ctx.db.utility.sales(transaction)) {
                            for(Admission a : ctx.db.select(Admission.class).equals("sale", s).find()) {
                                a.setInactive(true);
                                updateBuffer.add(a);
                            }
                            final ProductType type = s.getProduct().getType();
                            if(type == ProductType.SEASON_PASS)
                            {
                                final PurchasedPass pass = ctx.db.utility.pass(s);
                                pass.setInactive(true);
                                updateBuffer.add(pass);
                            }
                            else if(type == ProductType.SESSION_TICKET)
                            {
                                final PurchasedTicket ticket = ctx.db.utility.ticket(s);
                                ticket.setInactive(true);
                                updateBuffer.add(ticket);
                            }
                           else if(type == ProductType.CARD_REPLACEMENT)
                            {
                                final CardIssue issue = ctx.db.utility.issue(s);
                                final CardPrint print = ctx.db.utility.print(s);
                                if(issue != null) {
                                    issue.setInactive(true);
                                    updateBuffer.add(issue);
                                }
                                if(print != null) {
                                    print.setInactive(true);
                                    updateBuffer.add(print);
                                }

                            }
                            s.setInactive(true);
                            updateBuffer.add(s);
                        }

                        // Refund totals are summed per payment type for the message. Each payment
                        // is marked inactive.
                        double cash = 0, credit = 0;
                        float landarel = 0;
                        for(Payment p : ctx.db.utility.payments(transaction))
                        {
                           if(p.getType() == PaymentType.CASH) { cash+= p.getAmount(); }
                           else if(p.getType() == PaymentType.CREDIT_DEBIT) { credit += p.getAmount(); }
                           else if(p.getType() == PaymentType.LANDAREL_CREDIT) { landarel += p.getAmount(); }
                           p.setInactive(true);
                           updateBuffer.add(p);
                        }

                        // Rebates, including earlier refunds, are deactivated too.
                        for(Rebate r : ctx.db.utility.rebates(transaction))
                        {
                            r.setInactive(true);
                            updateBuffer.add(r);
                        }

                        // Each voucher is reprinted and detached from the transaction. A voucher
                        // with no transaction and no user passes scanVoucher again.
                        for(Voucher v : ctx.db.utility.vouchers(transaction)) {
                            if(!ctx.receiptPrinter().print(new VoucherPrint(ctx, ctx.terminal(), v), attr)) {
                                 Dialogs.alert(ERROR, "Printer Error", "Printer Error", "Unable to reprint voucher. Ensure receipt printer is plugged in.").show();
                            }
                            v.setTransaction(null);
                            updateBuffer.add(v);
                        }

                        // Credit that was spent is returned to the customer as a new Fund, and the
                        // user is saved alongside it.
                        if(landarel > 0)
                        {
                            Fund f = new Fund(transaction.getUser(), new Date(), landarel);
                            updateBuffer.add(f);
                            updateBuffer.add(transaction.getUser());
                        }
                        transaction.setInactive(true);
                        updateBuffer.add(transaction);

                        // One save for everything. On success the operator sees the cash and
                        // credit amounts to hand back, and a void receipt is printed.
                        if(ctx.db.saveOrUpdate(updateBuffer)) {
                            Dialogs.alert(INFORMATION, "Transaction Voided", "Transaction Voided",
                                    "Please return the proper payments to the user, as listed on the receipt and printed below:\n\n" +
                                         "Cash: " + String.format("$%.2f", cash) + "\n" + "Credit: " + String.format("$%.2f", credit)).show();
                             if(!ctx.receiptPrinter().print(new VoidReceipt(ctx, transaction, ctx.user()), attr)) {
                                 Dialogs.alert(ERROR, "Printer Error", "Printer Error", "Unable to print voided receipt.").show();
                             }
                        } else {
                           Dialogs.alert(ERROR, "Database Error", "Database Error", "Unable to connect to database, therefore unable to void transaction.").show();
                           return;
                        }
                        // Clears the selection and the sales table, then resets the totals.
                        setTransaction(null);
                        this.view.setItems(FXCollections.emptyObservableList());
                        updateDisplay();
                    }
                });

                // Reprints the receipt for the loaded transaction after confirmation.
                printTransactionButton.setOnAction(event -> {
                    if(ctx.receiptPrinter() == null)
                    {
                        Dialogs.alert(ERROR, "Printer Error", "Printer Error", "Receipt printer has not been mapped.\nNavigate to " +
                                "settings and update this before sending transactions.").show();
                        return;
                    }
                    final Optional<ButtonType> type = Dialogs.alert(CONFIRMATION, "Print Confirmation", "Print Confirmation", "Are you sure you want to print this transaction?").showAndWait();
                    if(type.isPresent() && type.get() != CANCEL)
                    {
                       final Transaction transaction = getTransaction();
                       final HashPrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
                       attr.add(new MediaPrintableArea(0, 0, 3.1f, 11f, MediaPrintableArea.INCH));

                        if (!ctx.receiptPrinter().print(new Receipt(ctx, transaction, ctx.user(), null), attr)) {
                            Dialogs.alert(ERROR, "Printing Error", "Printing Error",
                                    "Unable to print receipt. Ensure Receipt Printer is connected.").show();
                        }

                        // Non-packet session tickets are reprinted only for transactions without a
                        // user.
                        if (transaction.getUser() == null) {
                            for (Sale sale : ctx.db.utility.sales(transaction)) {

                                if (sale.getProduct().getType() == ProductType.SESSION_TICKET) {
                                    // Print tickets
                                    PurchasedTicket ticket = ctx.db.utility.ticket(sale);

                                    if (!ticket.getSession().isPacket()) {
                                        if (!ctx.receiptPrinter().print(new Ticket(ticket), attr)) {
                                            Dialogs.alert(ERROR, "Printing Error", "Printing Error",
                                                    "Unable to print ticket. Ensure Receipt Printer is connected.").show();
                                        }
                                    }
                                }
                            }
                        }

                       // Clears the loaded transaction so the next reprint or void needs a new
                       // selection.
                       setTransaction(null);
                       updateDisplay();
                       this.view.setItems(FXCollections.emptyObservableList());
                    }
                });

                GridPane.setFillHeight(voidButton, true);
                GridPane.setFillWidth(voidButton, true);
                voidButton.setMaxWidth(Double.MAX_VALUE);
                voidButton.setMaxHeight(Double.MAX_VALUE);
                // Void sits above Print in the left column.
                bottomLeft.add(voidButton, 0, 1);
                GridPane.setFillHeight(printTransactionButton, true);
                GridPane.setFillWidth(printTransactionButton, true);
                printTransactionButton.setMaxWidth(Double.MAX_VALUE);
                printTransactionButton.setMaxHeight(Double.MAX_VALUE);
                bottomLeft.add(printTransactionButton, 0, 2);

                bottomContent.setLeft(bottomLeft);

                bottomPane.add(bottomContent, 1, 0);

                updateDisplay();
                pane.add(bottomPane, 0, 1);
                return pane;
            }
        });
        // Hands the ordered tabs to the superclass. This is skipped entirely when there is no
        // current semester.
        setMapping(mapping);
    }

    /**
     * Sets the cart's customer and then enforces what that customer may hold, trimming the cart
     * with warnings. A guest loses season passes and card replacements.
     */
    private void setTransactionUser(User u) {
        final MockTransaction transaction = getTransaction();
        transaction.setUser(u);
        if (u == null) {
            user.setText("Guest");

            // Entries are removed while this entry set is being iterated; each removal also drops
            // the table row when the table exists.
            for (Map.Entry<Product, Integer> entry : transaction.getProducts().entrySet()) {
                if (entry.getKey().getType() == ProductType.SEASON_PASS) {
                    Dialogs.alert(WARNING, "Product Limit", "Product Limit", "A guest can not purchase a " +
                            entry.getKey().getPass().getCourse().getName() + " - " + entry.getKey().getPass().getCourse().getName() +
                            " season pass. Season pass removed from cart.").show();
                    if (view != null)
                        view.getItems().remove(entry);
                    transaction.removeProduct(entry.getKey());
                    updateDisplay();
                } else if (entry.getKey().getType() == ProductType.CARD_REPLACEMENT) {
                    Dialogs.alert(WARNING, "Product Limit", "Product Limit", "A guest can not purchase a card replacement. Card replacement removed from cart.").show();
                    if (view != null)
                        view.getItems().remove(entry);
                    transaction.removeProduct(entry.getKey());
                    updateDisplay();
                }
            }
            return;
        }
        user.setText(u.getFirstName());

        // For every product with a limit, the quantity is cut back to what this user may still
        // buy.
        for (Map.Entry<Product, Integer> entry : transaction.getProducts().entrySet()) {
            Product p = entry.getKey();
            int inCart = transaction.getQuantity(p), owned = getOwned(u, p), limit = p.getLimit();
            if (limit == -1)
                continue;
            String userName = u.getFirstName() + ' ' + u.getLastName();

            switch (p.getType()) {
                case SEASON_PASS: {
                    String description = p.getPass().getCourse().getName();
                    String pass = "season pass", pass2 = "season pass";
                    // For example, limit 2, owned 1 and 3 in the cart: the user is over, owned is
                    // below the limit, diff = 3 − (2 − 1) = 2 are removed and 1 stays.
                    if (owned + inCart > limit) {
                        String msg;
                        // Already at or past the limit: the whole line is removed.
                        if (owned >= limit) {
                            if (owned != 1)
                                pass += "es";
                            if (inCart != 1)
                                pass2 += "es";

                            msg = userName + " owns " + owned + ' ' + pass + " for " + description + ". " + inCart + ' ' +
                                    pass2 + " removed from cart.";
                            if (view != null)
                                view.getItems().remove(entry);
                            transaction.removeProduct(entry.getKey());
                        } else {
                            int diff = inCart - (limit - owned);

                            if (diff != 1)
                                pass2 += "es";

                            if (owned == 0) {
                                if (limit != 1)
                                    pass += "es";
                                msg = "You can only purchase " + limit + ' ' + pass + " for " + description +
                                        " per a user. " + diff + ' ' + pass2 + " removed from cart.";
                            } else {
                                int more = limit - owned;

                                if (owned != 1)
                                    pass += "es";

                                msg = userName + " owns " + owned + ' ' + pass + " for " + description + ". " +
                                        "Only " + more + " more can be purchased. " + diff + ' ' + pass2 + " removed from cart.";
                            }
                            // The row entry and the cart are both lowered by diff.
                            entry.setValue(entry.getValue() - diff);
                            this.transaction.addProduct(entry.getKey(), -diff);
                        }
                        Dialogs.alert(WARNING, "Product Limit", "Product Limit", msg).show();
                    }
                }
                break;
                case SESSION_TICKET: {
                    String description = p.getSession().getCourse().getName() + ' ' + p.getSession().getHeading();
                    String tic = "ticket", tic2 = "ticket";

                    // A same-course season pass owned by the user removes every ticket for that
                    // course from the cart.
                    if (hasSeasonPass(u, p.getSession().getCourse())) {

                        if (inCart != 1)
                            tic2 += 's';

                        String msg = userName + " owns a season pass for " + description + ". " + inCart + ' ' + tic2 +
                                " removed from cart.";
                        if (view != null)
                            view.getItems().remove(entry);
                        transaction.removeProduct(entry.getKey());

                        Dialogs.alert(WARNING, "Product Limit", "Product Limit", msg).show();


                    } else if (owned + inCart > limit) {
                        String msg;

                        if (owned >= limit) {
                            if (owned != 1)
                                tic += 's';

                            if (inCart != 1)
                                tic2 += 's';

                            msg = userName + " owns " + owned + ' ' + tic + " for " + description + ". " + inCart + ' ' +
                                    tic2 + " removed from cart.";
                            if (view != null)
                                view.getItems().remove(entry);
                            transaction.removeProduct(entry.getKey());
                        } else {
                            // Same trimming arithmetic as for passes, using ticket wording.
                            int diff = inCart - (limit - owned);

                            if (diff != 1)
                                tic2 += 's';

                            if (owned == 0) {
                                if (limit != 1)
                                    tic += 's';
                                msg = "You can only purchase " + limit + ' ' + tic + " for " + description +
                                        " per a user. " + diff + ' ' + tic2 + " removed from cart.";
                            } else {
                                int more = limit - owned;

                                if (owned != 1)
                                    tic += 's';

                                msg = userName + " owns " + owned + ' ' + tic + " for " + description + ". " +
                                        "Only " + more + " more can be purchased. " + diff + ' ' + tic2 + " removed from cart.";
                            }
                            entry.setValue(entry.getValue() - diff);
                            this.transaction.addProduct(entry.getKey(), -diff);
                        }
                        Dialogs.alert(WARNING, "Product Limit", "Product Limit", msg).show();
                    }
                }
                break;
                // Other types are limited by cart quantity alone. For example, limit 2 with 5 in
                // the cart removes 3.
                default: {
                    String name = p.getName();
                    String name2 = name;
                    int removed = inCart - limit;

                    if (removed != 1)
                        name2 += 's';

                    if (limit != 1)
                        name += 's';

                    if (inCart > limit) {

                        String msg = "You can only purchase " + limit + ' ' + name + "." +
                                ' ' + removed + ' ' + name2 + " removed from cart.";

                        Dialogs.alert(WARNING, "Product Limit", "Product Limit", msg).show();
                        entry.setValue(entry.getValue() - removed);
                        this.transaction.addProduct(entry.getKey(), -removed);
                    }
                }
            }
        }
        // Refreshes totals and rows after any trimming.
        updateDisplay();
    }

    /**
     * Counts this user's purchased passes or tickets for the product. It returns -1 for a null
     * user or for any other product type, which callers treat as "not tracked".
     */
    private int getOwned(User u, Product p) {

        if (u == null)
            return -1;

        int owned = 0;

        switch (p.getType()) {
            case SEASON_PASS:
                for (PurchasedPass s : ctx.db.select(PurchasedPass.class).equals("user", u).find()) {
                    if (s.getProduct().equals(p)) {
                        owned++;
                    }
                }
                break;
            case SESSION_TICKET:
                for (PurchasedTicket t : ctx.db.select(PurchasedTicket.class).equals("user", u).find()) {
                    if (t.getProduct().equals(p)) {
                        owned++;
                    }
                }
                break;
            default:
                owned = -1;
                break;
        }
        return owned;
    }

    /**
     * Recomputes the cart totals and updates the labels, the Send state, the table rows and which
     * buttons are enabled.
     */
    private void updateDisplay() {

        final MockTransaction transaction = getTransaction();
        float sum = 0;
        for (Map.Entry<Product, Integer> entry : transaction.getProducts().entrySet())
            sum += entry.getKey().getPrice() * entry.getValue();

        float paid = 0;
        for (Payment payment : transaction.getPayments())
            paid += payment.getAmount();
        float discountSum = 0;
        for (Rebate rebate : transaction.getRebates())
            discountSum += rebate.getAmount();

        float due = sum - discountSum - paid;

        total.setText(String.format("$%.2f", sum));
        discounts.setText(String.format("-$%.2f", discountSum));
        amountPaid.setText(String.format("$%.2f", paid));
        amountDue.setText(String.format("$%.2f", due));

        // Send is disabled when there is nothing to sell or money is still due. For example, a
        // total of 20.00 with 20.00 paid gives due 0, which enables Send and makes it the default
        // button.
        send.setDisable((sum == 0 && transaction.empty()) || due > 0);
        send.setDefaultButton(sum != 0 && due <= 0);

        // Everything below touches the Checkout table and buttons, so it is skipped until that tab
        // has been built.
        if (view != null) {
            view.getColumns().get(0).setVisible(false);
            view.getColumns().get(0).setVisible(true);

            if (view.getSelectionModel().getSelectedItem() == null) {
                add.setDisable(true);
                remove.setDisable(true);
                discount.setDisable(true);
            } else {
                add.setDisable(false);
                remove.setDisable(false);
                discount.setDisable(false);
            }

            if (transaction.getUser() == null) {
                landarelCredit.setDisable(true);
            }
            // An empty cart or nothing left to pay disables every payment and voucher button.
            // Credit is re-enabled only when a customer is set.
            if (transaction.empty() || due <= 0) {
                twentyCash.setDisable(true);
                tenCash.setDisable(true);
                fiveCash.setDisable(true);
                oneCash.setDisable(true);
                cash.setDisable(true);
                check.setDisable(true);
                creditDebit.setDisable(true);
                landarelCredit.setDisable(true);
                voucher.setDisable(true);
                landarelCredit.setDisable(true);
            } else {
                twentyCash.setDisable(false);
                tenCash.setDisable(false);
                fiveCash.setDisable(false);
                oneCash.setDisable(false);
                cash.setDisable(false);
                check.setDisable(false);
                creditDebit.setDisable(false);
                voucher.setDisable(false);
                if (transaction.getUser() != null) {
                    landarelCredit.setDisable(false);
                }
            }
            // A fresh list of entries is set so the table matches the cart after adds and
            // removals.
            view.setItems(FXCollections.observableArrayList(this.transaction.getProducts().entrySet()));
        }
    }

    /**
     * True when the user owns any purchased pass whose course equals the given course; false for a
     * null user.
     */
    private boolean hasSeasonPass(User u, Course c) {

        if (u == null)
            return false;

        for (PurchasedPass s : ctx.db.select(PurchasedPass.class).equals("user", u).find()) {
            if (s.getPass().getCourse().equals(c))
                return true;
        }
        return false;
    }

    /**
     * Public entry to commit the cart outside the Send button. It passes on the
     * TransactionException from create.
     */
    public Transaction sendTransaction() throws TransactionException {

        MockTransaction transaction = getTransaction();
        return transaction == null ? null : transaction.create(ctx);
    }

    public MockTransaction getTransaction() {
        return transaction;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Null means not found. A voucher already linked to a user or a transaction is a duplicate,
     * and so is one already in the current cart; anything else is accepted.
     */
    private int scanVoucher(Voucher voucher) {
        if (voucher == null) return VOUCHER_NOT_FOUND;
        if (!(voucher.getUser() == null && voucher.getTransaction() == null)) return VOUCHER_DUPLICATE;

        for (Voucher v : getTransaction().getVouchers()) {
            if (voucher.equals(v)) return VOUCHER_DUPLICATE;
        }
        return VOUCHER_ACCEPTED;
    }
}
