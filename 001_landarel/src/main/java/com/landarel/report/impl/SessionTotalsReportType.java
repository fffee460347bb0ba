/*
 * Builds a sales and attendance report for a requested date range, with one row per tutoring
 * session grouped by tutor, then season-pass totals per course. Inside one database session the
 * generator loads every rebate, plus the in-range ticket sales, pass sales, admissions and
 * vouchers, into lookup maps. It then closes that session and walks the maps to emit rows. Applied
 * rebates are removed from the shared discount map, so the ticket loop runs before the season-pass
 * loop and both draw on the same shrinking map. Net sale prices recorded while totalling a
 * session's tickets are what later price that session's admissions.
 */
package com.landarel.report.impl;

import com.landarel.db.account.Admission;
import com.landarel.db.account.AdmissionCount;
import com.landarel.db.account.User;
import com.landarel.db.edu.Course;
import com.landarel.db.products.SeasonPass;
import com.landarel.db.products.TutoringSession;
import com.landarel.db.transaction.Product;
import com.landarel.db.transaction.PurchasedPass;
import com.landarel.db.transaction.PurchasedTicket;
import com.landarel.db.transaction.Rebate;
import com.landarel.db.transaction.Sale;
import com.landarel.db.transaction.Transaction;
import com.landarel.db.transaction.Voucher;
import com.landarel.io.Database;
import com.landarel.io.HibernateSession;
import com.landarel.report.Report;
import com.landarel.report.ReportBuilder;
import com.landarel.report.ReportMeta;
import com.landarel.report.ReportRow;
import com.landarel.report.RequestType;
import com.landarel.report.RowType;
import com.landarel.report.StandardReportType;
import com.landarel.report.generator.DatabaseReportGenerator;
import com.landarel.report.generator.RangeRequestGenerator;
import com.landarel.util.db.AdmissionType;
import com.landarel.util.db.ProductType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class SessionTotalsReportType extends StandardReportType
	{
		/**
		 * Pairs the generator with a range request form, so each run receives a start and end date
		 * through the report metadata.
		 */
		public SessionTotalsReportType(Database database)
			{
				super(RequestType.RANGE, new SessionTotalsReportGenerator(database),
						new RangeRequestGenerator("Session Totals"),
						"Session Totals", "session-totals");
			}
		/**
		 * Reads entities through the database passed to its constructor and turns them into report
		 * rows on each call to generate.
		 */
		private static class SessionTotalsReportGenerator extends DatabaseReportGenerator
			{
				/**
				 * Dates print as month-day-year and start times on a 12-hour clock with AM/PM,
				 * both taken from the session's start date.
				 */
				private static final DateFormat DATE_FORMAT = new SimpleDateFormat("MM-dd-yyyy");
				private static final DateFormat TIME_FORMAT = new SimpleDateFormat("h:mm a");

				protected SessionTotalsReportGenerator(Database database)
					{
						super(database);
					}

				/**
				 * Runs in two phases: load and group the data inside one session, then build rows
				 * from the grouped maps. The map fields are local, so each call starts from empty
				 * state.
				 */
				@Override
				public Report generate(final ReportMeta meta) throws Exception
					{
						// Tutors seen on either ticket sales or admissions, kept unique by the
						// contains check; only those with ticket sales get rows.
						List<User> tutors = new ArrayList<>();

						Map<Course, List<PurchasedPass>> passSales = new HashMap<>();
						// Rebates keyed by transaction and then by product, so a discount can be
						// matched to the sale lines of the same product in the same transaction.
						Map<Transaction, Map<Product, Set<Rebate>>> discounts = new HashMap<>();
						Map<User, Map<TutoringSession, List<PurchasedTicket>>> tutorSessionSales =
								new HashMap<>();
						Map<User, Map<TutoringSession, List<Admission>>> tutorAdmissions =
								new HashMap<>();
						// Net price of each ticket sale after its rebates, filled while totalling
						// tickets and read when pricing admissions.
						Map<Sale, Float> saleFinalPrices = new HashMap<>();

						// Vouchers dated in the range, grouped by session; a voucher is also
						// listed under used when it has a user or a payment attached.
						Map<TutoringSession, List<Voucher>> vouchersGiven = new HashMap<>();
						Map<TutoringSession, List<Voucher>> vouchersUsed = new HashMap<>();

						try (HibernateSession session = database.session())
							{
								// Every rebate is loaded with no date filter, so a discount can be
								// matched to any in-range sale whatever the rebate's own date.
								session.select(Rebate.class).find().each(rebate ->
									{
										Transaction transaction = rebate.getTransaction();
										Product product = rebate.getProduct();
										if (discounts.containsKey(transaction))
											{
												Map<Product, Set<Rebate>> rebates =
														discounts.get(transaction);
												if (rebates.containsKey(product))
													rebates.get(product).add(rebate);
												else
													{
														Set<Rebate> r = new HashSet<>();
														r.add(rebate);
														rebates.put(product, r);
													}
											}
										else
											{
												Map<Product, Set<Rebate>> rebates = new HashMap<>();
												Set<Rebate> r = new HashSet<>();
												r.add(rebate);
												rebates.put(product, r);
												discounts.put(transaction, rebates);
											}
									});
								// Ticket sales in the range, grouped first by the session's tutor
								// and then by session; each inner list starts with one ticket, so
								// no list is ever empty.
								session.select(PurchasedTicket.class)
												.between("date", meta.request().start(),
														meta.request().end())
												.find().each(purchasedTicket ->
													{
														TutoringSession s =
																purchasedTicket.getSession();
														User tutor = s.getTutor();
														if (!tutors.contains(tutor))
															tutors.add(tutor);
														if (tutorSessionSales.containsKey(tutor))
															{
																final Map<TutoringSession, List<PurchasedTicket>> tickets =
																		tutorSessionSales.get(tutor);
																if (tickets.containsKey(s))
																	tickets.get(s).add(purchasedTicket);
																else
																	{
																		List<PurchasedTicket> t =
																				new ArrayList<>();
																		t.add(purchasedTicket);
																		tickets.put(s, t);
																	}
															}
														else
															{
																Map<TutoringSession, List<PurchasedTicket>> tickets =
																		new HashMap<>();
																List<PurchasedTicket> t =
																		new ArrayList<>();
																t.add(purchasedTicket);
																tickets.put(s, t);
																tutorSessionSales.put(tutor, tickets);
															}
													});
								// Season-pass sales in the range, grouped by the pass's course for
								// the closing section.
								session.select(PurchasedPass.class)
												.between("date", meta.request().start(),
														meta.request().end())
												.find().each(purchasedPass ->
													{
														SeasonPass s = purchasedPass.getPass();
														Course course = s.getCourse();
														if (passSales.containsKey(course))
															passSales.get(course).add(purchasedPass);
														else
															{
																List<PurchasedPass> passes =
																		new ArrayList<>();
																passes.add(purchasedPass);
																passSales.put(course, passes);
															}
													});
								// Admissions in the range, grouped like tickets. Their tutors are
								// added too, but a tutor with admissions and no ticket sales is
								// skipped later.
								session.select(Admission.class)
												.between("date", meta.request().start(),
														meta.request().end())
												.find().each(admission ->
													{
														TutoringSession s = admission.getSession();
														User tutor = s.getTutor();
														if (!tutors.contains(tutor))
															tutors.add(tutor);
														if (tutorAdmissions.containsKey(tutor))
															{
																final Map<TutoringSession, List<Admission>> admissions =
																		tutorAdmissions.get(tutor);
																if (admissions.containsKey(s))
																	admissions.get(s).add(admission);
																else
																	{
																		List<Admission> t =
																				new ArrayList<>();
																		t.add(admission);
																		admissions.put(s, t);
																	}
															}
														else
															{
																Map<TutoringSession, List<Admission>> admissions =
																		new HashMap<>();
																List<Admission> t =
																		new ArrayList<>();
																t.add(admission);
																admissions.put(s, t);
																tutorAdmissions.put(tutor, admissions);
															}
													});
								session.select(Voucher.class)
												.between("date", meta.request().start(),
														meta.request().end())
												.find().each(voucher ->
													{
														TutoringSession s = voucher.getSession();

														if (vouchersGiven.containsKey(s))
															vouchersGiven.get(s).add(voucher);
														else
															{
																List<Voucher> vouchers =
																		new ArrayList<>();
																vouchers.add(voucher);
																vouchersGiven.put(s, vouchers);
															}
														// A voucher with neither a user nor a payment is
														// counted only as given out.
														if (voucher.getUser() != null
																|| voucher.getPayment() != null)
															{
																if (vouchersUsed.containsKey(s))
																	vouchersUsed.get(s).add(voucher);
																else
																	{
																		List<Voucher> vouchers =
																				new ArrayList<>();
																		vouchers.add(voucher);
																		vouchersUsed.put(s, vouchers);
																	}
															}
													});
							}

						// The heading defines the column order; every data row below must supply
						// values in the same order.
						final ReportBuilder builder = ReportBuilder.build(meta);
						builder.heading(new ReportRow(RowType.HEADER, "Tutor", "Class", "Heading 1",
								"Heading 2", "Subheading", "Professor", "Date", "Time", "Length",
								"Ticket Price", "POS Sold(#)", "POS Sales($)", "Paypal Sold(#)",
								"Paypal Sales($)", "Total Sold(#)", "Total Sales($)", "Discounts",
								"Net Sales($)", "Amount Redeemed($ | Tickets Only)",
								"Net Redeemed(Tutor Pay)", "Vouchers In(#)", "Vouchers In($)",
								"Vouchers Out(#)", "Vouchers Out($)", "POS Tickets Redeemed",
								"Paypal Tickets Redeemed", "Total Tickets Redeemed",
								"Season Pass Redeemed", "Free", "Head Count(no free)", "Our Counts",
								"% Redeemed"));

						// Tutors are ordered by their table string so the output order is stable,
						// while sessions within a tutor follow hash-map order rather than date
						// order.
						Collections.sort(tutors,
								(o1, o2) -> o1.toTableString().compareTo(o2.toTableString()));
						for (User tutor : tutors)
							{
								// Rows and subtotals are driven by ticket sales, so a session with
								// admissions but no in-range ticket sales does not appear.
								if (!tutorSessionSales.containsKey(tutor))
									continue;

								// Running subtotals for the tutor's summary row, reset for each
								// tutor.
								double hoursTotal = 0;
								float totalSoldTotal = 0;
								float discountTotalTotal = 0;
								float netTotalTotal = 0;
								float redeemedTotal = 0;
								float netRedeemedTotal = 0;

								for (Map.Entry<TutoringSession, List<PurchasedTicket>> entry : tutorSessionSales
										.get(tutor)
										.entrySet())
									{
										TutoringSession tutoringSession = entry.getKey();
										Product product = tutoringSession.getProduct();
										Date date = tutoringSession.getStartDate();
										int posAmount = 0;
										int paypalAmount = 0;
										float salesTotal = 0;
										float discountTotal = 0;
										float posSold = 0;
										float paypalSold = 0;
										float amountRedeemed = 0;
										int vouchersOutAmount = 0;
										float vouchersOut = 0;
										int vouchersInAmount = 0;
										float vouchersIn = 0;
										int posTicketsRedeemed = 0;
										int paypalTicketsRedeemed = 0;
										int seasonPassRedeemed = 0;
										int free = 0;
										// The latest admission count is read in its own short
										// session, once per session row; with no count the column
										// shows 0.
										AdmissionCount count;
										try (HibernateSession countSession = database.session())
											{
												count = countSession.utility()
														.latestCount(tutoringSession);
											}
										int ourCount = (count == null) ? 0 : count.getCount();

										for (PurchasedTicket ticket : entry.getValue())
											{
												Sale sale = ticket.getSale();
												Transaction transaction = sale.getTransaction();
												// Example: a transaction holds two tickets for
												// product P with rebates of 2.00 and 1.00 and a
												// price of 10.00. The first ticket gets d = 3.00 and
												// a net of 7.00. The map entry is then removed, so
												// the second gets d = 0 and a net of 10.00.
												float d = 0;
												if (discounts.containsKey(transaction))
													{
														Map<Product, Set<Rebate>> rebates =
																discounts.get(transaction);
														if (rebates.containsKey(product))
															{
																Set<Rebate> r = rebates.get(product);
																for (Rebate rebate : r)
																	d += rebate.getAmount();
																// a transaction's rebates for a product are applied only once
																rebates.remove(product);
															}
													}
												salesTotal += sale.getPrice();
												discountTotal += d;
												// Records the net price so admissions using this
												// sale can be valued. Only sales from in-range
												// tickets already processed are present.
												saleFinalPrices.put(sale, sale.getPrice() - d);
												// sales made through the "Web" store count as PayPal sales
												if ("Web".equalsIgnoreCase(sale.getTransaction()
														.getTerminal().getStore().getNickname()))
													{
														paypalSold += sale.getPrice() - d;
														paypalAmount++;
													}
												else
													{
														posSold += sale.getPrice() - d;
														posAmount++;
													}
											}

										// Redemption figures come from this session's admissions,
										// looked up by tutor and then session, since both maps use
										// the same nesting.
										if (tutorAdmissions.containsKey(tutor))
											{
												Map<TutoringSession, List<Admission>> admissions =
														tutorAdmissions.get(tutor);
												if (admissions.containsKey(tutoringSession))
													{
														for (Admission admission : admissions
																.get(tutoringSession))
															{
																// Only normal admissions add money, and only when
																// their sale was one of the in-range ticket sales.
																// An admission whose ticket was bought before the
																// range adds nothing to the amount.
																if (admission
																		.getType() == AdmissionType.NORMAL)
																	if (saleFinalPrices.containsKey(
																			admission.getSale()))
																		amountRedeemed +=
																				saleFinalPrices.get(
																						admission.getSale());
																// Free and employee admissions only raise the free
																// count. Every other type is bucketed by its sale:
																// season-pass product first, then the Web store
																// versus any other store, mirroring the sales split.
																switch (admission.getType())
																	{
																		case FREE:
																		case EMPLOYEE:
																			free++;
																			break;
																		default:
																			Sale sale =
																					admission
																							.getSale();
																			if (sale.getProduct()
																					.getType() == ProductType.SEASON_PASS)
																				seasonPassRedeemed++;
																			else if ("Web".equalsIgnoreCase(
																					sale.getTransaction()
																							.getTerminal()
																							.getStore()
																							.getNickname()))
																				paypalTicketsRedeemed++;
																			else
																				posTicketsRedeemed++;
																	}
															}
													}
											}
										// Vouchers out are all vouchers given for the session;
										// vouchers in are the subset with a user or payment. Both
										// the counts and the summed amounts stay zero when the
										// session has none.
										if (vouchersGiven.containsKey(tutoringSession))
											{
												final List<Voucher> vouchers =
														vouchersGiven
																.get(tutoringSession);
												vouchersOutAmount = vouchers.size();
												for (Voucher voucher : vouchers)
													vouchersOut += voucher.getAmount();
											}
										if (vouchersUsed.containsKey(tutoringSession))
											{
												final List<Voucher> vouchers =
														vouchersUsed
																.get(tutoringSession);
												vouchersInAmount = vouchers.size();
												for (Voucher voucher : vouchers)
													vouchersIn += voucher.getAmount();
											}

										// Net sales subtract vouchers given out from discounted
										// sales. Example: PayPal 14.00 plus POS 20.00 minus
										// vouchers out 5.00 gives 29.00.
										final float totalSold = paypalSold + posSold - vouchersOut;
										final int totalAmount = paypalAmount + posAmount;
										int totalTicketsRedeemed =
												posTicketsRedeemed + paypalTicketsRedeemed;
										// Head count leaves out free and employee admissions but
										// includes season-pass redemptions.
										int headCount = totalTicketsRedeemed + seasonPassRedeemed;
										// Length is whole minutes divided by 60, so 90 minutes
										// prints 1.50 and leftover seconds are dropped. The
										// redeemed percentage divides tickets redeemed by tickets
										// sold, and tickets sold is at least 1 because every
										// session list holds a ticket. The Amount Redeemed cell
										// gets a canceled marker when the session is canceled.
										builder.add(new ReportRow(RowType.DATA,
												tutor.toTableString(),
												tutoringSession.getCourse().getName(),
												tutoringSession.getHeading(),
												tutoringSession.getHeading2(),
												tutoringSession.getSubheading(),
												tutoringSession.getSemesterCourse() == null ? ""
														: tutoringSession.getSemesterCourse()
																.getProfessor().getName(),
												DATE_FORMAT.format(date), TIME_FORMAT.format(date),
												String.format("%.2f", TimeUnit.MILLISECONDS.toMinutes(
														tutoringSession.getEndDate().getTime()
																- tutoringSession.getStartDate()
																		.getTime()) / 60.0),
												String.format("$%.2f",
														tutoringSession.getProduct().getPrice()),
												String.valueOf(posAmount),
												String.format("$%.2f", posSold),
												String.valueOf(paypalAmount),
												String.format("$%.2f", paypalSold),
												String.valueOf(totalAmount),
												String.format("$%.2f", salesTotal),
												String.format("$%.2f", discountTotal),
												String.format("$%.2f", totalSold),
												String.format("$%.2f" + (tutoringSession.isCanceled()
														? " (Canceled)" : ""), amountRedeemed),
												String.format("$%.2f", amountRedeemed - vouchersOut),
												String.valueOf(vouchersOutAmount),
												String.format("$%.2f", vouchersOut),
												String.valueOf(vouchersInAmount),
												String.format("$%.2f", vouchersIn),
												String.valueOf(posTicketsRedeemed),
												String.valueOf(paypalTicketsRedeemed),
												String.valueOf(totalTicketsRedeemed),
												String.valueOf(seasonPassRedeemed),
												String.valueOf(free), String.valueOf(headCount),
												String.valueOf(ourCount), String.format("%.2f",
														(double) totalTicketsRedeemed / totalAmount * 100)));
										// Hours are recomputed the same way as the Length cell and
										// summed for the tutor row.
										hoursTotal +=
												TimeUnit.MILLISECONDS.toMinutes(
														tutoringSession.getEndDate().getTime()
																- tutoringSession.getStartDate()
																		.getTime()) / 60.0;
										// Total sales subtotal uses gross prices before rebates,
										// matching the Total Sales column.
										totalSoldTotal += salesTotal;
										discountTotalTotal += discountTotal;
										netTotalTotal += totalSold;
										// These two sums feed the subtotal row: this one, net of
										// vouchers out, goes in the Net Redeemed cell, and the
										// next one, the plain redeemed amount, goes in the Amount
										// Redeemed cell.
										redeemedTotal += amountRedeemed - vouchersOut;
										netRedeemedTotal += amountRedeemed;
									}
								// Each tutor block ends with a blank line, a summary row that
								// fills only the length and money subtotal cells, and another
								// blank line.
								builder.add(ReportRow.EMPTY_LINE);
								builder.add(new ReportRow(RowType.DATA, tutor.toTableString(), "", //Class
										"", //Heading 1
										"", //Heading 2
										"", //Subheading
										"", //Prof
										"", //Date
										"", //Time
										String.format("%.2f", hoursTotal), //Length
										"", //Ticket Price
										"", //Pos Sold
										"", //Pos Sales
										"", //paypal sold
										"", //paypal sales
										"", //total sold
										String.format("$%.2f", totalSoldTotal), //Total Sales
										String.format("$%.2f", discountTotalTotal), //Discounts
										String.format("$%.2f", netTotalTotal), //Net Sales
										String.format("$%.2f", netRedeemedTotal), //Amount redeemed
										String.format("$%.2f", redeemedTotal), //Net redeemed
										"", //Vouchers In #
										"", //Vouchers In $
										"", //Vouchers out #
										"", //Vouchers out $
										"", //POS tickets redeemed
										"", //paypl tickets redeemed
										"", //tickets redeemed
										"", //season pass redeemed
										"", //free
										"", //head count
										"", //our count
										""));

								builder.add(ReportRow.EMPTY_LINE);
							}
						// The season-pass section follows all tutor blocks, with one row per
						// course holding the count of passes sold and their net value.
						builder.add(ReportRow.EMPTY_LINE);
						builder.add(new ReportRow(RowType.DATA, "Season Passes"));
						for (Map.Entry<Course, List<PurchasedPass>> entry : passSales.entrySet())
							{
								float p = 0;
								for (PurchasedPass pass : entry.getValue())
									{
										// Rebates are matched and removed exactly as for tickets,
										// so a rebate already used by a ticket line of the same
										// transaction and product is not applied again here.
										float d = 0;
										Transaction transaction = pass.getSale().getTransaction();
										Product product = pass.getProduct();
										if (discounts.containsKey(transaction))
											{
												Map<Product, Set<Rebate>> rebates =
														discounts.get(transaction);
												if (rebates.containsKey(product))
													{
														Set<Rebate> r = rebates.get(product);
														for (Rebate rebate : r)
															d += rebate.getAmount();
														rebates.remove(product);
													}
											}
										// The value uses the pass's listed price minus rebates,
										// not the sale's recorded price.
										p += pass.getPass().getPrice() - d;
									}
								builder.add(new ReportRow(RowType.DATA, "", entry.getKey().toTableString(),
										String.valueOf(entry.getValue().size()),
										String.format("$%.2f", p)));
							}
						// The builder collects rows in the order they were added, so the heading,
						// tutor blocks and season-pass section appear in that sequence.
						return builder.create();
					}
			}
	}
