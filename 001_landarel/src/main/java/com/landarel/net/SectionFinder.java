/*
 * Scrapes a course-schedule website with HtmlUnit and turns the result into a SemesterData for a
 * fixed set of known courses. The constructor indexes the given courses by a lowercased
 * subject-plus-number key. retrieve() signs in with configured credentials and walks the record
 * and schedule-search pages, choosing only subjects whose codes are in the category set. It then
 * submits one pool task per result table; each of those clicks every row's detail form and submits
 * a nested task that parses the detail page. The calling thread drains the shared future queue
 * before bundling the collected maps, and the pool is shut down in finally, so later calls on the
 * same instance submit no parsing work.
 */
package com.landarel.net;

import com.landarel.db.edu.Building;
import com.landarel.db.edu.Classroom;
import com.landarel.db.edu.Course;
import com.landarel.db.edu.CourseRoutine;
import com.landarel.db.edu.CourseSection;
import com.landarel.db.edu.Exam;
import com.landarel.db.edu.Professor;
import com.landarel.db.edu.SemesterCourse;
import com.landarel.util.Time;
import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.DomNode;
import com.gargoylesoftware.htmlunit.html.FrameWindow;
import com.gargoylesoftware.htmlunit.html.HtmlAnchor;
import com.gargoylesoftware.htmlunit.html.HtmlButton;
import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.gargoylesoftware.htmlunit.html.HtmlForm;
import com.gargoylesoftware.htmlunit.html.HtmlInput;
import com.gargoylesoftware.htmlunit.html.HtmlOption;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.html.HtmlSelect;
import com.gargoylesoftware.htmlunit.html.HtmlSpan;
import com.gargoylesoftware.htmlunit.html.HtmlTable;
import com.gargoylesoftware.htmlunit.html.HtmlTableBody;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;

/**
 * Holds the course index, the subject filter and the thread pool and future queue that retrieve()
 * shares with its parsing tasks.
 */
public class SectionFinder {

    private static final Pattern HREF_PATTERN;
    private static final Pattern TITLE_SPLIT_PATTERN;
    /**
     * Matches the href of an anchor on a course detail page; group 1 is the subject code and group
     * 2 is the course number, which may carry letters.
     */
    private static final Pattern COURSE_ANCHOR_TAG;
    /**
     * Shared SimpleDateFormat instances; every use in retrieve() sits inside the block
     * synchronized on semesterCourses, so within one call no two parses overlap.
     */
    private static final DateFormat SPLIT_TIME_FORMAT;
    private static final DateFormat SPLIT_DATE_FORMAT;
    /**
     * Maps a lowercased subject-plus-number key to the caller's Course; scraped rows that produce
     * no key here are logged and skipped.
     */
    private final Map<String, Course> courseMapping;
    /**
     * Fixed pool of 400 threads that runs both the per-table tasks and the per-row detail-parsing
     * tasks they submit.
     */
    private final ExecutorService service;
    /**
     * Futures of both task levels; outer tasks add nested futures while the calling thread drains
     * the queue, which is why a concurrent queue is used.
     */
    private final Queue<Future<?>> queue;
    /**
     * Lowercased subject codes; a subject option is selected when the text before its dash,
     * trimmed and lowercased, is in this set.
     */
    private final Set<String> categories;

    static {
        HREF_PATTERN = Pattern.compile("/pls/PROD/bwckschd\\.p_disp_detail_sched\\?term_in=.+&crn_in=(.+)");
        TITLE_SPLIT_PATTERN = Pattern.compile("(.+) (.+) - (.+)");
        COURSE_ANCHOR_TAG = Pattern.compile("/pls/PROD/bwykschd\\.p_disp_listcrse\\?term_in.+&subj_in=(.+)&crse_in=(.+)&crn_in=.+&deviceType=.*");
        SPLIT_TIME_FORMAT = new SimpleDateFormat("hh:mm a");
        SPLIT_DATE_FORMAT = new SimpleDateFormat("M/d");
    }

    /**
     * Builds the course index; each course name must start with the subject and number joined by a
     * non-breaking space, or the split below throws ArrayIndexOutOfBoundsException.
     */
    public SectionFinder(final Set<String> categories, final Course... courses) {
        this.service = Executors.newFixedThreadPool(400);
        this.queue = new ConcurrentLinkedQueue<Future<?>>();
        // Null arguments are rejected; an empty course array is accepted and yields an empty
        // index, so every scraped row would be unmapped.
        if(categories == null || courses == null) {
            throw new IllegalArgumentException();
        }
        this.categories = categories;
        this.courseMapping = new HashMap<>();
        for(final Course course : courses) {
            System.out.println(course.getName());
            String[] split = course.getName().split(" ");
            split = split[0].split("\u00a0");
            final String prefix = split[0];
            final String number = split[1];
            // A later course with the same key replaces the earlier one in the index.
            this.courseMapping.put((prefix + number).toLowerCase(), course);
            // Non-breaking spaces and literal "&nbsp;" are turned into plain spaces only after the
            // key is built, because the split above relies on the non-breaking space.
            course.setName(course.getName().replaceAll(String.valueOf('\u00a0'), " ").replaceAll("&nbsp;", " "));
        }
        System.out.println(this.courseMapping);
    }

    /**
     * Returns null when any expected link, form, button or table is missing, or when an exception
     * escapes the navigation; otherwise returns what the parsing tasks gathered.
     */
    public SemesterData retrieve() {
        WebClient client = null;
        try {
            // All of these collections are plain HashMaps and lists; parsing tasks change them
            // only while holding the lock on semesterCourses.
            final Map<Course, List<SemesterCourse>> semesterCourses = new HashMap<Course, List<SemesterCourse>>();
            final Map<CourseSection, List<Exam>> exams = new HashMap<CourseSection, List<Exam>>();
            // professors, professorCourses, classrooms and buildings act only as lookup tables so
            // that repeated names reuse one object; they are not passed into the SemesterData.
            final Map<String, Professor> professors = new HashMap<String, Professor>();
            final Map<Professor, List<SemesterCourse>> professorCourses = new HashMap<Professor, List<SemesterCourse>>();
            final Map<String, Classroom> classrooms = new HashMap<String, Classroom>();
            final Map<String, Building> buildings = new HashMap<String, Building>();
            final Map<CourseSection, Classroom> courseClassrooms = new HashMap<CourseSection, Classroom>();
            final Map<Classroom, Building> classroomBuildings = new HashMap<Classroom, Building>();
            final Map<SemesterCourse, Professor> courseProfessors = new HashMap<SemesterCourse, Professor>();
            final Map<CourseSection, CourseRoutine> courseRoutines = new HashMap<CourseSection, CourseRoutine>();
            final List<CourseSection> sections = new ArrayList<>();
            // Silences commons-logging and the HtmlUnit and HTTP client loggers so the console
            // shows only this class's own output.
            LogFactory.getFactory().setAttribute("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.NoOpLog");
            Logger.getLogger("com.gargoylesoftware.htmlunit").setLevel(Level.OFF);
            Logger.getLogger("org.apache.commons.httpclient").setLevel(Level.OFF);
            client = new WebClient(BrowserVersion.CHROME);
            client.getOptions().setJavaScriptEnabled(true);
            // Failing HTTP status codes and script errors do not throw, so navigation carries on
            // and a broken page shows up as a missing element and a null return instead.
            client.getOptions().setThrowExceptionOnFailingStatusCode(false);
            client.getOptions().setThrowExceptionOnScriptError(false);
            // Opens the sign-in page whose address, like the credentials below, comes from Hosts.
            final HtmlPage page = (HtmlPage)client.getPage(Hosts.get("signin.url"));
            final HtmlInput username = (HtmlInput)page.getElementById("username");
            final HtmlInput password = (HtmlInput)page.getElementById("password");
            username.setValueAttribute(Hosts.get("signin.username"));
            password.setValueAttribute(Hosts.get("signin.password"));
            // The username input's grandparent is the left login block; its sibling with class
            // "loginRight" holds the submit button.
            DomNode loginLeft = username.getParentNode().getParentNode();
            DomNode loginRight = null;
            // child.getAttributes() is asked for "class" on every child; children without that
            // attribute give null and are passed over.
            for (final DomNode child : loginLeft.getParentNode().getChildren()) {
                final org.w3c.dom.Node n = child.getAttributes().getNamedItem("class");
                if (n != null && "loginRight".equals(n.getNodeValue())) {
                    loginRight = child;
                    break;
                }
            }
            if (loginRight == null) {
                return null;
            }
            HtmlButton button = null;
            for (final DomNode node : loginRight.getChildren()) {
                if (node instanceof HtmlButton) {
                    button = (HtmlButton)node;
                    break;
                }
            }
            if (button == null) {
                return null;
            }
            // Clicking the first button in the right block submits the credentials; the page it
            // returns is the landing page searched for "My Record".
            final HtmlPage howdyHome = (HtmlPage)button.click();
            if (howdyHome == null) {
                return null;
            }
            HtmlAnchor myRecord = null;
            for (final HtmlAnchor anchor : howdyHome.getAnchors()) {
                // Anchors are matched on their exact text content, so extra whitespace around the
                // label means no match and a null return.
                if ("My Record".equals(anchor.getTextContent())) {
                    myRecord = anchor;
                    break;
                }
            }
            if (myRecord == null) {
                return null;
            }
            final HtmlPage recordPage = (HtmlPage)myRecord.click();
            HtmlAnchor classSchedule = null;
            for (final HtmlAnchor anchor2 : recordPage.getAnchors()) {
                if ("Search Class Schedule".equals(anchor2.getTextContent())) {
                    classSchedule = anchor2;
                    break;
                }
            }
            if (classSchedule == null) {
                return null;
            }
            // The schedule search is a framed page; each frame's enclosed page is examined in
            // turn.
            final HtmlPage schedulePage = (HtmlPage)classSchedule.click();
            final List<FrameWindow> windows = schedulePage.getFrames();
            for (final FrameWindow window : windows) {
                final HtmlPage enclosedPage = (HtmlPage)window.getEnclosedPage();
                // Each frame is tried on its own: an exception here, such as a frame with none of
                // the expected elements, is printed and the next frame is tried, while an explicit
                // return null ends the whole retrieval.
                try {
                    DomNode form = enclosedPage.getHtmlElementById("term_input_id");
                    // Climbs from the term input to its enclosing form element; the loop body is
                    // empty because the condition does the work, and it ends with null if no form
                    // ancestor exists.
                    while ((form = form.getParentNode()) != null && !"form".equals(form.getNodeName())) {}
                    if (form == null) {
                        return null;
                    }
                    HtmlPage selectionPage = null;
                    // Clicks the first submit input that is a direct child of the form, sending
                    // the term selection as it stands.
                    for (final DomNode child2 : form.getChildren()) {
                        if (!"input".equals(child2.getNodeName())) {
                            continue;
                        }
                        final HtmlInput input = (HtmlInput)child2;
                        if (!"submit".equals(input.getTypeAttribute())) {
                            continue;
                        }
                        selectionPage = (HtmlPage)input.click();
                        break;
                    }
                    if (selectionPage == null) {
                        return null;
                    }
                    final HtmlSelect select2 = (HtmlSelect)selectionPage.getHtmlElementById("subj_id");
                    for (final HtmlOption option : select2.getOptions()) {
                        // Example: an option reading "ABC-Some Subject" splits into "ABC" and
                        // "Some Subject", and "abc" is looked up in the categories; text with no
                        // dash or more than one dash is not selected.
                        final String[] split = option.getText().split("-");
                        if (split.length == 2 && this.categories.contains(split[0].trim().toLowerCase())) {
                            select2.setSelectedAttribute(option, true);
                        }
                    }
                    DomNode form2 = select2;
                    while ((form2 = form2.getParentNode()) != null && !"form".equals(form2.getNodeName())) {}
                    if (form2 == null) {
                        return null;
                    }
                    // The submit button for the subject search sits inside the span
                    // "courseBtnDiv"; a missing span throws and is caught by the per-frame
                    // handler.
                    final HtmlSpan span = (HtmlSpan)selectionPage.getElementById("courseBtnDiv");
                    HtmlPage selectionPage2 = null;
                    for (final DomNode child2 : span.getChildren()) {
                        if (!(child2 instanceof HtmlInput)) {
                            continue;
                        }
                        final HtmlInput input = (HtmlInput)child2;
                        if (!"submit".equals(input.getTypeAttribute())) {
                            continue;
                        }
                        selectionPage2 = (HtmlPage)input.click();
                        break;
                    }
                    if (selectionPage2 == null) {
                        return null;
                    }
                    // Collects result tables of class "datadisplaytable" that are direct children
                    // of a "pagebodydiv" element directly under the body.
                    final List<HtmlTable> courseTables = new ArrayList<HtmlTable>();
                    final HtmlElement body = selectionPage2.getBody();
                    for (final DomNode node2 : body.getChildren()) {
                        org.w3c.dom.Node attribute = node2.getAttributes().getNamedItem("class");
                        if (attribute != null && "pagebodydiv".equals(attribute.getNodeValue())) {
                            for (final DomNode node3 : node2.getChildren()) {
                                org.w3c.dom.Node attribute2 = node3.getAttributes().getNamedItem("class");
                                if (attribute2 != null && "datadisplaytable".equals(attribute2.getNodeValue())) {
                                    courseTables.add((HtmlTable)node3);
                                }
                            }
                        }
                    }
                    if (courseTables.size() == 0) {
                        return null;
                    }
                    // One pool task per result table; each task's future goes into the shared
                    // queue that is drained after the frame loop.
                    for (final HtmlTable courseTable : courseTables) {
                        queue.add(service.submit(() -> {
                            try {
                                // Only the first tbody of each table is read.
                                final HtmlTableBody courseTableBody = courseTable.getBodies().get(0);
                                for (final DomNode courseRow : courseTableBody.getChildren()) {
                                    // Rows are treated as course rows only when their inline style
                                    // contains "background-color"; rows without a style attribute
                                    // are skipped.
                                    org.w3c.dom.Node attribute3 = courseRow.getAttributes().getNamedItem("style");
                                    if (attribute3 == null) {
                                        continue;
                                    }
                                    final String value = attribute3.getNodeValue();
                                    if (value == null || !value.contains("background-color")) {
                                        continue;
                                    }
                                    for (final DomNode node1 : courseRow.getChildren()) {
                                        if (!"td".equals(node1.getNodeName())) {
                                            continue;
                                        }
                                        final String content = node1.getTextContent().trim();
                                        // A cell with no text but with children holds the row's
                                        // form; its SUB_BTN input opens the course detail page.
                                        if ("".equals(content) && node1.hasChildNodes()) {
                                            for (final Node node2 : node1.getChildren()) {
                                                if (node2 instanceof HtmlForm) {
                                                    final HtmlForm courseForm = (HtmlForm)node2;
                                                    final HtmlInput input2 = (HtmlInput)courseForm.getInputsByName("SUB_BTN").get(0);
                                                    final HtmlPage courseInfo;
                                                    // The click runs under the same lock as parsing, so
                                                    // only one thread at a time drives the shared
                                                    // WebClient or touches the shared maps.
                                                    synchronized (semesterCourses) {
                                                        courseInfo = (HtmlPage)input2.click();
                                                    }
                                                    // Detail parsing runs as a nested task; its future
                                                    // is queued before the outer task finishes, so the
                                                    // drain loop below cannot empty the queue while
                                                    // parsing is still pending.
                                                    queue.add(service.submit(() -> {
                                                        try {
                                                            // The whole detail page is parsed while holding the
                                                            // lock, so every map update, list update and date
                                                            // parse below is serialized across tasks.
                                                            synchronized (semesterCourses) {
                                                            for (final HtmlAnchor anchor1 : courseInfo.getAnchors()) {
                                                                // Each anchor whose href matches COURSE_ANCHOR_TAG
                                                                // marks one section row; other anchors on the page
                                                                // are ignored.
                                                                final Matcher matcher = SectionFinder.COURSE_ANCHOR_TAG.matcher(anchor1.getHrefAttribute());
                                                                if (!matcher.matches()) {
                                                                    continue;
                                                                }
                                                                final String prefix = matcher.group(1);
                                                                // Letters are stripped before parsing the course
                                                                // number, e.g. "101H" becomes 101, so the lookup key
                                                                // is "abc101".
                                                                final int courseId = Integer.parseInt(matcher.group(2).replaceAll("[A-z]", ""));
                                                                // The anchor sits in a cell, so two steps up reach
                                                                // the table row whose cells are read below.
                                                                final DomNode parent = anchor1.getParentNode().getParentNode();
                                                                String courseName = null;
                                                                String courseSection = null;
                                                                String courseDays = null;
                                                                String courseTime = null;
                                                                String courseCapacity = null;
                                                                String courseEnrolled = null;
                                                                String courseProfessor = null;
                                                                String courseBuilding = null;
                                                                String courseSyllabus = null;
                                                                // i counts all child nodes of the row, whitespace
                                                                // text included; if text nodes and cells alternate,
                                                                // odd index 2k-1 is the k-th cell, e.g. 9 is the
                                                                // fifth cell and 31 the sixteenth.
                                                                int i = 0;
                                                                for (final DomNode child2 : parent.getChildren()) {
                                                                    switch (i) {
                                                                        case 9: {
                                                                            // If the section cell does not start with an anchor,
                                                                            // courseSection stays null; parseInt then throws
                                                                            // later and the task's catch prints the error.
                                                                            final DomNode child3 = child2.getFirstChild();
                                                                            if (!(child3 instanceof HtmlAnchor)) {
                                                                                break;
                                                                            }
                                                                            courseSection = child3.getTextContent();
                                                                            break;
                                                                        }
                                                                        case 15: {
                                                                            // The course name is the first child's node value;
                                                                            // the syllabus link is reached through a fixed child
                                                                            // path, and any mismatch along it leaves
                                                                            // courseSyllabus null instead of failing the row.
                                                                            courseName = child2.getFirstChild().getNodeValue();
                                                                            try {
                                                                                courseSyllabus = ((HtmlAnchor)child2.getChildNodes().get(1).getChildNodes().get(1).getFirstChild()).getHrefAttribute();
                                                                            }
                                                                            catch (Exception e2) {
                                                                                courseSyllabus = null;
                                                                            }
                                                                            break;
                                                                        }
                                                                        case 17: {
                                                                            courseDays = child2.getTextContent();
                                                                            break;
                                                                        }
                                                                        case 19: {
                                                                            courseTime = child2.getTextContent();
                                                                            break;
                                                                        }
                                                                        case 21: {
                                                                            courseCapacity = child2.getTextContent();
                                                                            break;
                                                                        }
                                                                        case 23: {
                                                                            courseEnrolled = child2.getTextContent();
                                                                            break;
                                                                        }
                                                                        case 27: {
                                                                            // Keeps the professor text before the first "(",
                                                                            // turns non-breaking spaces and "&nbsp;" into spaces
                                                                            // and trims, e.g. "X Y (P)" becomes "X Y".
                                                                            courseProfessor = child2.getTextContent().replaceAll("\\(.*", "").replaceAll(String.valueOf('\u00a0'), " ").replaceAll("&nbsp;", " ").trim();
                                                                            break;
                                                                        }
                                                                        case 31: {
                                                                            courseBuilding = child2.getTextContent();
                                                                            break;
                                                                        }
                                                                    }
                                                                    ++i;
                                                                }
                                                                // A meeting time such as "10:20 am-11:10 am" splits
                                                                // into start and end parts; a null time cell throws
                                                                // here and is caught by the task's catch.
                                                                final String[] courseTimes = courseTime.split("-");
                                                                // Building text such as "BLDG 101" splits into
                                                                // building "BLDG" and room "101"; text with any
                                                                // other number of spaces skips the room data below.
                                                                final String[] buildingClassroomPair = courseBuilding.split(" ");
                                                                // Rows for courses not passed to the constructor are
                                                                // logged and skipped, but the remaining anchors on
                                                                // the page are still read.
                                                                final Course course = this.courseMapping.get((prefix + courseId).toLowerCase());
                                                                if (course == null) {
                                                                    System.err.println("Unable to map " + prefix + " " + courseId + " " + courseSection);
                                                                }
                                                                else {
                                                                    System.out.println("Found " + prefix + " " + courseId + " " + courseSection);
                                                                    // Following rows with the same style value belong to
                                                                    // this section and are read as exam rows.
                                                                    final String rowStyling = parent.getAttributes().getNamedItem("style").getNodeValue();
                                                                    DomNode sibling = parent;
                                                                    final List<Exam> e2 = new ArrayList<Exam>();
                                                                    System.out.println("Starting to find courses for: " + course.getName());
                                                                    org.w3c.dom.Node styling;
                                                                    // Steps two siblings at a time to skip the text node
                                                                    // between rows, and stops at the first row whose
                                                                    // style is missing or differs from the section
                                                                    // row's.
                                                                    while ((sibling = sibling.getNextSibling().getNextSibling()) != null && (styling = sibling.getAttributes().getNamedItem("style")) != null && rowStyling.equals(styling.getNodeValue())) {
                                                                        if (exams.size() > 10) {
                                                                            System.out.println("Lots of exams for: " + course.getName() + " :: " + exams.size());
                                                                        }
                                                                        // On exam rows the time is at child index 19 and the
                                                                        // date at 29; a row lacking either cell is skipped.
                                                                        String examTime = null, examDate = null;
                                                                        int x = 0;
                                                                        for (final DomNode child4 : sibling.getChildren()) {
                                                                            switch (x) {
                                                                                case 19: {
                                                                                    examTime = child4.getTextContent();
                                                                                    break;
                                                                                }
                                                                                case 29: {
                                                                                    examDate = child4.getTextContent();
                                                                                    break;
                                                                                }
                                                                            }
                                                                            ++x;
                                                                        }
                                                                        if (examTime == null || examDate == null) {
                                                                            continue;
                                                                        }
                                                                        // Only the first part of each dash-separated range
                                                                        // is used, e.g. "08:00 am-10:00 am" and "5/3-5/3"
                                                                        // give "08:00 am" and "5/3".
                                                                        final String[] examTimes = examTime.split("-");
                                                                        final String[] examDates = examDate.split("-");
                                                                        try {
                                                                            final Date startDate = SectionFinder.SPLIT_DATE_FORMAT.parse(examDates[0].replaceAll(String.valueOf('\u00a0'), "").trim());
                                                                            final Date startTime = SectionFinder.SPLIT_TIME_FORMAT.parse(examTimes[0].replaceAll(String.valueOf('\u00a0'), "").trim());
                                                                            // Combines the current calendar year, the hour and
                                                                            // minute from the time and the month and day from
                                                                            // the date; e.g. "5/3" and "08:00 am" give May 3 of
                                                                            // the current year at 08:00, with seconds left at
                                                                            // zero from the date parse.
                                                                            final Calendar calendar = Calendar.getInstance();
                                                                            final int year = calendar.get(1);
                                                                            calendar.setTime(startTime);
                                                                            final int hour = calendar.get(11);
                                                                            final int minutes = calendar.get(12);
                                                                            calendar.setTime(startDate);
                                                                            calendar.set(1, year);
                                                                            calendar.set(11, hour);
                                                                            calendar.set(12, minutes);
                                                                            // Exams are named by their order in this section,
                                                                            // "Test 1", "Test 2" and so on; a row that fails to
                                                                            // parse is printed and gets no name.
                                                                            e2.add(new Exam(null, "Test " + (e2.size() + 1), calendar.getTime()));
                                                                        }
                                                                        catch (Exception ex) {
                                                                            ex.printStackTrace();
                                                                        }
                                                                    }
                                                                    System.out.println("Ending find for courses for: " + courseName);
                                                                    // One list of SemesterCourse per Course, created on
                                                                    // first use.
                                                                    List<SemesterCourse> courses = semesterCourses.get(course);
                                                                    if (courses == null) {
                                                                        courses = new ArrayList<SemesterCourse>();
                                                                        semesterCourses.put(course, courses);
                                                                    }
                                                                    // Enrolled, section and capacity cells must hold
                                                                    // bare integers; any other text throws
                                                                    // NumberFormatException and abandons the rest of
                                                                    // this detail page.
                                                                    final int enrolled = Integer.parseInt(courseEnrolled);
                                                                    final int sectionId = Integer.parseInt(courseSection);
                                                                    final int capacity = Integer.parseInt(courseCapacity);
                                                                    final CourseSection section = new CourseSection(null, sectionId, null, enrolled, courseSyllabus);

                                                                    System.out.println("Created semester course: " + course.getName());
                                                                    // Every mapped section gets an exams entry, an empty
                                                                    // list when no exam rows followed.
                                                                    exams.put(section, e2);
                                                                    // Times that fail to parse, such as a non-time
                                                                    // placeholder, leave the start and end null while
                                                                    // the routine is still stored.
                                                                    Date startDate = null, endDate = null;
                                                                    try {
                                                                        startDate = SectionFinder.SPLIT_TIME_FORMAT.parse(courseTimes[0].replaceAll(String.valueOf('\u00a0'), "").trim());
                                                                        endDate = SectionFinder.SPLIT_TIME_FORMAT.parse(courseTimes[1].replaceAll(String.valueOf('\u00a0'), "").trim());
                                                                    }
                                                                    catch (Exception e3) {}
                                                                    final CourseRoutine routine = new CourseRoutine(section, courseDays.replaceAll(String.valueOf('\u00a0'), "").trim(), startDate, endDate);
                                                                    // This check only chooses which log line to print;
                                                                    // routines with missing times or days are stored
                                                                    // either way.
                                                                    if (routine.getStartDate() != null && routine.getEndDate() != null && !"".equals(routine.getDays())) {
                                                                        System.out.println("\tStoring course routine: " + routine.getDays() + " : " + SectionFinder.SPLIT_TIME_FORMAT.format(routine.getStartDate()) + " - " + SectionFinder.SPLIT_TIME_FORMAT.format(routine.getEndDate()));
                                                                    }
                                                                    else {
                                                                        System.out.println("\tNo course routine available.");
                                                                    }
                                                                    // Professors are deduplicated by their cleaned name
                                                                    // string, so one Professor object is shared by every
                                                                    // section taught under that name.
                                                                    Professor professor = professors.get(courseProfessor);
                                                                    if (professor == null) {
                                                                        professor = new Professor(courseProfessor, null);
                                                                        professors.put(courseProfessor, professor);
                                                                    }
                                                                    // Finds the SemesterCourse for this professor and
                                                                    // course name, or creates one; sections by the same
                                                                    // professor for the same course therefore share one
                                                                    // SemesterCourse.
                                                                    List<SemesterCourse> lookupCourses = professorCourses.get(professor);
                                                                    SemesterCourse c = null;
                                                                    if (lookupCourses != null) {
                                                                        for (final SemesterCourse course2 : lookupCourses) {
                                                                            if (course.getName().equals(course2.getCourse().getName())) {
                                                                                c = course2;
                                                                                break;
                                                                            }
                                                                        }
                                                                        if (c == null) {
                                                                            c = new SemesterCourse(course, professor, null, null, course.isOffered(), 40.0f);
                                                                            lookupCourses.add(c);
                                                                        }
                                                                    }
                                                                    else {
                                                                        c = new SemesterCourse(course, professor, null, null, course.isOffered(), 40.0f);
                                                                        (lookupCourses = new ArrayList<SemesterCourse>()).add(c);
                                                                        professorCourses.put(professor, lookupCourses);
                                                                    }
                                                                    courseRoutines.put(section, routine);

                                                                    c.setProfessor(professor);
                                                                    section.setSemesterCourse(c);
                                                                    courseProfessors.put(c, professor);
                                                                    System.out.println("\tStoring professor: " + professor.getName());
                                                                    System.out.println("\tExtracting building info: " + Arrays.toString(buildingClassroomPair));
                                                                    if (buildingClassroomPair.length == 2) {
                                                                        Building building = buildings.get(buildingClassroomPair[0]);
                                                                        if (building == null) {
                                                                            building = new Building(buildingClassroomPair[0]);
                                                                            buildings.put(buildingClassroomPair[0], building);
                                                                        }
                                                                        // Classrooms are keyed by the full building text, so
                                                                        // the same room number in two buildings stays
                                                                        // separate.
                                                                        Classroom classroom = classrooms.get(courseBuilding);
                                                                        if (classroom == null) {
                                                                            // A new classroom starts with the enrolled count,
                                                                            // then its capacity is raised to the largest
                                                                            // capacity seen: e.g. enrolled 30 and capacity 50
                                                                            // give 50, and a later row with capacity 40 leaves
                                                                            // it at 50.
                                                                            classroom = new Classroom(buildingClassroomPair[1], null, enrolled);
                                                                            classrooms.put(courseBuilding, classroom);
                                                                        }
                                                                        classroom.setCapacity(Math.max(classroom.getCapacity(), capacity));
                                                                        System.out.println("\tStoring building: " + building.getName());
                                                                        System.out.println("\tStoring classroom: " + classroom.getName() + " : " + classroom.getCapacity());
                                                                        classroom.setBuilding(building);
                                                                        section.setRoom(classroom);
                                                                        courseClassrooms.put(section, classroom);
                                                                        classroomBuildings.put(classroom, building);
                                                                    }
                                                                    System.out.println(course.getName() + " exams: " + exams.size());
                                                                    boolean exists = false;
                                                                    // A SemesterCourse reused for another section of the
                                                                    // same professor and course is already in the list;
                                                                    // the identity check keeps a single entry.
                                                                    for (final SemesterCourse course3 : courses) {
                                                                        if (course3 == c) {
                                                                            System.err.println("Found duplicate!!! " + c.getCourse().getName());
                                                                            exists = true;
                                                                        }
                                                                    }
                                                                    if (!exists) {
                                                                        courses.add(c);
                                                                    }
                                                                    // Each mapped section is added once, whether or not
                                                                    // its SemesterCourse was new.
                                                                    sections.add(section);
                                                                }
                                                            }
                                                            }
                                                        }
                                                        catch (Exception e2) {
                                                            System.err.println("PARSING ERROR PARSING ERROR PARSING ERROR PARSING ERROR PARSING ERROR PARSING ERROR PARSING ERROR PARSING ERROR ");
                                                            e2.printStackTrace();
                                                        }
                                                    }));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }));
                    }
                }
                catch (Exception e3) {
                    e3.printStackTrace();
                }
            }
            // Waits on the head of the queue and removes it once done; outer futures are queued
            // before this loop and nested ones before their outer task completes, so an empty
            // queue means all parsing has finished.
            while (queue.size() > 0) {
                final Future<?> first = queue.peek();
                if (first.isDone()) {
                    queue.remove();
                }
                else {
                    // Waits briefly before checking the head future again.
                    Time.sleep(50, 100);
                }
            }
            // Only the result maps and the section list are returned; the lookup tables built
            // along the way are dropped.
            return new SemesterData(semesterCourses, exams, courseClassrooms, classroomBuildings, courseProfessors, courseRoutines, sections);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        finally {
            // The pool is shut down on every exit path, including early null returns, and the
            // browser client is closed if it was created.
            this.service.shutdown();
            if (client != null) {
                client.close();
            }
        }
    }

}
