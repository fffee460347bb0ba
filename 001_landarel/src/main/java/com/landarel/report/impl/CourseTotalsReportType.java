/*
 * Builds a date-range report that totals sales, rebates and vouchers for each course, then breaks
 * each course down by professor section. The generator first loads every rebate, indexed by
 * transaction and product. It then loads the vouchers, purchased tickets and purchased passes
 * dated within the request range, grouping them by course and, when the session has a semester
 * course, by course and professor. After the session closes, courses are sorted and written out:
 * one row per course, its professor rows, a builder skip, and finally a grand total row built from
 * the course rows alone.
 */
package com.landarel.report.impl;

import com.landarel.db.edu.Course;
import com.landarel.db.edu.Professor;
import com.landarel.db.edu.SemesterCourse;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * this StandardReportType generates a breakdown of the total sales, discounts, net sales, vouchers given out and
 * vouchers used for each course in a given date range
 */
public class CourseTotalsReportType extends StandardReportType {

    /**
     * creates a new Course Totals report type accessing the database given
     *
     * @param database the database to access
     */
    public CourseTotalsReportType(Database database) {
        // The generator receives the database, while the range request generator and the two
        // trailing strings go to the superclass unchanged. The request is therefore a range whose
        // start and end bound each dated query in generate.
        super(RequestType.RANGE, new ClassTotalsReportGenerator(database), new RangeRequestGenerator("Course Totals"),
                "Course Totals", "course-totals");
    }

    /**
     * the ClassTotalsReportGenerator implements the generate method for a StandardReportType
     */
    private static class ClassTotalsReportGenerator extends DatabaseReportGenerator {

        /**
         * generates a new class totals report generator given the database access
         *
         * @param database the database to access
         */
        protected ClassTotalsReportGenerator(Database database) {
            super(database);
        }

        /**
         * generates a sales totals report with the columns of course, total sales, discounts, net sales,
         * vouchers given out (count and amount) and vouchers used (count and amount).  Breaks down
         * each course, and each of its sections by professor, based upon the sales and vouchers in the date range
         *
         * @param meta extra information
         *
         * @return the generated report
         *
         * @throws Exception if the database access fails
         */
        @Override
        public Report generate(ReportMeta meta) throws Exception {
            // Holds each course once, in the order it was first met in the vouchers, tickets and
            // passes. Because it is a list, each contains check is a linear scan. It is sorted
            // before any rows are written.
            List<Course> courses = new ArrayList<>();
            // Sales per course come from both purchased tickets and purchased passes. A course
            // appears here only if at least one of either fell in the range.
            Map<Course, List<Sale>> sales = new HashMap<>();
            // Course, then professor, then sales. Only tickets whose session has a semester course
            // land here, so passes and section-less tickets count only at the course level.
            Map<Course, Map<Professor, List<Sale>>> sectionSales = new HashMap<>();

            // Transaction, then product, then rebates. A sale finds its rebates by looking up its
            // own transaction and product, so a sale with no matching rebate adds no discount.
            Map<Transaction, Map<Product, Set<Rebate>>> discounts = new HashMap<>();
            // Every voucher in the range is a given voucher. A voucher that also counts as used
            // sits in both this map and the used map.
            Map<Course, List<Voucher>> vouchersGiven = new HashMap<>();
            Map<Course, List<Voucher>> vouchersUsed = new HashMap<>();

            // These have the same shape as sectionSales and are keyed by the professor of the
            // voucher session's semester course.
            Map<Course, Map<Professor, List<Voucher>>> sectionVouchersGiven = new HashMap<>();
            Map<Course, Map<Professor, List<Voucher>>> sectionVouchersUsed = new HashMap<>();

            // All four queries run inside one session, and the maps are filled from the lambdas.
            // The session is closed before any totals are computed, so the later loops only call
            // getters on the loaded objects.
            try (HibernateSession session = database.session()) {
                // No date filter applies here. A sale dated within the range still finds a rebate
                // whatever that rebate's own date is.
                session.select(Rebate.class).find().each(rebate -> {
                    Transaction transaction = rebate.getTransaction();
                    Product product = rebate.getProduct();

                    // Creates the inner map and set on first sight of a transaction or product.
                    // Since the rebates go into a HashSet, adding an equal rebate twice keeps one
                    // copy.
                    if (discounts.containsKey(transaction)) {
                        Map<Product, Set<Rebate>> rebates = discounts.get(transaction);

                        if (rebates.containsKey(product)) {
                            rebates.get(product).add(rebate);
                        } else {
                            Set<Rebate> r = new HashSet<>();
                            r.add(rebate);
                            rebates.put(product, r);
                        }
                    } else {
                        Map<Product, Set<Rebate>> rebates = new HashMap<>();
                        Set<Rebate> r = new HashSet<>();
                        r.add(rebate);
                        rebates.put(product, r);
                        discounts.put(transaction, rebates);
                    }
                });

                // Selects vouchers whose date falls between the request's start and end. The same
                // bounds are used for the ticket and pass queries below.
                session.select(Voucher.class).between("date", meta.request().start(), meta.request().end()).find().each(
                        voucher -> {
                            Course course = voucher.getSession().getCourse();
                            SemesterCourse semesterCourse = voucher.getSession().getSemesterCourse();

                            // Section grouping needs a semester course to get a professor. A
                            // voucher without one still counts in the course-level maps further
                            // down.
                            if (semesterCourse != null) {
                                if (sectionVouchersGiven.containsKey(course)) {
                                    Map<Professor, List<Voucher>> section = sectionVouchersGiven.get(course);

                                    if (section.containsKey(semesterCourse.getProfessor())) {
                                        section.get(semesterCourse.getProfessor()).add(voucher);
                                    } else {
                                        List<Voucher> list = new ArrayList<>();
                                        list.add(voucher);
                                        section.put(semesterCourse.getProfessor(), list);
                                    }
                                } else {
                                    Map<Professor, List<Voucher>> section = new HashMap<>();
                                    List<Voucher> list = new ArrayList<>();
                                    list.add(voucher);
                                    section.put(semesterCourse.getProfessor(), list);
                                    sectionVouchersGiven.put(course, section);
                                }

                                // A voucher counts as used when it has either a user or a payment
                                // attached. This same test is repeated below for the course-level
                                // used map.
                                if (voucher.getUser() != null || voucher.getPayment() != null) {
                                    if (sectionVouchersUsed.containsKey(course)) {
                                        Map<Professor, List<Voucher>> section = sectionVouchersUsed.get(course);

                                        if (section.containsKey(semesterCourse.getProfessor())) {
                                            section.get(semesterCourse.getProfessor()).add(voucher);
                                        } else {
                                            List<Voucher> list = new ArrayList<>();
                                            list.add(voucher);
                                            section.put(semesterCourse.getProfessor(), list);
                                        }
                                    } else {
                                        Map<Professor, List<Voucher>> section = new HashMap<>();
                                        List<Voucher> list = new ArrayList<>();
                                        list.add(voucher);
                                        section.put(semesterCourse.getProfessor(), list);
                                        sectionVouchersUsed.put(course, section);
                                    }
                                }
                            }

                            // A course reached only through vouchers still gets a row, showing
                            // zero sales and discounts.
                            if (!courses.contains(course)) {
                                courses.add(course);
                            }

                            if (vouchersGiven.containsKey(course)) {
                                vouchersGiven.get(course).add(voucher);
                            } else {
                                List<Voucher> vouchers = new ArrayList<>();
                                vouchers.add(voucher);
                                vouchersGiven.put(course, vouchers);
                            }

                            // Mirrors the section test, so every used voucher also remains in
                            // vouchersGiven for the same course.
                            if (voucher.getUser() != null || voucher.getPayment() != null) {
                                if (vouchersUsed.containsKey(course)) {
                                    vouchersUsed.get(course).add(voucher);
                                } else {
                                    List<Voucher> vouchers = new ArrayList<>();
                                    vouchers.add(voucher);
                                    vouchersUsed.put(course, vouchers);
                                }
                            }
                        });

                // Each ticket contributes its sale once to the course list. When its session has a
                // semester course, it also contributes to that professor's section list.
                session.select(PurchasedTicket.class).between("date", meta.request().start(), meta.request().end()).find()
                       .each(purchasedTicket -> {
                           Course course = purchasedTicket.getSession().getCourse();
                           SemesterCourse semesterCourse = purchasedTicket.getSession().getSemesterCourse();

                           if (semesterCourse != null) {
                               if (sectionSales.containsKey(course)) {
                                   Map<Professor, List<Sale>> section = sectionSales.get(course);

                                   if (section.containsKey(semesterCourse.getProfessor())) {
                                       section.get(semesterCourse.getProfessor()).add(purchasedTicket.getSale());
                                   } else {
                                       List<Sale> saleList = new ArrayList<>();
                                       saleList.add(purchasedTicket.getSale());
                                       section.put(semesterCourse.getProfessor(), saleList);
                                   }
                               } else {
                                   Map<Professor, List<Sale>> section = new HashMap<>();
                                   List<Sale> saleList = new ArrayList<>();
                                   saleList.add(purchasedTicket.getSale());
                                   section.put(semesterCourse.getProfessor(), saleList);
                                   sectionSales.put(course, section);
                               }
                           }

                           if (!courses.contains(course))
                               courses.add(course);

                           if (sales.containsKey(course))
                               sales.get(course).add(purchasedTicket.getSale());
                           else {
                               List<Sale> saleList = new ArrayList<>();
                               saleList.add(purchasedTicket.getSale());
                               sales.put(course, saleList);
                           }
                       });

                // A pass is tied to a course through the pass itself, not a session, so it never
                // reaches a section. Professor rows for a course can therefore sum to less than
                // the course row.
                session.select(PurchasedPass.class).between("date", meta.request().start(), meta.request().end()).find()
                       .each(purchasedPass -> {
                           Course course = purchasedPass.getPass().getCourse();

                           if (!courses.contains(course))
                               courses.add(course);

                           if (sales.containsKey(course)) {
                               sales.get(course).add(purchasedPass.getSale());
                           } else {
                               List<Sale> saleList = new ArrayList<>();
                               saleList.add(purchasedPass.getSale());
                               sales.put(course, saleList);
                           }
                       });
            }

            // Orders courses by their table string. Collections.sort is stable, so courses with
            // equal strings keep the order in which they were first met.
            Collections.sort(courses, (o1, o2) -> o1.toTableString().compareTo(o2.toTableString()));

            ReportBuilder builder = ReportBuilder.build(meta);

            builder.heading(new ReportRow(RowType.HEADER, "Course", "Total Sales", "Discounts", "Net Sales",
                    "Vouchers Out(#)", "Vouchers Out($)", "Vouchers In(#)", "Vouchers In($)"));

            // These sums add up only the course rows. Voucher counts are ints and money amounts
            // are floats, formatted to two decimals at output.
            float netSalesSum = 0;
            float courseDiscountsSum = 0;
            float courseVouchersGivenSum = 0;
            int courseVouchersGivenAmountSum = 0;
            float courseVouchersUsedSum = 0;
            int courseVouchersUsedAmountSum = 0;
            float totalSalesSum = 0;

            for (Course course : courses) {
                float netSales = 0;
                float courseDiscounts = 0;
                float courseVouchersGiven = 0;
                int courseVouchersGivenAmount = 0;
                float courseVouchersUsed = 0;
                int courseVouchersUsedAmount = 0;

                if (sales.containsKey(course)) {
                    // Counts a rebate once per course even if several sales share its transaction
                    // and product. For example, two tickets bought in one transaction for the same
                    // product with one rebate of 5 add 5, not 10, to the discounts.
                    Set<Rebate> counted = new HashSet<>();
                    for (Sale s : sales.get(course)) {
                        // This sum of sale prices is written in the "Total Sales" column. The "Net
                        // Sales" column instead shows the derived total below.
                        netSales += s.getPrice();

                        Transaction transaction = s.getTransaction();
                        Product product = s.getProduct();

                        if (discounts.containsKey(transaction)) {
                            Map<Product, Set<Rebate>> rebates = discounts.get(transaction);

                            if (rebates.containsKey(product)) {
                                for (Rebate r : rebates.get(product)) {
                                    if (counted.add(r))
                                        courseDiscounts += r.getAmount();
                                }
                            }
                        }
                    }
                }

                if (vouchersGiven.containsKey(course)) {
                    List<Voucher> vouchers = vouchersGiven.get(course);
                    courseVouchersGivenAmount = vouchers.size();

                    for (Voucher v : vouchers)
                        courseVouchersGiven += v.getAmount();
                }

                if (vouchersUsed.containsKey(course)) {
                    List<Voucher> vouchers = vouchersUsed.get(course);
                    courseVouchersUsedAmount = vouchers.size();

                    for (Voucher v : vouchers)
                        courseVouchersUsed += v.getAmount();
                }

                // Subtracts discounts and vouchers given, but not vouchers used. For example,
                // sales of 100, discounts of 10 and vouchers given worth 15 give 75.
                float total = netSales - courseDiscounts - courseVouchersGiven;

                // Only course-level figures feed the grand totals, which keeps professor rows from
                // being counted twice in the Total row.
                netSalesSum += netSales;
                courseDiscountsSum += courseDiscounts;
                courseVouchersGivenSum += courseVouchersGiven;
                courseVouchersGivenAmountSum += courseVouchersGivenAmount;
                courseVouchersUsedSum += courseVouchersUsed;
                courseVouchersUsedAmountSum += courseVouchersUsedAmount;
                totalSalesSum += total;

                builder.add(new ReportRow(RowType.DATA,
                        course.toTableString(),
                        String.format("$%.2f", netSales),
                        String.format("$%.2f", courseDiscounts),
                        String.format("$%.2f", total),
                        String.valueOf(courseVouchersGivenAmount), String.format("$%.2f", courseVouchersGiven),
                        String.valueOf(courseVouchersUsedAmount),
                        String.format("$%.2f", courseVouchersUsed)));

                // Professor rows are written only when at least one section map holds this course.
                // Otherwise the course row stands alone.
                if (sectionSales.containsKey(course) || sectionVouchersGiven.containsKey(course)
                        || sectionVouchersUsed.containsKey(course)) {
                    // Takes the union of professors with section sales, given vouchers or used
                    // vouchers. A professor with vouchers but no ticket sales still gets a row,
                    // with zero sales.
                    Set<Professor> professorSet =
                            new HashSet<>(sectionSales.getOrDefault(course, Collections.emptyMap()).keySet());
                    professorSet.addAll(sectionVouchersGiven.getOrDefault(course, Collections.emptyMap()).keySet());
                    professorSet.addAll(sectionVouchersUsed.getOrDefault(course, Collections.emptyMap()).keySet());
                    List<Professor> professors = new ArrayList<>(professorSet);
                    // Orders by last name. Professors sharing a last name come out in whatever
                    // order the HashSet gave them.
                    professors.sort((o1, o2) -> o1.getLastName().compareTo(o2.getLastName()));

                    for (Professor professor : professors) {
                        // The empty defaults let a professor who has only vouchers pass through
                        // the sales loop with zero totals.
                        List<Sale> s = sectionSales.getOrDefault(course, Collections.emptyMap())
                                                   .getOrDefault(professor, Collections.emptyList());
                        // The course-level variables are reused for each professor row. This reset
                        // keeps the previous professor's or the course's values from carrying into
                        // the next row.
                        netSales = 0;
                        courseDiscounts = 0;
                        courseVouchersGivenAmount = 0;
                        courseVouchersGiven = 0;
                        courseVouchersUsedAmount = 0;
                        courseVouchersUsed = 0;

                        // A fresh set per professor dedupes rebates within that professor's sales.
                        // The same rebate can still show up in both the course row and the
                        // professor row.
                        Set<Rebate> counted = new HashSet<>();
                        for (Sale value : s) {
                            netSales += value.getPrice();

                            Transaction transaction = value.getTransaction();
                            Product product = value.getProduct();

                            if (discounts.containsKey(transaction)) {
                                Map<Product, Set<Rebate>> rebates = discounts.get(transaction);

                                if (rebates.containsKey(product)) {
                                    for (Rebate r : rebates.get(product)) {
                                        if (counted.add(r))
                                            courseDiscounts += r.getAmount();
                                    }
                                }
                            }
                        }

                        // Both the course and the professor are checked before reading. A course
                        // with given vouchers only for other professors leaves these figures at
                        // zero.
                        if (sectionVouchersGiven.containsKey(course)) {
                            Map<Professor, List<Voucher>> section = sectionVouchersGiven.get(course);

                            if (section.containsKey(professor)) {
                                List<Voucher> vouchers = section.get(professor);
                                courseVouchersGivenAmount = vouchers.size();

                                for (Voucher v : vouchers)
                                    courseVouchersGiven += v.getAmount();
                            }
                        }

                        if (sectionVouchersUsed.containsKey(course)) {
                            Map<Professor, List<Voucher>> section = sectionVouchersUsed.get(course);

                            if (section.containsKey(professor)) {
                                List<Voucher> vouchers = section.get(professor);
                                courseVouchersUsedAmount = vouchers.size();

                                for (Voucher v : vouchers)
                                    courseVouchersUsed += v.getAmount();
                            }
                        }

                        // Uses the same formula as the course row: price sum minus discounts minus
                        // vouchers given.
                        total = netSales - courseDiscounts - courseVouchersGiven;

                        // Labelled only by the professor's last name, so it sits under the course
                        // row it breaks down.
                        builder.add(new ReportRow(RowType.DATA,
                                professor.getLastName(),
                                String.format("$%.2f", netSales),
                                String.format("$%.2f", courseDiscounts),
                                String.format("$%.2f", total),
                                String.valueOf(courseVouchersGivenAmount), String.format("$%.2f", courseVouchersGiven),
                                String.valueOf(courseVouchersUsedAmount),
                                String.format("$%.2f", courseVouchersUsed)));
                    }
                }

                // Called after every course block, including courses that have no professor rows.
                builder.skip();
            }

            // The Total row follows the same column order as the header. Its "Net Sales" figure is
            // the sum of the per-course totals, not recomputed from the summed columns.
            builder.add(new ReportRow(RowType.DATA, "Total", String.format("$%.2f", netSalesSum),
                    String.format("$%.2f", courseDiscountsSum),
                    String.format("$%.2f", totalSalesSum), String.valueOf(courseVouchersGivenAmountSum),
                    String.format("$%.2f", courseVouchersGivenSum), String.valueOf(courseVouchersUsedAmountSum),
                    String.format("$%.2f", courseVouchersUsedSum)));
            // The heading set before any rows is part of the built report.
            return builder.create();
        }

    }
}
