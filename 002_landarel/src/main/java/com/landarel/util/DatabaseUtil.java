/*
 * Answers common lookups against the Database by querying an entity table for rows whose field
 * equals a given object. Single-row lookups return the first match or null; collection lookups
 * wrap the results in a HashSet, so duplicates collapse and order is lost, and most return an
 * empty set for null input. A few methods compute from the rows: the nearest future exam, card
 * eligibility, clock-in state and fund balance.
 */
package com.landarel.util;

import com.landarel.db.Admission;
import com.landarel.db.BetaCheck;
import com.landarel.db.CardIssue;
import com.landarel.db.CardPrint;
import com.landarel.db.CourseRoutine;
import com.landarel.db.CourseSection;
import com.landarel.db.ErrandPurchase;
import com.landarel.db.ErrandSession;
import com.landarel.db.Exam;
import com.landarel.db.ExamSessionGroupLayout;
import com.landarel.db.ExamSessionLayout;
import com.landarel.db.Fund;
import com.landarel.db.ImageData;
import com.landarel.db.PurchasedPass;
import com.landarel.db.PurchasedTicket;
import com.landarel.db.Room;
import com.landarel.db.Sale;
import com.landarel.db.SeasonPass;
import com.landarel.db.SemesterCourse;
import com.landarel.db.Store;
import com.landarel.db.Terminal;
import com.landarel.db.TutoringSession;
import com.landarel.db.User;
import com.landarel.db.WorkSession;
import com.landarel.io.Database;
import com.landarel.io.EntryQueryBuilder;
import com.landarel.io.ProjectionQueryBuilder;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.criterion.Projections;

/**
 * A utility class used to simplify and streamline the frequency and difficulty
 * of database queries with objects that have complex relationships.
 */
public class DatabaseUtil {
  /**
   * The only state; every method queries it afresh, so no result is cached.
   */
  private final Database database;

  /**
   * Constructs a database utility with the given database.
   * @param database The database that will be queried.
   */
  public DatabaseUtil(Database database) {
    if (database == null) {
      throw new IllegalArgumentException();
    }
    this.database = database;
  }

  /**
   * An id of null or -1 means no image; the user itself must not be null.
   */
  public ImageData image(User user) {
    Integer id = user.getImageId();
    return (id == null || id == -1) ? null : database.select(ImageData.class).id(id).find().first();
  }

  /**
   * Sale-keyed lookups return the first row whose sale field equals the given sale, or null when
   * there is none or sale is null.
   */
  public PurchasedPass pass(Sale sale) {
    if (sale == null) {
      return null;
    }
    return database.select(PurchasedPass.class).equals("sale", sale).find().first();
  }

  public PurchasedTicket ticket(Sale sale) {
    if (sale == null) {
      return null;
    }
    return database.select(PurchasedTicket.class).equals("sale", sale).find().first();
  }

  public CardIssue issue(Sale sale) {
    if (sale == null) {
      return null;
    }
    return database.select(CardIssue.class).equals("sale", sale).find().first();
  }

  public CardPrint print(Sale sale) {
    if (sale == null) {
      return null;
    }
    return database.select(CardPrint.class).equals("sale", sale).find().first();
  }

  public Admission admission(Sale sale) {
    if (sale == null) {
      return null;
    }
    return database.select(Admission.class).equals("sale", sale).find().first();
  }

  /**
   * Collection lookups below return a new, empty set for null input so callers can iterate without
   * checking.
   */
  public Set<Room> rooms(Store store) {
    if (store == null) {
      return new HashSet<>();
    }
    return new HashSet<>(database.select(Room.class).equals("store", store).find());
  }

  public Set<Terminal> terminals(Store store) {
    if (store == null) {
      return new HashSet<>();
    }
    return new HashSet<>(database.select(Terminal.class).equals("store", store).find());
  }

  public Set<Admission> admissions(TutoringSession session) {
    if (session == null) {
      return new HashSet<>();
    }
    return new HashSet<>(database.select(Admission.class).equals("session", session).find());
  }

  public Set<BetaCheck> checks(TutoringSession session) {
    if (session == null) {
      return new HashSet<>();
    }
    return new HashSet<>(database.select(BetaCheck.class).equals("session", session).find());
  }

  public Set<TutoringSession> sessions(SemesterCourse course) {
    if (course == null) {
      return new HashSet<>();
    }
    return new HashSet<>(database.select(TutoringSession.class).equals("semesterCourse", course).find());
  }

  public Set<PurchasedPass> purchased(SeasonPass pass) {
    if (pass == null) {
      return new HashSet<>();
    }
    return new HashSet<>(database.select(PurchasedPass.class).equals("pass", pass).find());
  }

  public Set<PurchasedTicket> purchased(TutoringSession session) {
    if (session == null) {
      return new HashSet<>();
    }
    return new HashSet<>(database.select(PurchasedTicket.class).equals("session", session).find());
  }

  /**
   * Unlike its neighbours, a null layout yields null rather than an empty set.
   */
  public Set<ExamSessionLayout> layouts(ExamSessionGroupLayout layout) {
    if (layout == null) {
      return null;
    }
    return new HashSet<>(database.select(ExamSessionLayout.class).equals("group", layout).find());
  }

  public Set<ErrandPurchase> purchases(ErrandSession session) {
    if (session == null) {
      return new HashSet<>();
    }
    return new HashSet<>(database.select(ErrandPurchase.class).equals("session", session).find());
  }

  /**
   * Keeps the earliest exam strictly after now: with exams at 9:00, 11:00 and 12:00 and the clock
   * at 10:00, 11:00 is chosen; null when none is later.
   */
  public Exam upcomingExam(CourseSection section) {
    if (section == null) {
      return null;
    }
    Date date = new Date();
    Exam selected = null;
    Set<Exam> exams = exams(section);
    for (Exam exam : exams) {
      if (date.before(exam.getDate())) {
        if (selected == null || exam.getDate().before(selected.getDate())) {
          selected = exam;
        }
      }
    }
    return selected;
  }

  public Set<Exam> exams(CourseSection section) {
    if (section == null) {
      return new HashSet<>();
    }
    return new HashSet<>(database.select(Exam.class).equals("section", section).find());
  }

  /**
   * No null check here; the section goes straight into the query.
   */
  public Set<CourseRoutine> routines(CourseSection section) {
    return new HashSet<>(database.select(CourseRoutine.class).equals("section", section).find());
  }

  /**
   * Eligible when the user has never been issued a card, or when no print is dated at or after the
   * latest issue; with the issue on day 10, prints only on day 5 give true, while a print on day
   * 10 or 12 gives false.
   */
  public boolean applicableForCard(User user) {
    if (user == null) {
      return false;
    }
    Date latest = null;
    for (CardIssue issue : database.select(CardIssue.class).equals("user", user).find()) {
      if (latest == null || issue.getDate().after(latest)) {
        latest = issue.getDate();
      }
    }
    if (latest == null) {
      return true;
    }
    for (CardPrint print : database.select(CardPrint.class).equals("user", user).find()) {
      if (print.getDate().before(latest)) {
        continue;
      }
      return false;
    }
    return true;
  }

  public Set<WorkSession> openSessions(User user) {
    if (user == null) {
      return new HashSet<>();
    }
    // Open sessions are those whose endDate is still null.
    return new HashSet<>(database.select(WorkSession.class).equals("user", user).isNull("endDate").find());
  }

  public boolean clockedIn(User user) {
    // Counts matching rows with a rowCount projection instead of loading them; any open work
    // session means clocked in.
    return user != null && database.select(WorkSession.class, Projections.rowCount(), Long.class).equals("user", user).isNull("endDate").first() > 0L;
  }

  /**
   * Adds every Fund amount for the user in float arithmetic; 0 for a null user or no funds.
   */
  public float balance(User user) {
    if (user == null) {
      return 0.0f;
    }
    float sum = 0.0f;
    for (Fund fund : database.select(Fund.class).equals("user", user).find()) {
      sum += fund.getAmount();
    }
    return sum;
  }
}
