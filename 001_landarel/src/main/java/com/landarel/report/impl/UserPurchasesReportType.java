/*
 * Builds a per-user report of session-ticket and season-pass sales in a date range, with the
 * tutoring-session details for each and totals for each user. generate fills two maps inside one
 * Hibernate session. The first groups qualifying sales by user. The second groups, per user, the
 * admissions recorded against each of those sales. It then sorts sales, admissions and users, and
 * writes one row per admission, or one per sale that has no admissions. Each user's block ends
 * with a totals row and a blank line.
 */
package com.landarel.report.impl;

import com.landarel.db.account.Admission;
import com.landarel.db.account.User;
import com.landarel.db.products.TutoringSession;
import com.landarel.db.transaction.Sale;
import com.landarel.io.Database;
import com.landarel.io.EntryQueryBuilder;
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
import com.landarel.util.db.ProductType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.DoubleAdder;

public class UserPurchasesReportType extends StandardReportType {

  /**
   * Two-digit month and day and a four-digit year, separated by dashes.
   */
  private static final DateFormat DATE_FORMAT = new SimpleDateFormat("MM-dd-yyyy");
  /**
   * 12-hour clock with an unpadded hour and an AM/PM marker.
   */
  private static final DateFormat TIME_FORMAT = new SimpleDateFormat("h:mm a");

  public UserPurchasesReportType(final Database database) {
    // Registers a RANGE request type, the generator below bound to the given database, a range
    // request generator, and the report's display name and key.
    super(RequestType.RANGE, new UserAttendanceReportGenerator(database), new RangeRequestGenerator("User Purchases"), "User Purchases", "user-purchases");
  }

  public static class UserAttendanceReportGenerator extends DatabaseReportGenerator {

    public UserAttendanceReportGenerator(final Database database) {
      super(database);
    }

    /**
     * Both maps are keyed by entity objects, so grouping depends on how User and Sale define
     * equals and hashCode.
     */
    @Override
    public Report generate(final ReportMeta meta) throws Exception {
      final ReportBuilder builder = ReportBuilder.build(meta);
      final Map<User, List<Sale>> userPurchases = new HashMap<>();
      final Map<User, Map<Sale, List<Admission>>> userAdmissions = new HashMap<>();

      try (HibernateSession database = this.database.session()) {
        // Selects sales whose transaction date lies between the request's start and end; for an
        // adjusted request, end is the midnight after the last day.
        database.select(Sale.class)
            .alias("transaction", "t")
            .between("t.date", meta.request().start(), meta.request().end())
            .find().each(sale -> {
          // Sales with no user, or for any product type other than session ticket or season pass,
          // are dropped and never reach the report.
          if (sale.getUser() == null || (sale.getProduct().getType() != ProductType.SESSION_TICKET && sale.getProduct().getType() != ProductType.SEASON_PASS)) return;
          final User user = sale.getUser();
          if (userPurchases.containsKey(user)) {
            userPurchases.get(user).add(sale);
          } else {
            final List<Sale> purchases = new ArrayList<>();
            purchases.add(sale);
            userPurchases.put(user, purchases);
          }
        });
        // Runs one admission query per user over all of that user's sales. Every user gets an
        // entry in userAdmissions here even when no admissions come back, which keeps
        // userAdmissions.get(user) below non-null.
        userPurchases.entrySet().forEach(entry -> {
          final Map<Sale, List<Admission>> admissions = userAdmissions.computeIfAbsent(entry.getKey(), k -> new HashMap<>());
          database.select(Admission.class)
              .in("sale", entry.getValue())
              .find().forEach(admission -> {
            // Only sales with at least one admission get a key in the inner map.
            admissions.computeIfAbsent(admission.getSale(), k -> new ArrayList<>()).add(admission);
          });
        });
      }
      userPurchases.entrySet().forEach(entry -> entry.getValue().sort(Comparator.comparing(sale -> sale.getTransaction().getDate())));
      userAdmissions.entrySet().forEach(entry -> entry.getValue().entrySet().forEach(admissionEntry -> admissionEntry.getValue().sort(Comparator.comparing(Admission::getDate))));
      final List<User> sortedUsers = new ArrayList<>(userPurchases.keySet());
      // Users are ordered by toTableString, not by the first and last name printed in the rows.
      sortedUsers.sort(Comparator.comparing(User::toTableString));
      // The 19 columns; the last three are filled only on each user's totals row.
      builder.heading(new ReportRow(RowType.HEADER, "User", "Purchase Date", "Purchase Time", "Purchase Price", "Type", "Tutor", "Heading1", "Heading2", "Subheading", "Course", "Professor", "Session Length", "Beta Check Price", "Cancelled?", "Admission Date", "Admission Time", "Purchase Total", "Session Length Total", "Beta Check Total"));
      sortedUsers.forEach(user -> {
        final List<Sale> sales = userPurchases.get(user);
        // DoubleAdder serves as a mutable accumulator, because locals captured by the lambdas must
        // be effectively final.
        final DoubleAdder userPurchaseTotal = new DoubleAdder();
        final DoubleAdder userSessionLengthTotal = new DoubleAdder();
        final DoubleAdder userBetaCheckTotal = new DoubleAdder();
        sales.forEach(sale -> {
          // Null means the sale has no admissions.
          final List<Admission> saleAdmissions = userAdmissions.get(user).get(sale);
          if (saleAdmissions == null) {
            final TutoringSession session;
            // Takes the first TutoringSession whose product is this sale's product. When there is
            // none, the row carries only the sale's date, time, getPriceAfterRebate and type.
            if ((session = database.select(TutoringSession.class).equals("product", sale.getProduct()).first()) == null) {
              builder.add(new ReportRow(RowType.DATA, user.getFirstName() + " " + user.getLastName(), DATE_FORMAT.format(sale.getTransaction().getDate()), TIME_FORMAT.format(sale.getTransaction().getDate()), String.format("%.2f", sale.getPriceAfterRebate()), sale.getProduct().getType().toTableString(), "", "", "", "", "", "", "", "", "", "", "", "", "", ""));
            } else {
              // Hours to the minute: a 90-minute session counts as 1.5.
              final double hours = TimeUnit.MILLISECONDS.toMinutes(session.getEndDate().getTime() - session.getStartDate().getTime()) / 60.0;
              builder.add(new ReportRow(RowType.DATA, user.getFirstName() + " " + user.getLastName(), DATE_FORMAT.format(sale.getTransaction().getDate()), TIME_FORMAT.format(sale.getTransaction().getDate()), String.format("%.2f", sale.getPriceAfterRebate()), sale.getProduct().getType().toTableString(), session.getTutor().toTableString(), session.getHeading(), session.getHeading2(), session.getSubheading(), session.getCourse().toTableString(), (session.getSemesterCourse() == null) ? "" : session.getSemesterCourse().getProfessor().toTableString(), String.format("%.2f", hours), session.isBeta() ? String.format("%.2f", session.getBetaCheckPrice()) : "", (session.isCanceled() ? "Yes" : ""), "", "", "", "", ""));
              userSessionLengthTotal.add(hours);
              if (session.isBeta()) {
                userBetaCheckTotal.add(session.getBetaCheckPrice());
              }
            }
          } else {
            // One row per admission, each repeating the sale's date, time and price. Hours and
            // beta-check price are added per admission, so three admissions to 2-hour sessions add
            // 6 hours.
            saleAdmissions.forEach(admission -> {
              final TutoringSession session = admission.getSession();
              final double hours = TimeUnit.MILLISECONDS.toMinutes(session.getEndDate().getTime() - session.getStartDate().getTime()) / 60.0;
              builder.add(new ReportRow(RowType.DATA, user.getFirstName() + " " + user.getLastName(), DATE_FORMAT.format(sale.getTransaction().getDate()), TIME_FORMAT.format(sale.getTransaction().getDate()), String.format("%.2f", sale.getPriceAfterRebate()), sale.getProduct().getType().toTableString(), session.getTutor().toTableString(), session.getHeading(), session.getHeading2(), session.getSubheading(), session.getCourse().toTableString(), (session.getSemesterCourse() == null) ? "" : session.getSemesterCourse().getProfessor().toTableString(), String.format("%.2f", hours), session.isBeta() ? String.format("%.2f", session.getBetaCheckPrice()) : "", (session.isCanceled() ? "Yes" : ""), DATE_FORMAT.format(admission.getDate()), TIME_FORMAT.format(admission.getDate()), "", "", ""));
              userSessionLengthTotal.add(hours);
              if (session.isBeta()) {
                userBetaCheckTotal.add(session.getBetaCheckPrice());
              }
            });
          }
          // Adds each sale's after-rebate price once, however many admission rows it produced.
          userPurchaseTotal.add(sale.getPriceAfterRebate());
        });
        // All three totals use two decimals, so 6 hours prints as "6.00".
        builder.add(new ReportRow(RowType.DATA, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", String.format("%.2f", userPurchaseTotal.sum()), String.format("%.2f", userSessionLengthTotal.sum()), String.format("%.2f", userBetaCheckTotal.sum())));
        // Separates one user's block from the next.
        builder.add(ReportRow.EMPTY_LINE);
      });
      return builder.create();
    }
  }
}
