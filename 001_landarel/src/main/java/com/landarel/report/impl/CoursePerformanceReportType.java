/*
 * Builds a per-course, per-day sales and admissions table for a date range. Generate first works
 * out the day columns and writes the heading, then runs three queries, for purchased tickets,
 * vouchers and purchased passes. Each query files its records, together with the related rebates
 * and admissions, into maps keyed by course and then by the purchase date truncated to midnight. A
 * final pass goes through every course seen and every heading day, sums counts and amounts from
 * those maps, and writes eight rows per course, each ending with a total over all days. One
 * Calendar instance is shared by the heading loop and every query callback, and it is reset before
 * each use.
 */
package com.landarel.report.impl;

import com.landarel.db.account.Admission;
import com.landarel.db.edu.Course;
import com.landarel.db.transaction.PurchasedPass;
import com.landarel.db.transaction.PurchasedTicket;
import com.landarel.db.transaction.Rebate;
import com.landarel.db.transaction.Voucher;
import com.landarel.io.Database;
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
import com.landarel.util.db.AdmissionType;
import com.landarel.util.db.ProductType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CoursePerformanceReportType extends StandardReportType
{
	public CoursePerformanceReportType(final Database database)
	{
		// Uses the shared range-request dialog and the standard report type's display name and
		// file name.
		super(RequestType.RANGE, new ClassPerformanceReportGenerator(database),
			new RangeRequestGenerator("Course Performance"),
			"Course Performance", "course-performance");
	}
	
	
	///// INNER CLASSES ///////////////////////////////////////////////
	public static class ClassPerformanceReportGenerator
		extends DatabaseReportGenerator
	{
		/**
		 * Formats each day-column heading as month-day-year, for example 03-04-2024.
		 */
		private static final DateFormat FORMAT =
			new SimpleDateFormat("MM-dd-yyyy");
		
		public ClassPerformanceReportGenerator(final Database database)
		{
			super(database);
		}
		
		/* (non-Javadoc)
		 * @see com.landarel.report.generator.DatabaseReportGenerator#generate(
		 * com.landarel.report.ReportMeta)
		 */
		@Override
		public Report generate(final ReportMeta meta) throws Exception
		{
			final Calendar calendar = Calendar.getInstance();
			final ReportBuilder builder = ReportBuilder.build(meta);
			final RowBuilder heading =
				RowBuilder.build(RowType.HEADER).add("Course", "Type");
			
			final List<Date> headingDates = new ArrayList<>();
			// A single-day request produces one column for the start date, and any other type
			// produces one column per day.
			if (meta.request().type() == RequestType.DAY)
			{
				heading.add(FORMAT.format(meta.request().start()));
				headingDates.add(meta.request().start());
			}
			
			else
			{
				// The first column starts at midnight of the start day, so a start of 3 Mar 14:00
				// with an end of 5 Mar 00:00 yields columns for 3 Mar and 4 Mar, because the loop
				// stops once a midnight is not before the end.
				calendar.setTime(meta.request().start());
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				while (calendar.getTime().before(meta.request().end()))
				{
					heading.add(FORMAT.format(calendar.getTime()));
					// These midnight dates are the keys the final pass uses to look up the per-day
					// buckets filled below, so both must be truncated in the same way.
					headingDates.add(calendar.getTime());
					calendar.add(Calendar.DAY_OF_YEAR, 1);
				}
			}
			
			heading.add("Total");
			builder.heading(heading.create());
			// A blank line separates the heading from the first course block.
			builder.add(ReportRow.EMPTY_LINE);
			
			// Courses from any of the three queries land here, so a course with only vouchers
			// still gets a full block of rows showing zero sales.
			final Set<Course> courses = new HashSet<>();
			final Map<Course, Map<Date, List<PurchasedTicket>>> tickets =
				new HashMap<>();
			
			final Map<Course, Map<Date, List<Rebate>>> ticketRebates =
				new HashMap<>();
			
			final Map<Course, Map<Date, List<PurchasedPass>>> passes =
				new HashMap<>();
			
			final Map<Course, Map<Date, List<Rebate>>> passRebates =
				new HashMap<>();
			
			final Map<Course, Map<Date, List<Voucher>>> vouchers =
				new HashMap<>();
			
			final Map<Course, Map<Date, List<Admission>>> admissions =
				new HashMap<>();
			
			// A transaction's rebates are listed again for each item bought in it, so each rebate
			// is credited only the first time it is met.
			final Set<Rebate> creditedRebates = new HashSet<>();
			
			database.select(PurchasedTicket.class)
				.between("date", meta.request().start(), meta.request().end())
				.find()
				.each((purchasedTicket) -> {
					
					final Course course = purchasedTicket.getSession().getCourse();
					courses.add(course);
					
					// Truncates the purchase time to midnight so every purchase made on one
					// calendar day falls into the same bucket, matching a heading date.
					calendar.setTime(purchasedTicket.getDate());
					
					calendar.set(Calendar.HOUR_OF_DAY, 0);
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MILLISECOND, 0);
					final Date time = calendar.getTime();
					
					// Two-level get-or-create: makes the course's day map, and then the day's
					// list, the first time each is needed.
					if (tickets.containsKey(course))
					{
						final Map<Date, List<PurchasedTicket>> ticketsByDay =
							tickets.get(course);
						
						if (ticketsByDay.containsKey(time))
							ticketsByDay.get(time).add(purchasedTicket);
						
						else
						{
							final List<PurchasedTicket> dayTickets =
								new ArrayList<>();
							
							dayTickets.add(purchasedTicket);
							ticketsByDay.put(time, dayTickets);
						}
					}
					
					else
					{
						final Map<Date, List<PurchasedTicket>> ticketsByDay =
							new HashMap<>();
						
						final List<PurchasedTicket> dayTickets = new ArrayList<>();
						
						dayTickets.add(purchasedTicket);
						ticketsByDay.put(time, dayTickets);
						tickets.put(course, ticketsByDay);
					}
					
					// Only rebates whose product is a session ticket are credited against ticket
					// sales; other rebates on the same transaction are skipped here.
					for (final Rebate rebate :
						util.rebates(purchasedTicket.getSale().getTransaction()))
					{
						if (rebate.getProduct().getType() ==
							ProductType.SESSION_TICKET && rebate.getProduct().equals(purchasedTicket.getProduct())
							&& creditedRebates.add(rebate))
						{
							if (ticketRebates.containsKey(course))
							{
								final Map<Date, List<Rebate>> rebatesByDay =
									ticketRebates.get(course);
								
								if (rebatesByDay.containsKey(time))
									rebatesByDay.get(time).add(rebate);
								
								else
								{
									final List<Rebate> dayRebates = new ArrayList<>();
									dayRebates.add(rebate);
									rebatesByDay.put(time, dayRebates);
								}
							}
							
							else
							{
								final Map<Date, List<Rebate>> rebatesByDay =
									new HashMap<>();
								
								final List<Rebate> dayRebates = new ArrayList<>();
								dayRebates.add(rebate);
								rebatesByDay.put(time, dayRebates);
								ticketRebates.put(course, rebatesByDay);
							}
						}
					}
					
					// The admission is bucketed under the purchase's course and purchase day, not
					// under the day of the admission itself.
					final Admission admission = util.admission(purchasedTicket.getSale());
					if (admission != null)
					{
						if (admissions.containsKey(course))
						{
							final Map<Date, List<Admission>> admissionByDay =
								admissions.get(course);
							
							if (admissionByDay.containsKey(time))
								admissionByDay.get(time).add(admission);
							
							else
							{
								final List<Admission> dayAdmissions =
									new ArrayList<>();
								
								dayAdmissions.add(admission);
								admissionByDay.put(time, dayAdmissions);
							}
						}
						
						else
						{
							final Map<Date, List<Admission>> admissionByDay =
								new HashMap<>();
							
							final List<Admission> dayAdmissions = new ArrayList<>();
							dayAdmissions.add(admission);
							admissionByDay.put(time, dayAdmissions);
							admissions.put(course, admissionByDay);
						}
					}
				});
			
			
			database.select(Voucher.class)
				.between("date", meta.request().start(), meta.request().end())
				.find()
				.each((voucher) -> {
					
					// Vouchers are tied to a session, so their course comes from the session, just
					// as for tickets.
					final Course course = voucher.getSession().getCourse();
					courses.add(course);
					
					calendar.setTime(voucher.getDate());
					calendar.set(Calendar.HOUR_OF_DAY, 0);
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MILLISECOND, 0);
					final Date time = calendar.getTime();
					
					if (vouchers.containsKey(course))
					{
						final Map<Date, List<Voucher>> vouchersByDay =
							vouchers.get(course);
						
						if (vouchersByDay.containsKey(time))
							vouchersByDay.get(time).add(voucher);
						
						else
						{
							final List<Voucher> dayVouchers = new ArrayList<>();
							dayVouchers.add(voucher);
							vouchersByDay.put(time, dayVouchers);
						}
					}
					
					else
					{
						final Map<Date, List<Voucher>> vouchersByDay =
							new HashMap<>();
						
						final List<Voucher> dayVouchers = new ArrayList<>();
						dayVouchers.add(voucher);
						vouchersByDay.put(time, dayVouchers);
						vouchers.put(course, vouchersByDay);
					}
				});
			
			
			
			database.select(PurchasedPass.class)
				.between("date", meta.request().start(), meta.request().end())
				.find()
				.each((purchasedPass) -> {
					
					// A pass's course comes from the pass itself, and its date truncation must
					// match the ticket branch so the day keys agree.
					final Course course = purchasedPass.getPass().getCourse();
					courses.add(course);
					
					calendar.setTime(purchasedPass.getDate());
					
					calendar.set(Calendar.HOUR_OF_DAY, 0);
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MILLISECOND, 0);
					final Date time = calendar.getTime();
					
					if (passes.containsKey(course))
					{
						final Map<Date, List<PurchasedPass>> passesByDay =
							passes.get(course);
						
						if (passesByDay.containsKey(time))
							passesByDay.get(time).add(purchasedPass);
						
						else
						{
							final List<PurchasedPass> dayPasses = new ArrayList<>();
							dayPasses.add(purchasedPass);
							passesByDay.put(time, dayPasses);
						}
					}
					
					else
					{
						final Map<Date, List<PurchasedPass>> passesByDay =
							new HashMap<>();
						
						final List<PurchasedPass> dayPasses = new ArrayList<>();
						dayPasses.add(purchasedPass);
						passesByDay.put(time, dayPasses);
						passes.put(course, passesByDay);
					}
					
					
					// Only rebates on season-pass products count against pass sales.
					for (final Rebate rebate :
						util.rebates(purchasedPass.getSale().getTransaction()))
					{
						if (rebate.getProduct().getType() ==
							ProductType.SEASON_PASS && rebate.getProduct().equals(purchasedPass.getProduct())
							&& creditedRebates.add(rebate))
						{
							if (passRebates.containsKey(course))
							{
								final Map<Date, List<Rebate>> rebatesByDay =
									passRebates.get(course);
								
								if (rebatesByDay.containsKey(time))
									rebatesByDay.get(time).add(rebate);
								
								else
								{
									final List<Rebate> dayRebates = new ArrayList<>();
									dayRebates.add(rebate);
									rebatesByDay.put(time, dayRebates);
								}
							}
							
							else
							{
								final Map<Date, List<Rebate>> rebatesByDay =
									new HashMap<>();
								
								final List<Rebate> dayRebates = new ArrayList<>();
								dayRebates.add(rebate);
								rebatesByDay.put(time, dayRebates);
								passRebates.put(course, rebatesByDay);
							}
						}
					}
					
					// Pass admissions share the admissions map with ticket admissions and are told
					// apart later by product type.
					final Admission admission = util.admission(purchasedPass.getSale());
					if (admission != null)
					{
						if (admissions.containsKey(course))
						{
							final Map<Date, List<Admission>> admissionByDay =
								admissions.get(course);
							
							if (admissionByDay.containsKey(time))
								admissionByDay.get(time).add(admission);
							
							else
							{
								final List<Admission> dayAdmissions =
									new ArrayList<>();
								
								dayAdmissions.add(admission);
								admissionByDay.put(time, dayAdmissions);
							}
						}
						
						else
						{
							final Map<Date, List<Admission>> admissionByDay =
								new HashMap<>();
							
							final List<Admission> dayAdmissions = new ArrayList<>();
							dayAdmissions.add(admission);
							admissionByDay.put(time, dayAdmissions);
							admissions.put(course, admissionByDay);
						}
					}
				});
			
			
			// Courses are taken from a HashSet, so the order of course blocks in the report is not
			// defined.
			for (final Course course : courses)
			{
				final RowBuilder ticketBuilder =
					RowBuilder.build(RowType.DATA).add(course.getName(), "Ticket");
				
				final RowBuilder passBuilder =
					RowBuilder.build(RowType.DATA).add("", "Season Pass");
				
				final RowBuilder voucherBuilder =
					RowBuilder.build(RowType.DATA).add("", "Voucher");
				
				final RowBuilder saleTotalBuilder =
					RowBuilder.build(RowType.DATA).add("", "Total");
				
				final RowBuilder admitTicketBuilder =
					RowBuilder.build(RowType.DATA).add("Admissions", "Ticket");
				
				final RowBuilder admitPassBuilder =
					RowBuilder.build(RowType.DATA).add("", "Pass");
				
				final RowBuilder admitFreeBuilder =
					RowBuilder.build(RowType.DATA).add("", "Free");
				
				final RowBuilder admitTotalBuilder =
					RowBuilder.build(RowType.DATA).add("", "Total");
				
				// Running totals over all heading days, written in each row's final Total column.
				int
					ticketCountSum = 0,
					passCountSum = 0,
					voucherCountSum = 0,
					ticketAdmitTotalSum = 0,
					passAdmitTotalSum = 0,
					freeAdmitTotalSum = 0;
				
				float
					ticketTotalSum = 0.0f,
					ticketRebateSum = 0.0f,
					passTotalSum = 0.0f,
					passRebateSum = 0.0f,
					voucherTotalSum = 0.0f;
				
				// Only days that have a heading column are summed, so purchases on other days
				// appear neither in a column nor in a total.
				for (final Date date : headingDates)
				{
					int ticketCount = 0;
					float ticketTotal = 0.0f, ticketRebate = 0.0f;
					
					int passCount = 0;
					float passTotal = 0.0f, passRebate = 0.0f;
					
					int voucherCount = 0;
					float voucherTotal = 0.0f;
					
					int
						ticketAdmitTotal = 0,
						passAdmitTotal = 0,
						freeAdmitTotal = 0;
					
					// A missing course or day in any map simply leaves that figure at zero.
					if (ticketRebates.containsKey(course))
					{
						final Map<Date, List<Rebate>> rebatesByDay =
							ticketRebates.get(course);
						
						if (rebatesByDay.containsKey(date))
						{
							for (final Rebate rebate : rebatesByDay.get(date))
								ticketRebate += rebate.getAmount();
						}
					}
					
					if (passRebates.containsKey(course))
					{
						final Map<Date, List<Rebate>> rebatesByDay =
							passRebates.get(course);
						
						if (rebatesByDay.containsKey(date))
						{
							for (final Rebate rebate : rebatesByDay.get(date))
								passRebate += rebate.getAmount();
						}
					}
					
					if (tickets.containsKey(course))
					{
						final Map<Date, List<PurchasedTicket>> ticketsByDay =
							tickets.get(course);
						
						if (ticketsByDay.containsKey(date))
						{
							final List<PurchasedTicket> ticketList =
								ticketsByDay.get(date);
							
							ticketCount = ticketList.size();
							// Revenue is the sale price of each purchase; the count is the number
							// of purchases in the bucket.
							for (final PurchasedTicket ticket : ticketList)
								ticketTotal += ticket.getSale().getPrice();
						}
					}
					
					if (passes.containsKey(course))
					{
						final Map<Date, List<PurchasedPass>> passesByDay =
							passes.get(course);
						
						if (passesByDay.containsKey(date))
						{
							final List<PurchasedPass> passList =
								passesByDay.get(date);
							
							passCount = passList.size();
							for (final PurchasedPass pass : passList)
								passTotal += pass.getSale().getPrice();
						}
					}
					
					if (vouchers.containsKey(course))
					{
						final Map<Date, List<Voucher>> vouchersByDay =
							vouchers.get(course);
						
						if (vouchersByDay.containsKey(date))
						{
							final List<Voucher> voucherList =
								vouchersByDay.get(date);
							
							voucherCount = voucherList.size();
							for (final Voucher voucher : voucherList)
								voucherTotal += voucher.getAmount();
						}
					}
					
					if (admissions.containsKey(course))
					{
						final Map<Date, List<Admission>> admissionByDay =
							admissions.get(course);
						
						if (admissionByDay.containsKey(date))
						{
							final List<Admission> admissionList =
								admissionByDay.get(date);
							
							for (final Admission admission : admissionList)
							{
								// A normal admission is counted as a ticket or a pass according to
								// the product of its sale, and any other admission type counts as
								// free.
								if (admission.getType() == AdmissionType.NORMAL)
								{
									final ProductType type =
										admission.getSale().getProduct().getType();
									
									if (type == ProductType.SESSION_TICKET)
										ticketAdmitTotal++;
									else if (type == ProductType.SEASON_PASS)
										passAdmitTotal++;
								}
								
								else
									freeAdmitTotal++;
							}
						}
					}
					
					
					// Shows the count left-aligned in three places and the net amount, with the
					// rebate appended when there is one; 5 tickets worth 50.00 with 10.00 in
					// rebates give "5   : $40.00 (-$10.00)".
					String tt = String.format("%-3d : $%.2f", ticketCount,
						ticketTotal - ticketRebate);
					
					if (ticketRebate > 0.0f)
						tt += String.format(" (-$%.2f)", ticketRebate);
					
					String pt = String.format("%-3d : $%.2f", passCount,
						passTotal - passRebate);
					
					if (passRebate > 0.0f)
						pt += String.format(" (-$%.2f)", passRebate);
					
					ticketBuilder.add(tt);
					passBuilder.add(pt);
					
					// Voucher amounts are shown as a deduction.
					voucherBuilder.add(String.format("%-3d : -$%.2f",
						voucherCount, voucherTotal));
					
					// The day's net total is ticket and pass sales minus both rebate sums and
					// vouchers; 50.00 + 100.00 - 10.00 - 0.00 - 15.00 gives 125.00.
					saleTotalBuilder.add(String.format("       $%.2f",
						(ticketTotal + passTotal) - ticketRebate -
							passRebate - voucherTotal));
					
					admitTicketBuilder.add(String.valueOf(ticketAdmitTotal));
					admitPassBuilder.add(String.valueOf(passAdmitTotal));
					admitFreeBuilder.add(String.valueOf(freeAdmitTotal));
					// The admission total adds only the three counted kinds, so a normal admission
					// whose product is neither a ticket nor a pass is left out.
					admitTotalBuilder.add(String.valueOf(ticketAdmitTotal +
						passAdmitTotal + freeAdmitTotal));
					
					ticketCountSum += ticketCount;
					ticketTotalSum += ticketTotal;
					ticketRebateSum += ticketRebate;
					
					passCountSum += passCount;
					passTotalSum += passTotal;
					passRebateSum += passRebate;
					
					voucherCountSum += voucherCount;
					voucherTotalSum += voucherTotal;
					
					ticketAdmitTotalSum += ticketAdmitTotal;
					passAdmitTotalSum += passAdmitTotal;
					freeAdmitTotalSum += freeAdmitTotal;
				}
				
				
				// The last column repeats the per-day formatting on the sums over all heading
				// days.
				String tt = String.format("%-3d : $%.2f", ticketCountSum,
					ticketTotalSum - ticketRebateSum);
				
				if (ticketRebateSum > 0.0f)
					tt += String.format(" (-$%.2f)", ticketRebateSum);
				
				String pt = String.format("%-3d : $%.2f", passCountSum,
					passTotalSum - passRebateSum);
				
				if (passRebateSum > 0.0f)
					pt += String.format(" (-$%.2f)", passRebateSum);
				
				ticketBuilder.add(tt);
				passBuilder.add(pt);
				
				voucherBuilder.add(String.format("%-3d : -$%.2f",
					voucherCountSum, voucherTotalSum));
				
				saleTotalBuilder.add(String.format("       $%.2f",
					(ticketTotalSum + passTotalSum) - ticketRebateSum -
						passRebateSum - voucherTotalSum));
				
				admitTicketBuilder.add(String.valueOf(ticketAdmitTotalSum));
				admitPassBuilder.add(String.valueOf(passAdmitTotalSum));
				admitFreeBuilder.add(String.valueOf(freeAdmitTotalSum));
				admitTotalBuilder.add(String.valueOf(ticketAdmitTotalSum +
					passAdmitTotalSum + freeAdmitTotalSum));
				
				// Each course block is written in a fixed order of four sales rows, then four
				// admission rows, then a blank line.
				builder.add(ticketBuilder.create());
				builder.add(passBuilder.create());
				builder.add(voucherBuilder.create());
				builder.add(saleTotalBuilder.create());
				builder.add(admitTicketBuilder.create());
				builder.add(admitPassBuilder.create());
				builder.add(admitFreeBuilder.create());
				builder.add(admitTotalBuilder.create());
				builder.add(ReportRow.EMPTY_LINE);
			}
			
			return builder.create();
		}
	}
}
