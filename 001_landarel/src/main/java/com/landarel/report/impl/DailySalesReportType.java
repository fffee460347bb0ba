/*
 * Builds the daily sales report and collects the dates it covers. The request generator shows a
 * date-range dialog and turns it into one 6 AM to 6 AM request per day. The report generator
 * handles one request at a time. It reads vouchers, transactions, purchased tickets and passes,
 * and admissions dated inside the window, all within one database session. It folds them into
 * per-terminal, per-store, per-course and per-session maps, then writes the sections in fixed
 * order: course and product sales, payment-type totals, and a per-session attendance summary.
 * Columns in each section come from walking the terminal keys of the sales map and the store keys
 * of the per-store payment-type map.
 */
package com.landarel.report.impl;

import com.landarel.db.account.Admission;
import com.landarel.db.account.AdmissionCount;
import com.landarel.db.edu.Course;
import com.landarel.db.location.Store;
import com.landarel.db.location.Terminal;
import com.landarel.db.products.TutoringSession;
import com.landarel.db.transaction.Payment;
import com.landarel.db.transaction.Product;
import com.landarel.db.transaction.PurchasedPass;
import com.landarel.db.transaction.PurchasedTicket;
import com.landarel.db.transaction.Rebate;
import com.landarel.db.transaction.Sale;
import com.landarel.db.transaction.Transaction;
import com.landarel.db.transaction.Voucher;
import com.landarel.io.AppContext;
import com.landarel.io.Database;
import com.landarel.io.HibernateSession;
import com.landarel.report.Report;
import com.landarel.report.ReportBuilder;
import com.landarel.report.ReportMeta;
import com.landarel.report.ReportRow;
import com.landarel.report.RequestGenerator;
import com.landarel.report.RequestType;
import com.landarel.report.RowBuilder;
import com.landarel.report.RowType;
import com.landarel.report.StandardReportType;
import com.landarel.report.generator.DatabaseReportGenerator;
import com.landarel.report.request.ReportRequest;
import com.landarel.report.request.ReportRequestSet;
import com.landarel.util.db.PaymentType;
import com.landarel.util.db.ProductType;
import com.landarel.util.layout.Dialogs;
import com.landarel.util.layout.Layouts;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

/**
 * Ties the day-granularity request type to the two nested generators under the title "Daily Sales"
 * and the key "daily-sales". The database passed to the constructor is used only by the report
 * generator.
 */
public class DailySalesReportType extends StandardReportType {

    public DailySalesReportType(Database database) {
        super(
            RequestType.DAY,
            new DailySalesReportGenerator(database),
            new DailySalesRequestGenerator(),
            "Daily Sales",
            "daily-sales"
        );
    }

    /**
     * Turns one request window into a report. All aggregation state lives in local maps created
     * inside a single generate call, so the only state shared between calls is the two static date
     * formats.
     */
    public static class DailySalesReportGenerator extends DatabaseReportGenerator {

        /**
         * Formats the request start for the heading as a two-digit month and day and a four-digit
         * year, joined by hyphens.
         */
        private static final DateFormat FORMAT = new SimpleDateFormat("MM-dd-yyyy");
        /**
         * Prints the hour with an AM/PM marker and no minutes, so a 6 AM to 6 AM window appears in
         * the heading as "6AM - 6AM".
         */
        private static final DateFormat HOUR_FORMAT = new SimpleDateFormat("ha");

        public DailySalesReportGenerator(Database database) {
            super(database);
        }

        /*
         * Builds the daily sales report: course and other product totals per register and store with the
         * vouchers given out and redeemed per course, totals per payment type, and a per-session summary of
         * tickets and passes sold and people admitted.
         */
        @Override
        public Report generate(ReportMeta meta) throws Exception {
            // Rows are appended in call order, so the sequence of add and skip calls below is
            // exactly the top-to-bottom layout of the report.
            ReportBuilder builder = ReportBuilder.build(meta);

            // store our cached counts
            Map<TutoringSession, AdmissionCount> ourCounts = new HashMap<>();

            // Every query and every read of related entities happens inside this block.
            // Try-with-resources closes the session when the block ends, including when a query
            // throws; the exception then propagates out of generate.
            try (HibernateSession db = database.session()) {

                // Heading cells are the title, the formatted start date, and the hour range from
                // the request start to its end.
                RowBuilder heading = RowBuilder.build(RowType.HEADER).add(
                    "Sales Report", FORMAT.format(meta.request().start()), HOUR_FORMAT.format(meta.request().start())
                    + " - " + HOUR_FORMAT.format(meta.request().end())
                );
                builder.heading(heading.create());

                // Leaves an empty row between the heading and the first table.
                builder.skip();

                // Sales and payments are keyed by the terminal of their transaction. Every
                // transaction adds its terminal to both maps, so both end up with the same
                // terminal set. The payment loops depend on this to produce one sum per terminal
                // column.
                Map<Terminal, List<Sale>> sales = new HashMap<>();
                // Per-store sums for every payment type, including types outside the five counted
                // ones, such as vouchers. These feed the per-store cells of each payment row.
                Map<Store, Map<PaymentType, Float>> storeTypeTotals = new HashMap<>();
                // Per-store sums of the five counted payment types. storeSubtotals below holds the
                // same sums without PayPal.
                Map<Store, Float> storeTotals = new HashMap<>();
                Map<Store, Float> storeSubtotals = new HashMap<>();
                // Every session that had a ticket sale or an admission in the window. This set
                // decides which rows appear in the summary.
                Set<TutoringSession> sessions = new HashSet<>();
                Map<TutoringSession, List<Sale>> sessionSales = new HashMap<>();
                Map<TutoringSession, List<Admission>> admission = new HashMap<>();
                Map<Terminal, List<Payment>> payments = new HashMap<>();
                Map<Terminal, Float> creditSum = new HashMap<>();
                Map<Terminal, Float> landarelSum = new HashMap<>();
                Map<Terminal, Float> cashSum = new HashMap<>();
                Map<Terminal, Float> checkSum = new HashMap<>();
                Map<Terminal, Float> paypalSum = new HashMap<>();
                Map<Terminal, Float> subtotalSum = new HashMap<>();
                Map<Terminal, Float> totalSum = new HashMap<>();
                // Rebates are fetched once per transaction. The accounted set records each rebate
                // as soon as it is subtracted from a sale. A rebate therefore lowers only one
                // total, even when several sales in the same transaction share its product.
                Map<Transaction, Set<Rebate>> rebates = new HashMap<>();
                Set<Rebate> accounted = new HashSet<>();

                // Course totals per terminal hold ticket and pass sales net of rebates. Other
                // totals hold every remaining product, also per terminal.
                Map<Course, Map<Terminal, Float>> courseTotals = new HashMap<>();
                Map<Product, Map<Terminal, Float>> otherTotals = new HashMap<>();
                // Vouchers dated in the window count as given out. Vouchers reached through
                // VOUCHER payments count as redeemed. Both are grouped by the course of the
                // voucher's session.
                Map<Course, List<Voucher>> vouchersGiven = new HashMap<>();
                Map<Course, List<Voucher>> vouchersUsed = new HashMap<>();

                // Groups each voucher dated in the window under the course of its session,
                // creating that course's list on its first voucher.
                db.select(Voucher.class).between(
                    "date", meta.request().start(), meta.request().end()
                ).find().each(voucher -> {
                    TutoringSession session = voucher.getSession();
                    Course course = session.getCourse();
                    if (vouchersGiven.containsKey(course)) {
                        vouchersGiven.get(course).add(voucher);
                    }
                    else {
                        List<Voucher> vouchers = new ArrayList<>();
                        vouchers.add(voucher);
                        vouchersGiven.put(course, vouchers);
                    }
                });

                // get all sales
                db.select(Transaction.class).between(
                    "date", meta.request().start(), meta.request().end()
                ).find().each(transaction -> {
                    // Appends this transaction's sales and payments to its terminal's lists,
                    // creating each list the first time that terminal is seen.
                    if (sales.containsKey(transaction.getTerminal())) {
                        sales.get(transaction.getTerminal()).addAll(db.utility().sales(transaction));
                    }
                    else {
                        sales.put(transaction.getTerminal(), new ArrayList<>(db.utility().sales(transaction)));
                    }
                    if (payments.containsKey(transaction.getTerminal())) {
                        payments.get(transaction.getTerminal()).addAll(db.utility().payments(transaction));
                    }
                    else {
                        payments.put(transaction.getTerminal(), new ArrayList<>(db.utility().payments(transaction)));
                    }
                    // Keys each transaction to its rebate set, which the three netting steps below
                    // consult by transaction.
                    rebates.put(transaction, db.utility().rebates(transaction));
                });

                // get all "other" sale product totals
                for (Map.Entry<Terminal, List<Sale>> entry : sales.entrySet()) {
                    for (Sale sale : entry.getValue()) {
                        ProductType type = sale.getProduct().getType();

                        // if session ticket or pass continue
                        if (type == ProductType.SESSION_TICKET || type == ProductType.SEASON_PASS)
                            continue;

                        // calculate the amount of rebates given
                        Product product = sale.getProduct();
                        // Both branches net rebates the same way. They differ only in whether the
                        // product already has a per-terminal map or needs a new one.
                        if (otherTotals.containsKey(product)) {
                            Map<Terminal, Float> total = otherTotals.get(product);
                            float discount = 0;
                            Transaction transaction = sale.getTransaction();
                            if (rebates.containsKey(transaction)) {
                                for (Rebate rebate : rebates.get(transaction)) {
                                    if (!accounted.contains(rebate) && product.equals(rebate.getProduct())) {
                                        accounted.add(rebate);
                                        discount += rebate.getAmount();
                                    }
                                }
                            }
                            // The amount is the sale's own price for LANDAREL_CREDIT products and
                            // the product's list price otherwise, minus unused matching rebates.
                            // Example: list price 20 with one unused matching rebate of 5 adds 15.
                            // A second sale of that product in the same transaction adds the full
                            // 20, because the rebate is already in accounted.
                            total.put(entry.getKey(), (total.containsKey(entry.getKey()) ? total.get(entry.getKey()) : 0)
                                + (product.getType() == ProductType.LANDAREL_CREDIT ? sale.getPrice() : product.getPrice()) - discount);
                        }
                        else {
                            Map<Terminal, Float> total = new HashMap<>();
                            float discount = 0;
                            Transaction transaction = sale.getTransaction();
                            if (rebates.containsKey(transaction)) {
                                for (Rebate rebate : rebates.get(transaction)) {
                                    if (!accounted.contains(rebate) && product.equals(rebate.getProduct())) {
                                        accounted.add(rebate);
                                        discount += rebate.getAmount();
                                    }
                                }
                            }
                            // On the first sale of a product, its per-terminal map starts with
                            // only this terminal's amount.
                            total.put(entry.getKey(), (product.getType() == ProductType.LANDAREL_CREDIT ? sale.getPrice() : product.getPrice()) - discount);
                            otherTotals.put(product, total);
                        }
                    }
                }

                // get all course ticket and pass vouchers
                for (Map.Entry<Terminal, List<Payment>> entry : payments.entrySet()) {
                    for (Payment p : entry.getValue()) {
                        if (p.getType() == PaymentType.VOUCHER) {
                            // A VOUCHER payment with no matching voucher record is skipped and
                            // adds neither a course nor a redemption.
                            Voucher voucher = db.utility().voucher(p);
                            if (voucher != null) {
                                TutoringSession session = voucher.getSession();
                                Course course = session.getCourse();
                                courseTotals.put(course, new HashMap<>());
                                if (vouchersUsed.containsKey(course)) {
                                    vouchersUsed.get(course).add(voucher);
                                }
                                else {
                                    List<Voucher> vouchers = new ArrayList<>();
                                    vouchers.add(voucher);
                                    vouchersUsed.put(course, vouchers);
                                }
                            }
                        }
                    }
                }

                // get all payment totals
                for (Map.Entry<Terminal, List<Payment>> entry : payments.entrySet()) {
                    float credit = 0, landarel = 0, cash = 0, check = 0, paypal = 0;
                    for (Payment p : entry.getValue()) {
                        Store store = entry.getKey().getStore();
                        PaymentType paymentType = p.getType();
                        float counted = (paymentType == PaymentType.CREDIT_DEBIT || paymentType == PaymentType.LANDAREL_CREDIT
                            || paymentType == PaymentType.CASH || paymentType == PaymentType.CHECK
                            || paymentType == PaymentType.PAYPAL) ? p.getAmount() : 0;

                        // The store total includes PayPal and the subtotal below excludes it. This
                        // mirrors totalSum and subtotalSum per terminal.
                        storeTotals.put(store, (storeTotals.containsKey(store) ? storeTotals.get(store) : 0) + counted);

                        // Guarantees a store subtotal entry of 0 even when all of the store's
                        // payments are PayPal or uncounted. Every store then gets a cell in the
                        // Subtotal row.
                        if (!storeSubtotals.containsKey(store))
                            storeSubtotals.put(store, 0f);

                        if (p.getType() != PaymentType.PAYPAL)
                            storeSubtotals.put(store, (storeSubtotals.containsKey(store) ? storeSubtotals.get(store) : 0) + counted);

                        // Raw sums per store and payment type, using each payment's full amount
                        // whatever its type.
                        if (storeTypeTotals.containsKey(store)) {
                            Map<PaymentType, Float> paymentTotals = storeTypeTotals.get(store);

                            paymentTotals.put(p.getType(), (paymentTotals.containsKey(p.getType()) ? paymentTotals.get(p.getType()) : 0) + p.getAmount());
                        }
                        else {
                            Map<PaymentType, Float> paymentTotals = new HashMap<>();
                            paymentTotals.put(p.getType(), (paymentTotals.containsKey(p.getType()) ? paymentTotals.get(p.getType()) : 0) + p.getAmount());
                            storeTypeTotals.put(store, paymentTotals);
                        }

                        // Types other than the five cases match no branch and are not added to any
                        // terminal sum.
                        switch (p.getType()) {
                            case CREDIT_DEBIT:
                                credit += p.getAmount();
                                break;
                            case LANDAREL_CREDIT:
                                landarel += p.getAmount();
                                break;
                            case CASH:
                                cash += p.getAmount();
                                break;
                            case CHECK:
                                check += p.getAmount();
                                break;
                            case PAYPAL:
                                paypal += p.getAmount();
                                break;
                        }
                    }
                    // Example: credit 40, cash 10 and PayPal 25 on one terminal give a subtotal of
                    // 50 and a total of 75.
                    creditSum.put(entry.getKey(), credit);
                    landarelSum.put(entry.getKey(), landarel);
                    cashSum.put(entry.getKey(), cash);
                    checkSum.put(entry.getKey(), check);
                    paypalSum.put(entry.getKey(), paypal);
                    subtotalSum.put(entry.getKey(), credit + landarel + cash + check);
                    totalSum.put(entry.getKey(), credit + landarel + cash + check + paypal);
                }

                // get all session ticket counts and totals
                db.select(PurchasedTicket.class).between("date", meta.request().start(),
                    meta.request().end()).find().each(purchasedTicket -> {
                    TutoringSession session = purchasedTicket.getSession();
                    if (sessionSales.containsKey(session)) {
                        sessionSales.get(session).add(purchasedTicket.getSale());
                    }
                    else {
                        List<Sale> s = new ArrayList<>();
                        s.add(purchasedTicket.getSale());
                        sessionSales.put(session, s);
                        // A session joins the set on its first ticket. The admission loop below
                        // adds sessions too.
                        sessions.add(session);
                    }

                    // put session ticket into courseTotals
                    Course course = session.getCourse();
                    // If the voucher loop or an earlier ticket already created this course's map,
                    // the amount is added to any existing value for the terminal.
                    if (courseTotals.containsKey(course)) {
                        Map<Terminal, Float> terminalTotal = courseTotals.get(course);
                        float rebated = 0;
                        Transaction transaction = purchasedTicket.getSale().getTransaction();
                        if (rebates.containsKey(transaction)) {
                            for (Rebate rebate : rebates.get(transaction)) {
                                if (!accounted.contains(rebate) && purchasedTicket.getProduct().equals(rebate.getProduct())) {
                                    accounted.add(rebate);
                                    rebated += rebate.getAmount();
                                }
                            }
                        }
                        // Unlike the other-products loop, this uses the sale's recorded price, not
                        // the product's list price.
                        terminalTotal.put(transaction.getTerminal(), (terminalTotal.containsKey(transaction.getTerminal()) ? terminalTotal
                                .get(transaction.getTerminal()) : 0) + purchasedTicket.getSale().getPrice() - rebated);
                    }
                    else {
                        Map<Terminal, Float> terminalTotal = new HashMap<>();
                        float rebated = 0;
                        Transaction transaction = purchasedTicket.getSale().getTransaction();
                        if (rebates.containsKey(transaction)) {
                            for (Rebate rebate : rebates.get(transaction)) {
                                if (!accounted.contains(rebate) && purchasedTicket.getProduct().equals(rebate.getProduct())) {
                                    accounted.add(rebate);
                                    rebated += rebate.getAmount();
                                }
                            }
                        }
                        terminalTotal.put(transaction.getTerminal(), purchasedTicket.getSale().getPrice() - rebated);
                        courseTotals.put(course, terminalTotal);
                    }
                });

                // get all season passes
                db.select(PurchasedPass.class).between("date", meta.request().start(),
                    meta.request().end()).find().each(purchasedPass -> {
                    // put season pass into courseTotals
                    Course course = purchasedPass.getPass().getCourse();
                    // Nets pass sales the same way as ticket sales, keyed by the pass's course.
                    // Pass purchases are not added to sessionSales or to the sessions set.
                    if (courseTotals.containsKey(course)) {
                        Map<Terminal, Float> terminalTotal = courseTotals.get(course);
                        float rebated = 0;
                        Transaction transaction = purchasedPass.getSale().getTransaction();
                        if (rebates.containsKey(transaction)) {
                            for (Rebate rebate : rebates.get(transaction)) {
                                if (!accounted.contains(rebate) && purchasedPass.getProduct().equals(rebate.getProduct())) {
                                    accounted.add(rebate);
                                    rebated += rebate.getAmount();
                                }
                            }
                        }
                        terminalTotal.put(transaction.getTerminal(), (terminalTotal.containsKey(transaction.getTerminal()) ? terminalTotal
                                .get(transaction.getTerminal()) : 0) + purchasedPass.getSale().getPrice() - rebated);
                    }
                    else {
                        Map<Terminal, Float> terminalTotal = new HashMap<>();
                        float rebated = 0;
                        Transaction transaction = purchasedPass.getSale().getTransaction();
                        if (rebates.containsKey(transaction)) {
                            for (Rebate rebate : rebates.get(transaction)) {
                                if (!accounted.contains(rebate) && purchasedPass.getProduct().equals(rebate.getProduct())) {
                                    accounted.add(rebate);
                                    rebated += rebate.getAmount();
                                }
                            }
                        }
                        terminalTotal.put(transaction.getTerminal(), purchasedPass.getSale().getPrice() - rebated);
                        courseTotals.put(course, terminalTotal);
                    }
                });

                // get admitted person counts
                db.select(Admission.class).between("date", meta.request().start(),
                        meta.request().end()).find().each(adm -> {
                    // Groups admissions by session and records each admitted session, so sessions
                    // with admissions but no ticket sales still get a summary row.
                    TutoringSession session = adm.getSession();
                    if (admission.containsKey(session)) {
                        admission.get(session).add(adm);
                    }
                    else {
                        List<Admission> list = new ArrayList<>();
                        list.add(adm);
                        admission.put(session, list);
                    }
                    sessions.add(session);
                });

                // get our latest head count for each session
                for (TutoringSession session : sessions) {
                    // Looks up the latest stored head count once per session. A null result leaves
                    // the session out of ourCounts.
                    AdmissionCount count = db.utility().latestCount(session);
                    if (count == null)
                        continue;
                    ourCounts.put(session, count);
                }

                // build row 1
                RowBuilder classHeader = RowBuilder.build(RowType.DATA).add("Sales Totals", "");
                // build row2
                RowBuilder dataHeader = RowBuilder.build(RowType.DATA).add("");
                for (Terminal terminal : sales.keySet()) {
                    classHeader.add("");
                    // A terminal whose address equals "online", ignoring case, is labelled Paypal.
                    // Any other terminal is labelled by its id and its store's nickname.
                    dataHeader.add("online".equalsIgnoreCase(terminal.getAddress()) ? "Paypal" : "Register "
                            + terminal.getId() + " (" + terminal.getStore().getNickname() + ")");
                }
                for (Store store : storeTypeTotals.keySet()) {
                    classHeader.add("");
                    dataHeader.add(store.getNickname() + " Total");
                }
                dataHeader.add("Total");
                dataHeader.add("$", "#", "$", "#");
                classHeader.add("Vouchers", "Out", "Vouchers", "In");
                // build row 1-2
                builder.add(classHeader.create());
                builder.add(dataHeader.create());

                // holds terminal total sums
                Map<Terminal, Float> terminalTotals = new HashMap<>();
                Map<Store, Float> storeSums = new HashMap<>();
                // Grand total of the course and product rows, written in the last cell of the
                // Total row.
                float classTotal = 0;
                // add each course and it's total money sales to RowBuilder
                for (Map.Entry<Course, Map<Terminal, Float>> entry : courseTotals.entrySet()) {
                    Map<Store, Float> storeSaleTotals = new HashMap<>();
                    RowBuilder row = RowBuilder.build(RowType.DATA).add(entry.getKey().getName());
                    float total = 0;
                    for (Terminal terminal : sales.keySet()) {
                        // A terminal with no sales for this course shows $0.00 but still fills its
                        // column, which keeps the cells aligned with the header.
                        float amount = entry.getValue().containsKey(terminal) ? entry.getValue().get(terminal) : 0;
                        // add to terminal amount sums
                        terminalTotals.put(terminal, (terminalTotals.containsKey(terminal) ? terminalTotals
                            .get(terminal) : 0) + amount);
                        // record per-store totals
                        Store store = terminal.getStore();
                        storeSaleTotals.put(store, (storeSaleTotals.containsKey(store) ? storeSaleTotals
                            .get(store) : 0) + amount);
                        storeSums.put(store, (storeSums.containsKey(store) ? storeSums
                            .get(store) : 0) + amount);
                        // add to report
                        row.add(String.format("$%.2f", new Object[] { amount } ));
                        total += amount;
                    }
                    // add per-store totals to row
                    for (Store store : storeTypeTotals.keySet()) {
                        // Store cells walk storeTypeTotals keys, the same set the header used for
                        // its store labels.
                        row.add(String.format("$%.2f", storeSaleTotals.containsKey(store) ? storeSaleTotals
                            .get(store) : 0));
                    }
                    // add the total for all columns and add it to the report for the course
                    row.add(String.format("$%.2f", new Object[] { total }));
                    classTotal += total;

                    // Out counts and sums vouchers dated in the window; In counts and sums
                    // vouchers redeemed through payments. A course with vouchers given out but no
                    // sale or redemption has no courseTotals entry, so it gets no row.
                    float cashOut = 0, cashIn = 0;
                    int amountOut = 0, amountIn = 0;
                    if (vouchersGiven.containsKey(entry.getKey())) {
                        List<Voucher> vouchers = vouchersGiven.get(entry.getKey());
                        amountOut = vouchers.size();
                        for (Voucher voucher : vouchers) {
                            cashOut += voucher.getAmount();
                        }
                    }
                    if (vouchersUsed.containsKey(entry.getKey())) {
                        List<Voucher> vouchers = vouchersUsed.get(entry.getKey());
                        amountIn = vouchers.size();
                        for (Voucher voucher : vouchers) {
                            cashIn += voucher.getAmount();
                        }
                    }
                    row.add(String.format("$%.2f", new Object[] { cashOut })).add(String.valueOf(amountOut))
                            .add(String.format("$%.2f", new Object[] { cashIn } )).add(String.valueOf(amountIn));
                    builder.add(row.create());
                }
                // add empty row for space
                builder.skip();
                // add each product that isn't a ticket or pass that sold something
                for (Map.Entry<Product, Map<Terminal, Float>> entry : otherTotals.entrySet()) {
                    Map<Store, Float> storeSaleTotals = new HashMap<>();
                    RowBuilder row = RowBuilder.build(RowType.DATA).add(entry.getKey().getName());
                    float total = 0;
                    for (Terminal terminal : sales.keySet()) {
                        float amount = entry.getValue().containsKey(terminal) ? entry.getValue().get(terminal) : 0;
                        // add to terminal amount sums
                        terminalTotals.put(terminal, (terminalTotals.containsKey(terminal) ? terminalTotals
                            .get(terminal) : 0) + amount);
                        // record per-store totals
                        Store store = terminal.getStore();
                        storeSaleTotals.put(store, (storeSaleTotals.containsKey(store) ? storeSaleTotals
                            .get(store) : 0) + amount);
                        storeSums.put(store, (storeSums.containsKey(store) ? storeSums
                            .get(store) : 0) + amount);
                        // add to report
                        row.add(String.format("$%.2f", new Object[] { amount } ));
                        total += amount;
                    }
                    // add per-store totals to row
                    for (Store store : storeTypeTotals.keySet()) {
                        row.add(String.format("$%.2f", storeSaleTotals.containsKey(store) ? storeSaleTotals
                            .get(store) : 0));
                    }
                    // add the total for all columns and add it to the report for the product
                    row.add(String.format("$%.2f", new Object[] { total }));
                    classTotal += total;
                    builder.add(row.create());
                }
                // add empty row for spacing
                builder.skip();
                // build class/other total row
                RowBuilder classTotalBuilder = RowBuilder.build(RowType.DATA).add("Total");
                // add all terminal sums to last row
                for (Map.Entry<Terminal, Float> entry : terminalTotals.entrySet()) {
                    classTotalBuilder.add(String.format("$%.2f", new Object[] { entry.getValue() } ));
                }
                // build store sums for last row
                for (Store store : storeTypeTotals.keySet()) {
                    classTotalBuilder.add(String.format("$%.2f", storeSums.containsKey(store) ? storeSums.get(store) : 0));
                }
                // add overall course total to last row
                classTotalBuilder.add(String.format("$%.2f", new Object[] { classTotal }));
                // add the row to the report
                builder.add(classTotalBuilder.create());

                // add empty row for spacing
                builder.skip();

                // build payment header
                RowBuilder paymentHeader = RowBuilder.build(RowType.DATA).add("Payment Totals");
                // The payment header repeats the terminal and store labels from the sales table,
                // without the voucher columns.
                for (Terminal terminal : sales.keySet()) {
                    paymentHeader.add("online".equalsIgnoreCase(terminal.getAddress()) ? "Paypal" : "Register "
                            + terminal.getId() + " (" + terminal.getStore().getNickname() + ")");
                }
                for (Store store : storeTypeTotals.keySet()) {
                    paymentHeader.add(store.getNickname() + " Total");
                }
                paymentHeader.add("Total");
                // add payment header row to report
                builder.add(paymentHeader.create());

                // add empty row for spacing
                builder.skip();

                // add credit/debit totals row
                RowBuilder creditRow = RowBuilder.build(RowType.DATA).add("Credit/Debit Sales");
                // Each payment row takes its terminal cells from that type's per-terminal sum and
                // its store cells from storeTypeTotals. Its last cell is the sum of the terminal
                // cells.
                float creditTotal = 0;
                for (Terminal terminal : sales.keySet()) {
                    float amount = creditSum.containsKey(terminal) ? creditSum.get(terminal) : 0;
                    creditRow.add(String.format("$%.2f", new Object[] { amount } ));
                    creditTotal += amount;
                }
                for (Map.Entry<Store, Map<PaymentType, Float>> entry : storeTypeTotals.entrySet()) {
                    float typeTotal = 0;
                    if (entry.getValue().containsKey(PaymentType.CREDIT_DEBIT))
                        typeTotal = entry.getValue().get(PaymentType.CREDIT_DEBIT);
                    creditRow.add(String.format("$%.2f", new Object[] { typeTotal }));
                }
                creditRow.add(String.format("$%.2f", new Object[] { creditTotal }));
                builder.add(creditRow.create());

                // add empty row for spacing
                builder.skip();

                // add four.o totals row
                RowBuilder landarelRow = RowBuilder.build(RowType.DATA).add("four.o Credit Sales");
                // Same pattern as the credit row, for LANDAREL_CREDIT payments.
                float landarelTotal = 0;
                for (Terminal terminal : sales.keySet()) {
                    float amount = landarelSum.containsKey(terminal) ? landarelSum.get(terminal) : 0;
                    landarelRow.add(String.format("$%.2f", new Object[] { amount } ));
                    landarelTotal += amount;
                }
                for (Map.Entry<Store, Map<PaymentType, Float>> entry : storeTypeTotals.entrySet()) {
                    float typeTotal = 0;
                    if (entry.getValue().containsKey(PaymentType.LANDAREL_CREDIT))
                        typeTotal = entry.getValue().get(PaymentType.LANDAREL_CREDIT);
                    landarelRow.add(String.format("$%.2f", new Object[] { typeTotal }));
                }
                landarelRow.add(String.format("$%.2f", new Object[] { landarelTotal }));
                builder.add(landarelRow.create());

                // add empty row for spacing
                builder.skip();

                // add cash totals row
                RowBuilder cashRow = RowBuilder.build(RowType.DATA).add("Cash Sales");
                // Same pattern, for CASH payments.
                float cashTotal = 0;
                for (Terminal terminal : sales.keySet()) {
                    float amount = cashSum.containsKey(terminal) ? cashSum.get(terminal) : 0;
                    cashRow.add(String.format("$%.2f", new Object[] { amount } ));
                    cashTotal += amount;
                }
                for (Map.Entry<Store, Map<PaymentType, Float>> entry : storeTypeTotals.entrySet()) {
                    float typeTotal = 0;
                    if (entry.getValue().containsKey(PaymentType.CASH))
                        typeTotal = entry.getValue().get(PaymentType.CASH);
                    cashRow.add(String.format("$%.2f", new Object[] { typeTotal }));
                }
                cashRow.add(String.format("$%.2f", new Object[] { cashTotal }));
                builder.add(cashRow.create());

                // add empty row for spacing
                builder.skip();

                // add check totals row
                RowBuilder checkRow = RowBuilder.build(RowType.DATA).add("Check Sales");
                // Same pattern, for CHECK payments.
                float checkTotal = 0;
                for (Terminal terminal : sales.keySet()) {
                    float amount = checkSum.containsKey(terminal) ? checkSum.get(terminal) : 0;
                    checkRow.add(String.format("$%.2f", new Object[] { amount } ));
                    checkTotal += amount;
                }
                for (Map.Entry<Store, Map<PaymentType, Float>> entry : storeTypeTotals.entrySet()) {
                    float typeTotal = 0;
                    if (entry.getValue().containsKey(PaymentType.CHECK))
                        typeTotal = entry.getValue().get(PaymentType.CHECK);
                    checkRow.add(String.format("$%.2f", new Object[] { typeTotal }));
                }
                checkRow.add(String.format("$%.2f", new Object[] { checkTotal }));
                builder.add(checkRow.create());

                // add empty row for spacing
                builder.skip();

                // build subtotal sales row
                RowBuilder subtotalRow = RowBuilder.build(RowType.DATA).add("Subtotal Sales");
                // The subtotal leaves out PayPal. Terminal cells come from subtotalSum and store
                // cells from storeSubtotals.
                float subtotal = 0;
                for (Terminal terminal : sales.keySet()) {
                    float amount = subtotalSum.containsKey(terminal) ? subtotalSum.get(terminal) : 0;
                    subtotalRow.add(String.format("$%.2f", new Object[] { amount } ));
                    subtotal += amount;
                }
                // storeSubtotals has the same stores as storeTypeTotals, because the payment loop
                // gives both maps a key for every store it sees.
                for (Map.Entry<Store, Float> entry : storeSubtotals.entrySet()) {
                    subtotalRow.add(String.format("$%.2f", new Object[] { entry.getValue() }));
                }
                subtotalRow.add(String.format("$%.2f", new Object[] { subtotal }));
                builder.add(subtotalRow.create());

                // add empty row for spacing
                builder.skip();

                // add paypal totals row
                RowBuilder paypalRow = RowBuilder.build(RowType.DATA).add("Paypal Sales");
                // Same pattern as the other payment rows, for PAYPAL payments.
                float paypalTotal = 0;
                for (Terminal terminal : sales.keySet()) {
                    float amount = paypalSum.containsKey(terminal) ? paypalSum.get(terminal) : 0;
                    paypalRow.add(String.format("$%.2f", new Object[] { amount } ));
                    paypalTotal += amount;
                }
                for (Map.Entry<Store, Map<PaymentType, Float>> entry : storeTypeTotals.entrySet()) {
                    float typeTotal = 0;
                    if (entry.getValue().containsKey(PaymentType.PAYPAL))
                        typeTotal = entry.getValue().get(PaymentType.PAYPAL);
                    paypalRow.add(String.format("$%.2f", new Object[] { typeTotal }));
                }
                paypalRow.add(String.format("$%.2f", new Object[] { paypalTotal }));
                builder.add(paypalRow.create());

                // add empty row for spacing
                builder.skip();

                // build total sales row
                RowBuilder totalRow = RowBuilder.build(RowType.DATA).add("Total Sales");
                // The total includes PayPal. Terminal cells come from totalSum and store cells
                // from storeTotals.
                float grandTotal = 0;
                for (Terminal terminal : sales.keySet()) {
                    float amount = totalSum.containsKey(terminal) ? totalSum.get(terminal) : 0;
                    totalRow.add(String.format("$%.2f", new Object[] { amount } ));
                    grandTotal += amount;
                }
                for (Map.Entry<Store, Float> entry : storeTotals.entrySet()) {
                    totalRow.add(String.format("$%.2f", new Object[] { entry.getValue() }));
                }
                totalRow.add(String.format("$%.2f", new Object[] { grandTotal }));
                builder.add(totalRow.create());

                // add empty row for spacing
                builder.skip();

                builder.add(new ReportRow(RowType.DATA, "Summary"));
                // Twelve value columns follow the Class label, in the same order the session rows
                // add their counts below.
                builder.add(new ReportRow(RowType.DATA, "Class",
                        "Paypal Tickets", "POS Tickets", "Total Tickets Sold",
                        "Paypal Season Passes", "POS Season Passes", "Total Season Passes Sold",
                        "On-site Tickets", "PayPal", "Season Pass", "Free", "Head Count", "Our Counts"
                ));
                // Sorts by course name, then session heading, so rows group by course whatever
                // order the set has.
                List<TutoringSession> sorted = new ArrayList<>(sessions);
                sorted.sort(Comparator.comparing(s -> s.getCourse().getName() + " " + s.getHeading()));
                for (TutoringSession session : sorted) {
                    // The label is the course name plus the session's table string. It adds the
                    // professor's last name in parentheses only when the session has a semester
                    // course.
                    RowBuilder sessionRow = RowBuilder.build(RowType.DATA).add(session.getCourse()
                            .getName() + " " + session.toTableString() + " " + (session.getSemesterCourse() == null ? "" : "("
                            + session.getSemesterCourse().getProfessor().getLastName() + ")"));
                    int ticketsSold = 0;
                    int paypalTicketsSold = 0;
                    int passesSold = 0;
                    int paypalPassesSold = 0;
                    // Sold counts split ticket and pass sales by whether the sale's terminal
                    // address is "online". Sales of any other product type are not counted.
                    if (sessionSales.containsKey(session)) {
                        for (Sale sale : sessionSales.get(session)) {
                            switch (sale.getProduct().getType()) {
                                case SESSION_TICKET:
                                    if ("online".equalsIgnoreCase(sale.getTransaction().getTerminal().getAddress()))
                                        paypalTicketsSold++;
                                    else
                                        ticketsSold++;
                                    break;
                                case SEASON_PASS:
                                    if ("online".equalsIgnoreCase(sale.getTransaction().getTerminal().getAddress()))
                                        paypalPassesSold++;
                                    else
                                        passesSold++;
                                    break;
                            }
                        }
                    }
                    int tickets = 0;
                    int paypal = 0;
                    int pass = 0;
                    int free = 0;
                    // A NORMAL admission counts as a pass when its sale's product is a season
                    // pass. Otherwise it counts as web when the store nickname is "Web", and as
                    // on-site in every other case. FREE and EMPLOYEE both count as free; other
                    // types are not counted.
                    if (admission.containsKey(session)) {
                        for (Admission admitted : admission.get(session)) {
                            switch (admitted.getType()) {
                                case NORMAL:
                                    if (admitted.getSale().getProduct().getType() == ProductType.SEASON_PASS)
                                        pass++;
                                    else if ("Web".equals(admitted.getSale().getTransaction().getTerminal().getStore().getNickname()))
                                        paypal++;
                                    else
                                        tickets++;
                                    break;
                                case FREE:
                                case EMPLOYEE:
                                    free++;
                                    break;
                            }
                        }
                    }
                    // Example: 5 on-site, 3 web, 2 pass and 1 free admission give a head count of
                    // 11, shown beside the latest stored count.
                    int headCount = tickets + paypal + pass + free;
                    int ourCount = ourCounts.containsKey(session) ? ourCounts.get(session).getCount() : 0;
                    sessionRow.add(String.valueOf(paypalTicketsSold), String.valueOf(ticketsSold),
                        String.valueOf(paypalTicketsSold + ticketsSold), String.valueOf(paypalPassesSold),
                        String.valueOf(passesSold), String.valueOf(paypalPassesSold + passesSold),
                        String.valueOf(tickets), String.valueOf(paypal), String.valueOf(pass), String.valueOf(free),
                        String.valueOf(headCount), String.valueOf(ourCount)
                    );
                    builder.add(sessionRow.create());
                }
            }
            // Runs after the session has closed; every value is already held as text in the
            // builder.
            return builder.create();
        }
    }

    /**
     * Asks for a start and end date in a modal dialog and returns one request per day in that
     * range, or null when the dialog is cancelled.
     */
    public static class DailySalesRequestGenerator implements RequestGenerator {

        @Override
        public ReportRequestSet generate(AppContext ctx) {
            Dialog<ReportRequestSet> dialog = Dialogs.dialog("Daily Sales", "Daily Sales",
                ButtonType.OK, ButtonType.CANCEL);

            VBox box = new VBox(10);

            GridPane startPane = Layouts.createSingleRowGrid(2);
            startPane.add(new Label("Start Date"), 0, 0);
            // Both pickers default to today, so accepting the dialog unchanged produces a
            // single-day request.
            DatePicker startDate = new DatePicker(LocalDate.now());
            startPane.add(startDate, 1, 0);

            GridPane endPane = Layouts.createSingleRowGrid(2);
            endPane.add(new Label("End Date"), 0, 0);
            DatePicker endDate = new DatePicker(LocalDate.now());
            endPane.add(endDate, 1, 0);

            box.getChildren().addAll(startPane, endPane);

            dialog.getDialogPane().setContent(box);

            // Runs when the dialog closes. Cancel returns null, which leaves showAndWait empty and
            // makes generate return null.
            dialog.setResultConverter(buttonType -> {
                if (buttonType == ButtonType.CANCEL) return null;

                // Starts at local midnight of the start date; each pass of the loop then moves the
                // time to 6 AM.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(Date.from(startDate.getValue().atStartOfDay()
                    .atZone(ZoneId.systemDefault()).toInstant()));

                // The end bound is noon of the end date, in the local zone. The loop stops once a
                // window's end (6 AM the next day) is after noon of the end date. Same-day start
                // and end D give one window, D 6 AM to D+1 6 AM. End D+1 gives two windows.
                Date endTime = Date.from(endDate.getValue().atTime(12, 0)
                    .atZone(ZoneId.systemDefault()).toInstant());

                // one request per day, each running from 6 AM to 6 AM the next day
                List<ReportRequest> requests = new ArrayList<>();
                // The do-while always produces at least one request, even when the end date is
                // earlier than the start date.
                do {
                    // Resetting the time on each pass pins every window start to 6:00:00.000.
                    calendar.set(Calendar.HOUR_OF_DAY, 6);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);

                    Date start = calendar.getTime();

                    // Advancing one day makes this window's end, and the next window's start, fall
                    // on the following day.
                    calendar.add(Calendar.DAY_OF_YEAR, 1);

                    Date end = calendar.getTime();
                    requests.add(new ReportRequest(start, end, false));
                } while (!calendar.getTime().after(endTime));

                return new ReportRequestSet(requests.toArray(new ReportRequest[requests.size()]));
            });

            // Blocks until the dialog closes, then unwraps the converted result or returns null.
            Optional<ReportRequestSet> request = dialog.showAndWait();
            return request.isPresent() ? request.get() : null;
        }
    }
}
