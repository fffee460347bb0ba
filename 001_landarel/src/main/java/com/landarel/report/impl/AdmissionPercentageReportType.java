/*
 * Produces the admissions report. For each course it counts ticket sales, pass sales and normal
 * admissions dated inside the requested range, then writes one row per course with totals and two
 * ticket-usage percentages. The report type pairs a range request dialog with the generator below.
 * Inside one database session, three queries fill per-course counters and a set of every course
 * seen. Rows are built afterwards from those counters, sorted by course name, and the header row
 * is attached last.
 */
package com.landarel.report.impl;

import com.landarel.db.account.Admission;
import com.landarel.db.edu.Course;
import com.landarel.db.transaction.PurchasedPass;
import com.landarel.db.transaction.PurchasedTicket;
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
import com.landarel.util.db.AdmissionType;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AdmissionPercentageReportType extends StandardReportType {

    public AdmissionPercentageReportType(Database database) {
        super(
                RequestType.RANGE,
                new AdmissionPercentageReportGenerator(database),
                new RangeRequestGenerator("Admissions"),
                "Admissions",
                "admission-percentage"
        );
    }

    /**
     * Course is used as a HashMap and HashSet key here, so grouping follows Course's equals and
     * hashCode.
     */
    public static class AdmissionPercentageReportGenerator extends DatabaseReportGenerator {

        public AdmissionPercentageReportGenerator(Database database) {
            super(database);
        }

        @Override
        public Report generate(ReportMeta meta) throws Exception {
            ReportBuilder builder = ReportBuilder.build(meta);
            RowBuilder heading = RowBuilder.build(RowType.HEADER)
                    .add("Course", "Ticket Sales", "Admissions", "Unredeemed Guest Tickets", "Pass Sales", "Admissions", "Total Sales", "Total Admissions", "Ticket Usage %", "Adjusted Ticket Usage %");

            Set<Course> courseSet = new HashSet<>();
            Map<Course, Integer> ticketSales = new HashMap<>();
            Map<Course, Integer> passSales = new HashMap<>();
            Map<Course, Integer> ticketAdmissions = new HashMap<>();
            Map<Course, Integer> unredeemedTickets = new HashMap<>();
            Map<Course, Integer> passAdmissions = new HashMap<>();

            try(HibernateSession database = this.database.session()) {
                // Tickets are matched by their own date, and each ticket's course is taken from
                // its session.
                database.select(PurchasedTicket.class).between("date", meta.request().start(), meta.request().end()).find().each((purchasedTicket) -> {
                   Course course = purchasedTicket.getSession().getCourse();
                   courseSet.add(course);

                   // A ticket counts as unredeemed when it has no user and util finds no admission
                   // for its sale. It is still counted as a sale below.
                   if(purchasedTicket.getUser() == null && util.admission(purchasedTicket.getSale()) == null) {
                       unredeemedTickets.put(course, (unredeemedTickets.containsKey(course) ? unredeemedTickets.get(course) : 0) + 1);
                   }

                   ticketSales.put(course, (ticketSales.containsKey(course) ? ticketSales.get(course) : 0) + 1);
                });

                database.select(PurchasedPass.class).between("date",meta.request().start(),meta.request().end()).find().each((purchasedPass) -> {
                    Course course = purchasedPass.getPass().getCourse();
                    courseSet.add(course);

                    passSales.put(course, (passSales.containsKey(course) ? passSales.get(course) : 0) + 1);
                });

                // Admissions are matched by admission date, independently of when the ticket or
                // pass was sold, so a course may appear with admissions but no sales in the range.
                // Non-NORMAL admissions are skipped before their course is recorded.
                database.select(Admission.class).between("date", meta.request().start(), meta.request().end()).find().each((admission) -> {
                   if(admission.getType() != AdmissionType.NORMAL) return;
                   Course course = admission.getSession().getCourse();
                   courseSet.add(course);

                   // Only ticket and pass products are counted. An admission for any other product
                   // type still adds its course to the set, but no counter changes.
                   switch (admission.getSale().getProduct().getType()) {
                       case SESSION_TICKET:
                           ticketAdmissions.put(course, (ticketAdmissions.containsKey(course) ? ticketAdmissions.get(course) : 0) + 1);
                           break;
                       case SEASON_PASS:
                           passAdmissions.put(course, (passAdmissions.containsKey(course) ? passAdmissions.get(course) : 0) + 1);
                           break;
                       default:
                           break;
                   }
                });
            }

            Course[] sorted = courseSet.toArray(new Course[courseSet.size()]);
            Arrays.sort(sorted,Comparator.comparing(Course::getName));

            for(Course course : sorted) {
                // A course missing from a map had no matching record of that kind, so its count
                // reads as zero.
                int tickets = !ticketSales.containsKey(course) ? 0 : ticketSales.get(course);
                int ticketAdmission = !ticketAdmissions.containsKey(course) ? 0 : ticketAdmissions.get(course);
                int unredeemedTicket = !unredeemedTickets.containsKey(course) ? 0 : unredeemedTickets.get(course);

                int passes = !passSales.containsKey(course) ? 0 : passSales.get(course);
                int passAdmission = !passAdmissions.containsKey(course) ? 0 : passAdmissions.get(course);

                int total = tickets + passes;
                int totalAdmission = ticketAdmission + passAdmission;

                // Zero tickets gives 0 instead of dividing by zero. Example: 10 tickets, 6 ticket
                // admissions and 2 unredeemed give 60.00% and 80.00%. Because admissions and sales
                // are counted by separate dates, values above 100% are possible.
                double ticketUsage = tickets == 0 ? 0 : ((double)ticketAdmission / (double) tickets)*100;
                double adjustedTicketUsage = tickets == 0 ? 0 : ((double)(ticketAdmission + unredeemedTicket) / (double) tickets)*100;

                // The percentages are formatted to two decimals with the default locale's number
                // format.
                builder.add(
                        RowBuilder.build(RowType.DATA).add(course.getName()).add(String.valueOf(tickets)).add(String.valueOf(ticketAdmission)).add(String.valueOf(unredeemedTicket)).add(String.valueOf(passes)).add(String.valueOf(passAdmission)).add(String.valueOf(total)).add(String.valueOf(totalAdmission)).add(String.format("%.2f%%",ticketUsage)).add(String.format("%.2f%%",adjustedTicketUsage)).create()
                );
            }

            builder.heading(heading.create());

            return builder.create();
        }
    }
}
