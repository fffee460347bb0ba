/*
 * Builds a CSV sales report for one register batch, plus the dialog that picks the batch. The
 * outer type names the output file from the batch's id, terminal and date range.
 * BatchSalesReportGenerator loads every transaction in the batch inside one database session and
 * groups its sales and payments by terminal. It then sums net course, product and payment-method
 * totals per terminal and writes rows with one dollar column per terminal.
 * BatchSalesRequestGenerator lists every batch in a dialog and wraps the chosen one in a
 * BatchReportRequest, the request type both generate methods cast to.
 */
package com.landarel.report.impl;

import com.landarel.db.edu.Course;
import com.landarel.db.location.Terminal;
import com.landarel.db.products.TutoringSession;
import com.landarel.db.reports.Batch;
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
import com.landarel.report.AbstractReportType;
import com.landarel.report.Report;
import com.landarel.report.ReportBuilder;
import com.landarel.report.ReportFormat;
import com.landarel.report.ReportMeta;
import com.landarel.report.ReportRow;
import com.landarel.report.RequestGenerator;
import com.landarel.report.RequestType;
import com.landarel.report.RowBuilder;
import com.landarel.report.RowType;
import com.landarel.report.generator.DatabaseReportGenerator;
import com.landarel.report.request.BatchReportRequest;
import com.landarel.report.request.ReportRequest;
import com.landarel.report.request.ReportRequestSet;
import com.landarel.ui.control.TableItemComboBox;
import com.landarel.util.db.PaymentType;
import com.landarel.util.db.ProductType;
import com.landarel.util.layout.Dialogs;
import com.landarel.util.layout.Layouts;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

/**
 * Report type for a single batch, combining a RANGE request type with the nested data generator
 * and the batch-picking request generator.
 */
public class BatchSalesReportType extends AbstractReportType {

    /**
     * Date pattern for the file name only; with the year first, names of batches that share a
     * prefix sort in date order.
     */
    private static final DateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    public BatchSalesReportType(Database database) {
        // The generator gets the database for its queries; the request generator needs none
        // because it reads the database through the AppContext it is given.
        super(RequestType.RANGE, new BatchSalesReportGenerator(database), new BatchSalesRequestGenerator());
    }

    @Override
    public ReportMeta generate(ReportRequest request) {
        // Rejects any other request type before the cast below, so the cast here and the one in
        // BatchSalesReportGenerator.generate cannot fail for requests that passed this check.
        if(!(request instanceof BatchReportRequest))
            throw new IllegalArgumentException();
        Batch batch = ((BatchReportRequest) request).batch();
        // For batch 12 on terminal 3 this gives "batch-sales-12-register-3-" followed by the start
        // and end dates as yyyy-MM-dd joined by "-to-", and the report is marked as CSV.
        return new ReportMeta(request, "batch-sales-" + batch.getId() + "-register-" + batch.getTerminal().getId() + "-"
                + FORMAT.format(batch.getStartDate()) + "-to-" + FORMAT.format(batch.getEndDate()), ReportFormat.CSV);
    }

    @Override
    public String toTableString() {
        return "Batch Sales";
    }

    /**
     * Turns one batch into rows: a per-terminal section of net sales by course and by other
     * product, then per-payment-method sections comparing POS sums with collected amounts.
     */
    public static class BatchSalesReportGenerator extends DatabaseReportGenerator {

        private static final DateFormat FORMAT = new SimpleDateFormat("MM-dd-yyyy");
        private static final DateFormat HOUR_FORMAT = new SimpleDateFormat("ha");

        public BatchSalesReportGenerator(Database database) {
            super(database);
        }

        @Override
        public Report generate(ReportMeta meta) throws Exception {

            // Assumes the request is a BatchReportRequest, as checked when the outer generate
            // built this meta.
            Batch batch = ((BatchReportRequest) meta.request()).batch();

            ReportBuilder builder = ReportBuilder.build(meta);
            // Every lookup through db.utility() happens inside this block, because the session is
            // closed when it ends; only builder.create() runs afterwards.
            try(HibernateSession db = database.session()) {

                // Only the two leading heading cells are added here; one label per terminal is
                // appended at the end, once the set of terminals in the sales map is final.
                RowBuilder heading = RowBuilder.build(RowType.HEADER)
                        .add("Batch Report", "Batch " + batch.getId());

                builder.skip();

                // Keyed by each transaction's terminal; the key set of this map later fixes which
                // terminal columns every row has and their order.
                Map<Terminal, List<Sale>> sales = new HashMap<>();
                // Groups the sales of session tickets under the tutoring session each ticket is
                // for.
                Map<TutoringSession, List<Sale>> sessionSales = new HashMap<>();

                // Filled for the same terminals as the sales map, since both receive an entry for
                // every transaction.
                Map<Terminal, List<Payment>> payments = new HashMap<>();

                // Map containing total amount per payment type
                Map<Terminal, Float> creditSum = new HashMap<>();
                Map<Terminal, Float> landarelSum = new HashMap<>();
                Map<Terminal, Float> cashSum = new HashMap<>();
                Map<Terminal, Float> checkSum = new HashMap<>();
                Map<Terminal, Float> paypalSum = new HashMap<>();
                Map<Terminal, Float> subtotalSum = new HashMap<>();
                // Each per-terminal sum map above is written once per terminal by the payment loop
                // further down.
                Map<Terminal, Float> totalSum = new HashMap<>();

                // Rebates per transaction, and the rebates already counted in a total
                Map<Transaction, Set<Rebate>> rebates = new HashMap<>();
                // A rebate in this set has already been subtracted from some line, so it is
                // skipped everywhere else; each rebate therefore lowers at most one total.
                Set<Rebate> accounted = new HashSet<>();

                // Course to terminal to net amount; ticket sales and season-pass sales both roll
                // up under the course they belong to.
                Map<Course, Map<Terminal, Float>> courseTotals = new HashMap<>();
                // Product to terminal to net amount, only for products that are neither session
                // tickets nor season passes.
                Map<Product, Map<Terminal, Float>> otherTotals = new HashMap<>();

                // Calculate the totals
                db.select(Transaction.class).equals("batch", batch).find().each(transaction -> {

                    // Fetched once and used both for the per-terminal list and for the course
                    // totals below.
                    Set<Sale> transactionSales = db.utility().sales(transaction);

                    // Appends to the terminal's list, or starts one with a copy of the set so
                    // later transactions can add to it.
                    if(sales.containsKey(transaction.getTerminal()))
                        sales.get(transaction.getTerminal()).addAll(transactionSales);
                    else
                        sales.put(transaction.getTerminal(), new ArrayList<>(transactionSales));

                    if(payments.containsKey(transaction.getTerminal()))
                        payments.get(transaction.getTerminal()).addAll(db.utility().payments(transaction));
                    else
                        payments.put(transaction.getTerminal(), new ArrayList<>(db.utility().payments(transaction)));

                    // Stored before the sale loop, because each branch below looks up the rebates
                    // of the sale's transaction in this map.
                    rebates.put(transaction, db.utility().rebates(transaction));

                    for(Sale item : transactionSales) {
                        // Tickets and passes are totalled by course here; every other product type
                        // falls to the default branch and is handled in the second pass over the
                        // sales map.
                        switch(item.getProduct().getType()) {
                            case SESSION_TICKET:
                                // Looks up the ticket record behind the sale and files that
                                // ticket's sale under its session.
                                PurchasedTicket purchasedTicket = db.utility().ticket(item);
                                TutoringSession session = purchasedTicket.getSession();
                                if(sessionSales.containsKey(session))
                                    sessionSales.get(session).add(purchasedTicket.getSale());
                                else {
                                    List<Sale> sessionList = new ArrayList<>();
                                    sessionList.add(purchasedTicket.getSale());
                                    sessionSales.put(session, sessionList);
                                }

                                Course course = session.getCourse();
                                // If the course already has a map, the net amount is added to its
                                // running value for the terminal, or to zero when that terminal
                                // has none yet.
                                if (courseTotals.containsKey(course)) {
                                    Map<Terminal, Float> terminalTotal = courseTotals.get(course);

                                    float rebateTotal = 0;
                                    // The terminal key comes from the sale's own transaction
                                    // rather than the outer loop variable.
                                    Transaction transaction1 = purchasedTicket.getSale().getTransaction();
                                    if(rebates.containsKey(transaction1))
                                        for(Rebate rebate : rebates.get(transaction1)) {
                                            if(accounted.contains(rebate))
                                                continue;
                                            // A rebate applies when its product equals the
                                            // ticket's product. With two tickets of one product at
                                            // 20 and one rebate of 5 in a transaction, the first
                                            // adds 15 and the second adds 20, since the rebate is
                                            // now accounted.
                                            if(purchasedTicket.getProduct().equals(rebate.getProduct())) {
                                                accounted.add(rebate);
                                                rebateTotal += rebate.getAmount();
                                            }
                                        }

                                    // Running sum: existing value or 0, plus sale price, minus the
                                    // rebates claimed just above.
                                    terminalTotal.put(transaction1.getTerminal(),
                                            (terminalTotal.containsKey(transaction1.getTerminal()) ? terminalTotal.get(transaction1.getTerminal()) : 0)
                                            + purchasedTicket.getSale().getPrice() - rebateTotal);
                                } else {
                                    // First sale seen for this course: a fresh terminal map starts
                                    // at price minus claimed rebates and is stored under the
                                    // course.
                                    Map<Terminal, Float> terminalTotal = new HashMap<>();

                                    float rebateTotal = 0;
                                    Transaction transaction1 = purchasedTicket.getSale().getTransaction();
                                    if(rebates.containsKey(transaction1))
                                        for(Rebate rebate : rebates.get(transaction1)) {
                                            if(accounted.contains(rebate))
                                                continue;
                                            if(purchasedTicket.getProduct().equals(rebate.getProduct())) {
                                                accounted.add(rebate);
                                                rebateTotal += rebate.getAmount();
                                            }
                                        }

                                    terminalTotal.put(transaction1.getTerminal(),
                                            purchasedTicket.getSale().getPrice() - rebateTotal);
                                    courseTotals.put(course, terminalTotal);
                                }
                                break;
                            // Season passes follow the same rule as tickets but take their course
                            // from the pass and match rebates against the purchased pass's
                            // product.
                            case SEASON_PASS:
                                PurchasedPass purchasedPass = db.utility().pass(item);
                                Course course1 = purchasedPass.getPass().getCourse();
                                if (courseTotals.containsKey(course1)) {
                                    Map<Terminal, Float> terminalTotal = courseTotals.get(course1);

                                    float rebateTotal = 0;
                                    Transaction transaction1 = purchasedPass.getSale().getTransaction();
                                    if(rebates.containsKey(transaction1))
                                        for(Rebate rebate : rebates.get(transaction1)) {
                                            if(accounted.contains(rebate))
                                                continue;
                                            if(purchasedPass.getProduct().equals(rebate.getProduct())) {
                                                accounted.add(rebate);
                                                rebateTotal += rebate.getAmount();
                                            }
                                        }

                                    terminalTotal.put(transaction1.getTerminal(),
                                            (terminalTotal.containsKey(transaction1.getTerminal()) ? terminalTotal.get(transaction1.getTerminal()) : 0)
                                                    + purchasedPass.getSale().getPrice() - rebateTotal);
                                } else {
                                    Map<Terminal, Float> terminalTotal = new HashMap<>();

                                    float rebateTotal = 0;
                                    Transaction transaction1 = purchasedPass.getSale().getTransaction();
                                    if(rebates.containsKey(transaction1))
                                        for(Rebate rebate : rebates.get(transaction1)) {
                                            if(accounted.contains(rebate))
                                                continue;
                                            if(purchasedPass.getProduct().equals(rebate.getProduct())) {
                                                accounted.add(rebate);
                                                rebateTotal += rebate.getAmount();
                                            }
                                        }

                                    terminalTotal.put(transaction1.getTerminal(),
                                            purchasedPass.getSale().getPrice() - rebateTotal);
                                    courseTotals.put(course1, terminalTotal);
                                }
                                break;
                            // Other product types are not totalled during this pass.
                            default:
                                break;
                        }
                    }
                });

                // Runs after every transaction is loaded, so the rebate map is complete. Rebates
                // already claimed by tickets or passes stay in accounted and are not subtracted
                // again here.
                for(Map.Entry<Terminal, List<Sale>> entry : sales.entrySet()) {
                    for(Sale sale : entry.getValue()) {
                        ProductType type = sale.getProduct().getType();
                        // Tickets and passes were already counted under their course.
                        if(type == ProductType.SESSION_TICKET || type == ProductType.SEASON_PASS)
                            continue;
                        Product product = sale.getProduct();
                        if(otherTotals.containsKey(product)) {
                            Map<Terminal, Float> total = otherTotals.get(product);

                            float rebateTotal = 0;
                            Transaction transaction1 = sale.getTransaction();
                            if(rebates.containsKey(transaction1))
                                for(Rebate rebate : rebates.get(transaction1)) {
                                    if(accounted.contains(rebate))
                                        continue;
                                    if(product.equals(rebate.getProduct())) {
                                        accounted.add(rebate);
                                        rebateTotal += rebate.getAmount();
                                    }
                                }

                            // Here the terminal key is the sales map entry's terminal, and the
                            // running sum follows the same rule as the course totals.
                            total.put(entry.getKey(), (total.containsKey(entry.getKey()) ? total.get(entry.getKey()) : 0) + sale.getPrice() - rebateTotal);
                        } else {
                            Map<Terminal, Float> total = new HashMap<>();

                            float rebateTotal = 0;
                            Transaction transaction1 = sale.getTransaction();
                            if(rebates.containsKey(transaction1))
                                for(Rebate rebate : rebates.get(transaction1)) {
                                    if(accounted.contains(rebate))
                                        continue;
                                    if(product.equals(rebate.getProduct())) {
                                        accounted.add(rebate);
                                        rebateTotal += rebate.getAmount();
                                    }
                                }

                            // First sale of this product creates its terminal map with price minus
                            // claimed rebates.
                            total.put(entry.getKey(), sale.getPrice() - rebateTotal);
                            otherTotals.put(product, total);
                        }
                    }
                }

                // Add vouchers to the courseTotals map
                for(Map.Entry<Terminal, List<Payment>> entry : payments.entrySet())
                    for(Payment payment : entry.getValue())
                        if(payment.getType() == PaymentType.VOUCHER) {
                            // Payments with no voucher found are skipped.
                            Voucher voucher = db.utility().voucher(payment);
                            if(voucher == null)
                                continue;
                            Course c = voucher.getSession().getCourse();
                            // putIfAbsent keeps any totals already summed and only gives a course
                            // paid for by voucher a row. A course with no ticket or pass sale in
                            // the batch therefore prints $0.00 in every terminal column.
                            courseTotals.putIfAbsent(c, new HashMap<>());
                        }

                // Calculate the payment totals
                for(Map.Entry<Terminal, List<Payment>> entry : payments.entrySet()) {
                    // Counters restart for each terminal, then are stored in the sum maps once all
                    // its payments are read.
                    float credit = 0;
                    float landarel = 0;
                    float cash = 0;
                    float check = 0;
                    float paypal = 0;

                    for(Payment payment : entry.getValue())
                        switch(payment.getType()) {
                            case CREDIT_DEBIT:
                                credit += payment.getAmount();
                                break;
                            case LANDAREL_CREDIT:
                                landarel += payment.getAmount();
                                break;
                            case CASH:
                                cash += payment.getAmount();
                                break;
                            case CHECK:
                                check += payment.getAmount();
                                break;
                            case PAYPAL:
                                paypal += payment.getAmount();
                                break;
                            // Any other payment type, including VOUCHER, adds to none of the sums.
                            default:
                                break;
                        }

                    creditSum.put(entry.getKey(), credit);
                    landarelSum.put(entry.getKey(), landarel);
                    cashSum.put(entry.getKey(), cash);
                    checkSum.put(entry.getKey(), check);
                    paypalSum.put(entry.getKey(), paypal);

                    // The subtotal leaves out PayPal and the total includes it: credit 100, cash
                    // 50 and PayPal 30 give a subtotal of 150 and a total of 180.
                    subtotalSum.put(entry.getKey(), credit + landarel + cash + check);
                    totalSum.put(entry.getKey(), credit + landarel + cash + check + paypal);
                }

                // Insert the totals into the report
                builder.add(new ReportRow(RowType.DATA, "Sales Totals"));
                // Accumulates, per terminal, every course and other-product amount printed below,
                // for the Total row.
                Map<Terminal, Float> terminalTotals = new HashMap<>();

                for(Map.Entry<Course, Map<Terminal, Float>> entry : courseTotals.entrySet()) {
                    RowBuilder row = RowBuilder.build(RowType.DATA)
                            .add(entry.getKey().getName());

                    // The sales map is not changed after the loading pass, so each iteration of
                    // its key set gives the same order and the columns line up with the heading
                    // labels added at the end. A terminal with nothing for this course prints 0.
                    for(Terminal terminal : sales.keySet()) {
                        float amount = entry.getValue().containsKey(terminal) ? entry.getValue().get(terminal) : 0;
                        terminalTotals.put(terminal, (terminalTotals.containsKey(terminal) ? terminalTotals.get(terminal) : 0) + amount);
                        // Amounts are printed with two decimals and a dollar sign, for example
                        // 15.0 becomes $15.00.
                        row.add(String.format("$%.2f", amount));
                    }

                    builder.add(row.create());
                }

                builder.skip();

                // The product block and the skip after it are written only when some product other
                // than tickets and passes was sold.
                if(otherTotals.size() > 0) {
                    for(Map.Entry<Product, Map<Terminal, Float>> entry : otherTotals.entrySet()) {
                        RowBuilder row = RowBuilder.build(RowType.DATA)
                                .add(entry.getKey().getName());

                        for (Terminal terminal : sales.keySet()) {
                            float amount = entry.getValue().containsKey(terminal) ? entry.getValue().get(terminal) : 0;
                            terminalTotals.put(terminal, (terminalTotals.containsKey(terminal) ? terminalTotals.get(terminal) : 0) + amount);
                            row.add(String.format("$%.2f", amount));
                        }

                        builder.add(row.create());
                    }

                    builder.skip();
                }

                RowBuilder classTotalBuilder = RowBuilder.build(RowType.DATA)
                        .add("Total");

                // One cell per terminal holding the sum of all course and product amounts for that
                // terminal.
                for(Map.Entry<Terminal, Float> entry : terminalTotals.entrySet())
                    classTotalBuilder.add(String.format("$%.2f", entry.getValue()));

                builder.add(classTotalBuilder.create());

                builder.skip();

                builder.add(new ReportRow(RowType.DATA, "Payment Totals"));
                builder.skip();

                // Add the credit amounts
                builder.add(new ReportRow(RowType.DATA, "Credit/Debit Sales"));
                // POS row: per-terminal credit/debit payments as recorded in the transactions.
                RowBuilder creditRow = RowBuilder.build(RowType.DATA)
                        .add("POS");
                for(Terminal terminal : sales.keySet()) {
                    float amount = creditSum.containsKey(terminal) ? creditSum.get(terminal) : 0;
                    creditRow.add(String.format("$%.2f", amount));
                }
                builder.add(creditRow.create());

                RowBuilder creditCollected = RowBuilder.build(RowType.DATA)
                        .add("Collected");
                for(Terminal terminal : sales.keySet()) {
                    float amount = creditSum.containsKey(terminal) ? creditSum.get(terminal) : 0;
                    // Collected adds the batch's credit discrepancy to each terminal's POS amount;
                    // POS 100 with a discrepancy of -2.5 prints $97.50.
                    creditCollected.add(String.format("$%.2f", amount + batch.getCreditDiscrepancy()));
                }
                builder.add(creditCollected.create());

                // The discrepancy row carries one value for the whole batch, not one per terminal.
                builder.add(new ReportRow(RowType.DATA, "Discrepancy", String.format("$%.2f", batch.getCreditDiscrepancy())));

                builder.skip();

                // Add the landarel credit amounts
                builder.add(new ReportRow(RowType.DATA, "four.o Credit Sales"));
                // This credit type gets only a POS row, with no collected or discrepancy row.
                RowBuilder landarelRow = RowBuilder.build(RowType.DATA)
                        .add("POS");
                for(Terminal terminal : sales.keySet()) {
                    float amount = landarelSum.containsKey(terminal) ? landarelSum.get(terminal) : 0;
                    landarelRow.add(String.format("$%.2f", amount));
                }
                builder.add(landarelRow.create());

                // Make the separator
                builder.skip();

                // Add the cash amounts
                builder.add(new ReportRow(RowType.DATA, "Cash Sales"));
                RowBuilder cashRow = RowBuilder.build(RowType.DATA)
                        .add("POS");
                for(Terminal terminal : sales.keySet()) {
                    float amount = cashSum.containsKey(terminal) ? cashSum.get(terminal) : 0;
                    cashRow.add(String.format("$%.2f", amount));
                }
                builder.add(cashRow.create());

                RowBuilder cashCollected = RowBuilder.build(RowType.DATA)
                        .add("Collected");
                for(Terminal terminal : sales.keySet()) {
                    float amount = cashSum.containsKey(terminal) ? cashSum.get(terminal) : 0;
                    // Same rule as the credit section, using the batch's cash discrepancy.
                    cashCollected.add(String.format("$%.2f", amount + batch.getCashDiscrepancy()));
                }
                builder.add(cashCollected.create());

                builder.add(new ReportRow(RowType.DATA, "Discrepancy", String.format("$%.2f", batch.getCashDiscrepancy())));

                builder.skip();

                // Add the check amounts
                builder.add(new ReportRow(RowType.DATA, "Check Sales"));
                RowBuilder checkRow = RowBuilder.build(RowType.DATA)
                        .add("POS");
                for(Terminal terminal : sales.keySet()) {
                    float amount = checkSum.containsKey(terminal) ? checkSum.get(terminal) : 0;
                    checkRow.add(String.format("$%.2f", amount));
                }
                builder.add(checkRow.create());

                RowBuilder checkCollected = RowBuilder.build(RowType.DATA)
                        .add("Collected");
                for(Terminal terminal : sales.keySet()) {
                    float amount = checkSum.containsKey(terminal) ? checkSum.get(terminal) : 0;
                    // Same rule again, with the check discrepancy.
                    checkCollected.add(String.format("$%.2f", amount + batch.getCheckDiscrepancy()));
                }
                builder.add(checkCollected.create());

                builder.add(new ReportRow(RowType.DATA, "Discrepancy", String.format("$%.2f", batch.getCheckDiscrepancy())));

                builder.skip();

                // Add the subtotal amounts
                builder.add(new ReportRow(RowType.DATA, "Subtotal Sales"));
                RowBuilder subtotalRow = RowBuilder.build(RowType.DATA)
                        .add("POS");
                // POS subtotal per terminal, the sum of credit, this credit type, cash and check.
                for(Terminal terminal : sales.keySet()) {
                    float amount = subtotalSum.containsKey(terminal) ? subtotalSum.get(terminal) : 0;
                    subtotalRow.add(String.format("$%.2f", amount));
                }
                builder.add(subtotalRow.create());

                RowBuilder subtotalCollected = RowBuilder.build(RowType.DATA)
                        .add("Collected");
                for(Terminal terminal : sales.keySet()) {
                    float amount = subtotalSum.containsKey(terminal) ? subtotalSum.get(terminal) : 0;
                    // Collected subtotal adds the credit, cash and check discrepancies together;
                    // no discrepancy is added for the other credit type.
                    subtotalCollected.add(String.format("$%.2f", amount + batch.getCreditDiscrepancy() + batch.getCashDiscrepancy() + batch.getCheckDiscrepancy()));
                }
                builder.add(subtotalCollected.create());

                builder.add(new ReportRow(RowType.DATA, "Discrepancy", String.format(
                        "$%.2f",
                        batch.getCreditDiscrepancy() + batch.getCashDiscrepancy() + batch.getCheckDiscrepancy())
                ));

                builder.skip();

                // Add the paypal amounts
                builder.add(new ReportRow(RowType.DATA, "Paypal Sales"));
                // The PayPal section has a single row, labelled Collected, that shows the summed
                // PayPal payments with no discrepancy.
                RowBuilder paypalRow = RowBuilder.build(RowType.DATA)
                        .add("Collected");
                for(Terminal terminal : sales.keySet()) {
                    float amount = paypalSum.containsKey(terminal) ? paypalSum.get(terminal) : 0;
                    paypalRow.add(String.format("$%.2f", amount));
                }
                builder.add(paypalRow.create());

                builder.skip();

                // Add the total amounts
                builder.add(new ReportRow(RowType.DATA, "Total Sales"));
                RowBuilder totalRow = RowBuilder.build(RowType.DATA)
                        .add("POS");
                for(Terminal terminal : sales.keySet()) {
                    // POS total per terminal, the subtotal plus PayPal.
                    float amount = totalSum.containsKey(terminal) ? totalSum.get(terminal) : 0;
                    totalRow.add(String.format("$%.2f", amount));
                }
                builder.add(totalRow.create());

                RowBuilder totalCollected = RowBuilder.build(RowType.DATA)
                        .add("Collected");
                for(Terminal terminal : sales.keySet()) {
                    float amount = totalSum.containsKey(terminal) ? totalSum.get(terminal) : 0;
                    // Collected total adds the same three discrepancies as the subtotal, so it
                    // equals the collected subtotal plus PayPal.
                    totalCollected.add(String.format("$%.2f", amount + batch.getCreditDiscrepancy() + batch.getCashDiscrepancy() + batch.getCheckDiscrepancy()));
                }
                builder.add(totalCollected.create());

                builder.add(new ReportRow(RowType.DATA, "Discrepancy", String.format(
                        "$%.2f",
                        batch.getCreditDiscrepancy() + batch.getCashDiscrepancy() + batch.getCheckDiscrepancy())
                ));

                // Terminal labels follow the same key order as the data columns: an address of
                // "online" in any letter case is labelled Paypal, any other as Register with its
                // id and the store's nickname.
                for(Terminal terminal : sales.keySet())
                    heading.add("online".equalsIgnoreCase(terminal.getAddress()) ? "Paypal" : "Register " + terminal.getId() + " (" + terminal.getStore().getNickname() + ")");

                // The heading is handed to the builder only now, after the terminal labels are
                // complete.
                builder.heading(heading.create());
            }

            // Built after the session is closed, from rows that already hold formatted strings.
            return builder.create();
        }

    }

    /**
     * Asks the user which batch to report on and returns it as a one-request set, or null when the
     * dialog is cancelled.
     */
    public static class BatchSalesRequestGenerator implements RequestGenerator {

        @Override
        @SuppressWarnings("OptionalGetWithoutIsPresent")
        public ReportRequestSet generate(AppContext ctx) {
            Dialog<ReportRequest> dialog = Dialogs.dialog("Batch Sales", "Batch Sales", ButtonType.OK, ButtonType.CANCEL);

            VBox box = new VBox(10);

            GridPane pane = Layouts.createSingleRowGrid(2);

            pane.add(new Label("Batch"), 0, 0);

            // Lists every batch sorted by ascending id and preselects the first, the lowest id.
            // With no batches nothing is selected, and the value passed on is null.
            ComboBox<Batch> batches = new TableItemComboBox<>(
                    ctx.db.select(Batch.class).find().sortBy(Comparator.comparingInt(Batch::getId)));
            batches.getSelectionModel().selectFirst();
            pane.add(batches, 1, 0);

            box.getChildren().add(pane);

            dialog.getDialogPane().setContent(box);

            // Cancel yields null and any other button wraps the selected batch in a
            // BatchReportRequest.
            dialog.setResultConverter(button -> {
                if(button == ButtonType.CANCEL)
                    return null;
                return button == ButtonType.CANCEL ? null : new BatchReportRequest(batches.getValue());
            });

            // Blocks until the dialog closes; a null result or a closed dialog leaves the Optional
            // empty, and then null is returned instead of a request set.
            Optional<ReportRequest> request = dialog.showAndWait();
            return request.isPresent() ? new ReportRequestSet(request.get()) : null;
        }

    }

}
