/*
 * Builds a payment summary for a date range, grouping each transaction by store and by the kinds
 * of payment it holds. generate loads every transaction in the range inside one database session.
 * While that session is open, it stores each transaction's payments and sales in maps keyed by the
 * transaction, so rows built after the session closes never query again. add then writes one row
 * per transaction with its price, per-type payment sums and first sale, followed by one padded row
 * for each further sale.
 */
package com.landarel.report.impl;

import com.landarel.db.location.Store;
import com.landarel.db.transaction.Payment;
import com.landarel.db.transaction.Sale;
import com.landarel.db.transaction.Transaction;
import com.landarel.io.Database;
import com.landarel.io.HibernateSession;
import com.landarel.report.Report;
import com.landarel.report.ReportBuilder;
import com.landarel.report.ReportMeta;
import com.landarel.report.ReportRow;
import com.landarel.report.RequestType;
import com.landarel.report.RowBuilder;
import com.landarel.report.RowType;
import com.landarel.report.StandardReportType;
import com.landarel.report.generator.DatabaseReportGenerator;
import com.landarel.report.generator.RangeRequestGenerator;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PaymentSummaryReportType extends StandardReportType {

	/**
	 * These formats are shared by every report. DATE_FORMAT and TIME_FORMAT split a transaction's
	 * timestamp into two columns, while DATE_TIME_FORMAT repeats the whole timestamp on each sale
	 * row.
	 */
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("MMMM d yyyy");
	private static final DateFormat TIME_FORMAT = new SimpleDateFormat("h:mm a");
	private static final DateFormat DATE_TIME_FORMAT = new SimpleDateFormat("MMMM d yyyy h:mm a");

	public PaymentSummaryReportType(Database database) {
		super(
				RequestType.RANGE,
				new PaymentSummaryReportGenerator(database),
				new RangeRequestGenerator("Payment Summary"),
				"Payment Summary",
				"payment-summary"
		);
	}

	public static class PaymentSummaryReportGenerator extends DatabaseReportGenerator {

		public PaymentSummaryReportGenerator(Database database) {
			super(database);
		}

		@Override
		public Report generate(ReportMeta meta) throws Exception {
			// Because stores are kept in a HashSet, store sections come out in set iteration
			// order, not sorted.
			Set<Store> stores = new HashSet<>();
			// Each map sends a store to its transactions of one payment class, and the code below
			// puts every transaction into exactly one of the four.
			Map<Store, List<Transaction>> none = new HashMap<>(), cash = new HashMap<>(), landarel = new HashMap<>(), mixed = new HashMap<>();
			Map<Transaction, Set<Payment>> payments = new HashMap<>();
			Map<Transaction, Set<Sale>> sales = new HashMap<>();

			try (HibernateSession session = database.session()) {
				session.select(Transaction.class)
					.between("date", meta.request().start(), meta.request().end())
					.find()
					.each(transaction -> {
						Store store = transaction.getTerminal().getStore();
						stores.add(store);
						// A transaction with no payments keeps this default and is listed under
						// "None".
						Map<Store, List<Transaction>> transactions = none;

						Set<Payment> p = session.utility().payments(transaction);
						boolean containsCash = false, containsLandarel = false, containsOther = false;
						for (Payment payment : p) {
							switch (payment.getType()) {
								case LANDAREL_CREDIT:
									containsLandarel = true;
									break;
								case CASH:
									containsCash = true;
									break;
								default:
									containsOther = true;
									break;
							}
						}
						// Examples: cash plus four.o credit is mixed, and any check, voucher or
						// card payment is mixed. Only cash goes to cash, and only LANDAREL_CREDIT
						// goes to landarel.
						if (containsOther || (containsCash && containsLandarel)) {
							transactions = mixed;
						} else {
							if (containsCash) {
								transactions = cash;
							} else if (containsLandarel) {
								transactions = landarel;
							}
						}
						// The first transaction of a class at a store creates that store's list,
						// and later ones append to it.
						if (transactions.containsKey(store)) {
							transactions.get(store).add(transaction);
						} else {
							List<Transaction> t = new ArrayList<>();
							t.add(transaction);
							transactions.put(store, t);
						}
						// Both maps are filled while the session is still open, because rows are
						// built only after the try block closes it.
						sales.put(transaction, session.utility().sales(transaction));
						payments.put(transaction, p);
					});
			}

			ReportBuilder builder = ReportBuilder.build(meta);
			// There are fourteen transaction columns followed by four sale columns. The padding
			// rows in add rely on that count of fourteen.
			builder.heading(new ReportRow(RowType.HEADER, "Id", "Store", "Date", "Time", "Register", "Cashier",
					"Net Price", "Total Price", "Discounts/Refunds",
					"Check", "four.o Credit", "Guest Voucher In (not four.o credit)", "Cash", "Credit/Debit",
					"Id", "Name", "Date", "Price"));
			// Each store gets a row with its table string, then a label row and its transactions
			// for each class it has, always in the order None, Cash, four.o Credit, Mixed.
			for (Store store : stores) {
				builder.add(new ReportRow(RowType.DATA, store.toTableString()));
				if (none.containsKey(store)) {
					builder.add(new ReportRow(RowType.DATA, "None"));
					add(builder, none.get(store), payments, sales);
				}
				if (cash.containsKey(store)) {
					builder.add(new ReportRow(RowType.DATA, "Cash"));
					add(builder, cash.get(store), payments, sales);
				}
				if (landarel.containsKey(store)) {
					builder.add(new ReportRow(RowType.DATA, "four.o Credit"));
					add(builder, landarel.get(store), payments, sales);
				}
				if (mixed.containsKey(store)) {
					builder.add(new ReportRow(RowType.DATA, "Mixed"));
					add(builder, mixed.get(store), payments, sales);
				}
			}
			return builder.create();
		}

		private void add(ReportBuilder builder, List<Transaction> transactions,
							  Map<Transaction, Set<Payment>> payments, Map<Transaction, Set<Sale>> sales) {
			for (Transaction transaction : transactions) {
				// Each payment adds to the sum for its type. A type not named in the switch adds
				// to no column.
				float checkSum = 0, landarelSum = 0, voucherSum = 0, cashSum = 0, creditSum = 0;
				for (Payment payment: payments.get(transaction)) {
					switch (payment.getType()) {
						case CHECK:
							checkSum += payment.getAmount();
							break;
						case LANDAREL_CREDIT:
							landarelSum += payment.getAmount();
							break;
						case VOUCHER:
							voucherSum += payment.getAmount();
							break;
						case CASH:
							cashSum += payment.getAmount();
							break;
						case CREDIT_DEBIT:
							creditSum += payment.getAmount();
							break;
					}
				}
				Set<Sale> s = sales.get(transaction);
				// The leading blank keeps the first column free for the store and class label
				// rows. The discount column is price minus price after rebate, so 20.00 and 15.00
				// gives $5.00.
				RowBuilder b = RowBuilder.build(RowType.DATA)
						.add("",
								String.valueOf(transaction.getId()),
								DATE_FORMAT.format(transaction.getDate()),
								TIME_FORMAT.format(transaction.getDate()),
								transaction.getTerminal().toTableString(),
								transaction.getCashier().toTableString(),
								String.format("$%.2f", transaction.getPriceAfterRebate()),
								String.format("$%.2f", transaction.getPrice()),
								String.format("$%.2f", transaction.getPrice() - transaction.getPriceAfterRebate()),
								String.format("$%.2f", checkSum),
								String.format("$%.2f", landarelSum),
								String.format("$%.2f", voucherSum),
								String.format("$%.2f", cashSum),
								String.format("$%.2f", creditSum)
						);
				// The iterator is taken before the first sale is read, so the loop below carries
				// on from the second sale. The order of sales follows set iteration.
				Iterator<Sale> it = s.iterator();
				if (!s.isEmpty()) {
					Sale sale = it.next();
					b.add(String.valueOf(sale.getId()),
							sale.getProduct().getSalesName().replace("\n", " "),
							DATE_TIME_FORMAT.format(transaction.getDate()),
							String.format("$%.2f", sale.getPrice())
					);
				}
				builder.add(b.create());
				// A transaction with no sales gets only its own row, because hasNext is false at
				// once.
				while (it.hasNext()) {
					Sale sale = it.next();
					// Pad so the sale columns line up with the transaction row above
					builder.add(new ReportRow(RowType.DATA,
							"", "", "", "", "", "", "", "", "", "", "", "", "", "",
							String.valueOf(sale.getId()),
							sale.getProduct().getSalesName().replace("\n", " "),
							DATE_TIME_FORMAT.format(transaction.getDate()),
							String.format("$%.2f", sale.getPrice())
					));
				}
			}
		}

	}

}
