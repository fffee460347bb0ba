/*
 * Adds up, per calendar day in the requested range, the payment amounts for each PaymentType and
 * the full price of transactions discounted to nothing. Two queries in one session fill maps keyed
 * by the day truncated to local midnight. A shared list gathers every day seen by either query,
 * then is sorted so each day gets one row. Columns follow PaymentType.values() order, then the
 * payment total, then complete discounts.
 */
package com.landarel.report.impl;

import com.landarel.db.account.User;
import com.landarel.db.transaction.Payment;
import com.landarel.db.transaction.Transaction;
import com.landarel.io.Database;
import com.landarel.io.HibernateSession;
import com.landarel.report.Report;
import com.landarel.report.ReportBuilder;
import com.landarel.report.ReportMeta;
import com.landarel.report.RequestType;
import com.landarel.report.RowBuilder;
import com.landarel.report.RowType;
import com.landarel.report.StandardReportType;
import com.landarel.report.generator.DatabaseReportGenerator;
import com.landarel.report.generator.RangeRequestGenerator;
import com.landarel.util.db.PaymentType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reports how much money came in per day, categorized by payment type, along with the totals of completely discounted transactions.
 */
public class PaymentTotalsReportType extends StandardReportType {

	public PaymentTotalsReportType(Database database) {
		super(
				RequestType.RANGE,
				new PaymentTotalsReportGenerator(database),
				new RangeRequestGenerator("Payment Totals"),
				"Payment Totals",
				"payment-totals"
		);
	}

	private static class PaymentTotalsReportGenerator extends DatabaseReportGenerator {

		/**
		 * This format is used for the date cell that starts each row.
		 */
		private static final DateFormat FORMAT = new SimpleDateFormat("MM-dd-yyyy");

		protected PaymentTotalsReportGenerator(Database database) {
			super(database);
		}

		@Override
		public Report generate(ReportMeta meta) throws Exception {
			ReportBuilder builder = ReportBuilder.build(meta);
			RowBuilder header = RowBuilder.build(RowType.HEADER).add("Date");
			// The same array drives the header and every row, so payment columns always line up
			// with their titles.
			PaymentType[] types = PaymentType.values();
			for (PaymentType type: types) {
				header.add(type.toTableString());
			}
			header.add("Total", "Complete Discounts");
			builder.heading(header.create());

			// One Calendar is reused by both lambdas to cut timestamps to local midnight, so all
			// entries from one day map to equal Date keys.
			Calendar calendar = Calendar.getInstance();
			List<Date> dates = new ArrayList<>();
			Map<Date, Float> discountSums = new HashMap<>();
			Map<Date, Map<PaymentType, Float>> paymentSums = new HashMap<>();

			try (HibernateSession session = database.session()) {
				session.select(Transaction.class)
					.between("date", meta.request().start(), meta.request().end())
					.find()
					.each(transaction -> {
						// A complete discount has a nonzero price and a price after rebate of zero
						// or less. For example, a price of 12.00 with 0 after rebate adds 12.00 to
						// that day, while a price of 0 is skipped.
						if (transaction.getPrice() != 0 && !(transaction.getPriceAfterRebate() > 0)) {
							User user = transaction.getUser();
							// Transactions of users with permission level 3 or higher are not counted as discounts
							if (user == null || user.getType() == null || user.getType().getPermission() < 3) {
								calendar.setTime(transaction.getDate());
								calendar.set(Calendar.HOUR_OF_DAY, 0);
								calendar.set(Calendar.MINUTE, 0);
								calendar.set(Calendar.SECOND, 0);
								calendar.set(Calendar.MILLISECOND, 0);
								Date date = calendar.getTime();

								discountSums.put(date, (discountSums.containsKey(date) ? discountSums.get(date) : 0) + transaction.getPrice());

								// Each date is added only if absent, which keeps the list free of
								// duplicates across both queries.
								if (!dates.contains(date)) {
									dates.add(date);
								}
							}
						}
					});
				// Payments are filtered and grouped by their own date, not by their transaction's
				// date.
				session.select(Payment.class)
					.between("date", meta.request().start(), meta.request().end())
					.find()
					.each(payment -> {
						calendar.setTime(payment.getDate());
						calendar.set(Calendar.HOUR_OF_DAY, 0);
						calendar.set(Calendar.MINUTE, 0);
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.MILLISECOND, 0);
						Date date = calendar.getTime();

						// The first payment of a day creates that day's map, and later payments
						// add to the sum for their type.
						if (paymentSums.containsKey(date)) {
							Map<PaymentType, Float> sum = paymentSums.get(date);
							sum.put(payment.getType(), (sum.containsKey(payment.getType()) ? sum.get(payment.getType()) : 0) + payment.getAmount());
						} else {
							Map<PaymentType, Float> s = new HashMap<>();
							s.put(payment.getType(), payment.getAmount());
							paymentSums.put(date, s);
						}

						if (!dates.contains(date)) {
							dates.add(date);
						}
					});
			}

			// Dates sort chronologically.
			Collections.sort(dates);

			for (Date date : dates) {
				RowBuilder b = RowBuilder.build(RowType.DATA).add(FORMAT.format(date));
				// p is null on a day that had only complete discounts, and then every payment
				// column shows $0.00.
				Map<PaymentType, Float> p = paymentSums.get(date);
				// The total covers only the payment columns and leaves out discounts, so cash 10
				// plus check 5 gives $15.00.
				float f = 0;
				for (PaymentType type : types) {
					float f2 = p != null && p.containsKey(type)? p.get(type) : 0;
					b.add(String.format("$%.2f", f2));
					f += f2;
				}
				b.add(String.format("$%.2f", f));
				b.add(String.format("$%.2f", discountSums.containsKey(date) ? discountSums.get(date) : 0));
				builder.add(b.create());
			}

			return builder.create();
		}

	}

}
