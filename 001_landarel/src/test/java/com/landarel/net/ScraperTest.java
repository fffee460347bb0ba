/*
 * Tests two scrapers and the Loader against servers started inside the test. A JDK HttpServer on
 * the loopback address serves canned catalog pages to CourseFinder, and canned sign-in, menu and
 * class schedule pages to SectionFinder. The catalog.url or signin.url property points each
 * scraper at that server and is cleared afterwards. The Loader test writes a jar holding
 * CachedProgram into a temporary user home, starts the Loader in a new JVM with an update URL that
 * refuses connections, and checks that the cached jar still ran.
 */
package com.landarel.net;

import static org.junit.jupiter.api.Assertions.*;

import com.landarel.Loader;
import com.landarel.db.edu.Classroom;
import com.landarel.db.edu.Course;
import com.landarel.db.edu.CourseRoutine;
import com.landarel.db.edu.Exam;
import com.landarel.db.edu.SemesterCourse;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javafx.application.Application;
import javafx.beans.property.Property;
import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The course scraper on catalog and class schedule pages served here, and the Loader with no update server. */
class ScraperTest {

	/**
	 * The index page served at the catalog URL lists two subjects, but the finder is built for
	 * acct only, so only one section should come back.
	 */
	private static final String INDEX = "<ul>\n"
			+ "<li><a href=\"/undergraduate/course-descriptions/acct/\">ACCT - Accounting</a></li>\n"
			+ "<li><a href=\"/undergraduate/course-descriptions/hist/\">HIST - History</a></li>\n"
			+ "</ul>\n";
	/**
	 * Two course blocks. The codes hold a non-breaking space, the first title carries a second,
	 * honours code after a slash, and the first description holds a <br/>, a link and an empty
	 * Prerequisite label, all of which the assertions expect to be flattened to plain text.
	 */
	private static final String ACCT = "<div class=\"courseblock\">\n"
			+ "<p class=\"courseblocktitle noindent\"><strong>ACCT\u00a0209/ACCT\u00a0209H SURVEY OF ACCOUNTING</strong></p>\n"
			+ "<p class=\"courseblockdesc\">Survey of accounting.<br/> See <a href=\"/x\">ACCT 229</a>.<strong>Prerequisite:</strong></p>\n"
			+ "</div>\n"
			+ "<div class=\"courseblock\">\n"
			+ "<p class=\"courseblocktitle noindent\"><strong>ACCT\u00a0229 INTERMEDIATE ACCOUNTING</strong></p>\n"
			+ "<p class=\"courseblockdesc\">Theory of accounting.</p>\n"
			+ "</div>\n";

	@Test
	void catalogPagesTurnIntoSectionsAndCourses() throws Exception {
		// Binding to the loopback address on port 0 lets the system choose a free port, which is
		// read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Paths ending in /acct get the course page and the catalog root gets the index; every
			// other path gets an empty body, which the next line sends as a 404 with no content
			// (length -1).
			byte[] page = (path.endsWith("/acct") ? ACCT : path.endsWith("/catalog/") ? INDEX : "").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(page.length == 0 ? 404 : 200, page.length == 0 ? -1 : page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		System.setProperty("catalog.url", "http://localhost:" + server.getAddress().getPort() + "/catalog/");
		try {
			// Limiting the finder to acct keeps HIST out of getSections even though the index
			// lists it.
			CourseFinder finder = new CourseFinder("acct");
			CourseSection[] sections = finder.getSections();
			assertEquals(1, sections.length);
			assertEquals("ACCT", sections[0].getPrefix());
			assertEquals("Accounting", sections[0].getName());

			Map<CourseSection, Course[]> courses = finder.getCourses();
			Course[] acct = courses.get(sections[0]);
			assertEquals(2, acct.length);
			// Each name comes back with the prefix in title case, the non-breaking space kept,
			// only the first of the slash-separated codes and no course title.
			assertEquals("Acct\u00a0209", acct[0].getName());
			assertEquals("Survey of accounting. See ACCT 229.", acct[0].getDescription());
			assertEquals("Acct\u00a0229", acct[1].getName());
			assertEquals("Theory of accounting.", acct[1].getDescription());

			// a subject with no page gives no courses rather than failing the others
			assertTrue(new CourseFinder("hist").getCourses(new CourseSection("HIST", "History")).isEmpty());
		} finally {
			server.stop(0);
			System.clearProperty("catalog.url");
		}
	}

	/** A class table row of a section page: the cells the parser reads, by column, the others empty. */
	private static String tr(String style, Object... columnAndText) {
		// Sixteen cells cover columns 0 to 15, the highest column used below; cells that are not
		// set stay empty, so every row keeps the same shape.
		String[] cells = new String[16];
		Arrays.fill(cells, "");
		// The arguments come in pairs of column index and cell HTML, so (4, link, 7, title) fills
		// cells 4 and 7.
		for (int i = 0; i < columnAndText.length; i += 2)
			cells[(Integer) columnAndText[i]] = (String) columnAndText[i + 1];
		return "<tr style=\"" + style + "\">\n<td>" + String.join("</td>\n<td>", cells) + "</td>\n</tr>\n";
	}

	private static String section(String subject, String number, String section, String days, String time, String professor, String place) {
		// The row style carries the section number. Column 4 links with the subject and course
		// number in the query, 7 holds the title and a syllabus link, 8 and 9 the days and times,
		// 10 the capacity, 11 the enrolment, 13 the instructor with a suffix, and 15 the building
		// and room. For section 501, column 11 becomes 4 followed by the third digit, giving 41.
		return tr("color:c" + section, 4, "<a href=\"/pls/PROD/bwykschd.p_disp_listcrse?term_in=201611&amp;subj_in=" + subject + "&amp;crse_in=" + number
				+ "&amp;crn_in=1&amp;deviceType=C\">" + section + "</a>", 7, "TITLE<div>\n<span><a href=\"/syllabus/" + section + ".pdf\">S</a></span></div>",
				8, days, 9, time, 10, "60", 11, "4" + section.charAt(2), 13, professor + " (P)", 15, place);
	}

	@Test
	void schedulePagesTurnIntoSectionsRoutinesAndSemesterData() throws Exception {
		// Each class-list row is a form that posts to /section1 or /section2, filled in through
		// String.format.
		String classRow = "<tr style=\"background-color:#eee\">\n<td>ACCT</td>\n<td><form action=\"/section%s\" method=\"post\"><input type=\"submit\" name=\"SUB_BTN\" value=\"View\"></form></td>\n</tr>\n";
		// The pages follow the path a user clicks through: sign in, home, My Record, Search Class
		// Schedule, a page whose second iframe holds the term form, then the subject select and
		// the class list. /section1 holds 501 with a second row of the same style carrying an exam
		// time and date, 502 with TBA times, and a PHYS row. /section2 holds a 229H section and
		// another 209 section under a different instructor.
		Map<String, String> pages = Map.of(
				"/signin", "<form action=\"/home\" method=\"post\"><div><div><input id=\"username\" name=\"u\"></div><div><input id=\"password\" name=\"p\"></div></div>"
						+ "<div class=\"loginRight\"><button type=\"submit\">Sign in</button></div></form>",
				"/home", "<a href=\"/record\">My Record</a>",
				"/record", "<a href=\"/schedule\">Search Class Schedule</a>",
				"/schedule", "<iframe src=\"/menu\"></iframe><iframe src=\"/term\" width=\"600\" height=\"400\"></iframe>",
				"/menu", "<p>menu</p>",
				"/term", "<form action=\"/subjects\" method=\"post\"><select id=\"term_input_id\" name=\"term\"><option value=\"201611\">Spring 2016</option></select><input type=\"submit\"></form>",
				"/subjects", "<form action=\"/classes\" method=\"post\"><select id=\"subj_id\" name=\"subj\" multiple><option value=\"ACCT\">ACCT-Accounting</option>"
						+ "<option value=\"HIST\">HIST-History</option></select><span id=\"courseBtnDiv\"><input type=\"submit\"></span></form>",
				"/classes", "<div class=\"pagebodydiv\"><table class=\"datadisplaytable\">\n" + String.format(classRow, 1) + String.format(classRow, 2) + "</table></div>",
				"/section1", "<table>\n" + section("ACCT", "209", "501", "MWF", "10:20 am-11:10 am", "John A. Smith", "ZACH 350")
						+ tr("color:c501", 9, "07:00 pm-09:00 pm", 14, "2/15-2/15") + section("ACCT", "209", "502", "TBA", "TBA", "John A. Smith", "ZACH 350")
						+ section("PHYS", "218", "503", "TR", "09:35 am-10:50 am", "Ann Lee", "MPHY 203") + "</table>",
				"/section2", "<table>\n" + section("ACCT", "229H", "200", "TR", "02:20 pm-03:35 pm", "Mary Jones", "HECC 350")
						+ section("ACCT", "209", "504", "MW", "04:10 pm-05:25 pm", "Mary Jones", "HECC 350") + "</table>");
		// These hold the form bodies posted to /classes and /home, so the test can check which
		// subjects and credentials were sent.
		StringBuilder subjects = new StringBuilder(), signIn = new StringBuilder();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (exchange.getRequestURI().getPath().equals("/classes"))
				subjects.append(body);
			if (exchange.getRequestURI().getPath().equals("/home"))
				signIn.append(body);
			// Unknown paths still get a 200 with an empty body, so a scraper that strays off the
			// path finds no form rather than an HTTP error.
			byte[] page = ("<html><body>" + pages.getOrDefault(exchange.getRequestURI().getPath(), "") + "</body></html>").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		// signin.url is where the walk through the pages starts, and signin.username is the user
		// name posted with the sign-in form.
		System.setProperty("signin.url", "http://localhost:" + server.getAddress().getPort() + "/signin");
		System.setProperty("signin.username", "clerk");
		try {
			Course acct209 = new Course("Acct\u00a0209", null, 7, 200f, false), acct229 = new Course("Acct\u00a0229", null, 7, 200f, false);
			// Given the subject acct and the two courses, retrieve walks through the pages and
			// returns everything it parsed for the term.
			SemesterData data = new SectionFinder(Set.of("acct"), acct209, acct229).retrieve();
			// Only ACCT is posted, although the select also offers HIST.
			assertEquals("subj=ACCT", subjects.toString());
			// The fields are posted under the name attributes of the inputs, u and p, not under
			// their ids.
			assertEquals("u=clerk&p=PASSWORD", signIn.toString());
			Map<Integer, com.landarel.db.edu.CourseSection> sections = new TreeMap<>();
			for (com.landarel.db.edu.CourseSection section : data.getSections())
				sections.put(section.getSectionId(), section);
			// Section 503 is missing from the result because its subject is PHYS.
			assertEquals(Set.of(200, 501, 502, 504), sections.keySet());

			com.landarel.db.edu.CourseSection s501 = sections.get(501);
			assertEquals(41, s501.getEnrolled());
			assertEquals("/syllabus/501.pdf", s501.getSyllabus());
			CourseRoutine routine = data.getRoutine(s501);
			SimpleDateFormat time = new SimpleDateFormat("HH:mm");
			// The 12-hour text is parsed into dates whose clock fields read 10:20 and 11:10.
			assertEquals("MWF 10:20-11:10", routine.getDays() + " " + time.format(routine.getStartDate()) + "-" + time.format(routine.getEndDate()));
			// TBA leaves the routine with no start date.
			assertNull(data.getRoutine(sections.get(502)).getStartDate());
			Exam[] exams = data.getExams(s501);
			assertEquals(1, exams.length);
			// The second row styled for 501 is read as an exam, and 07:00 pm on 2/15 becomes
			// 19:00.
			assertEquals("2/15 19:00", new SimpleDateFormat("M/d HH:mm").format(exams[0].getDate()));

			// the sections tie to their course and instructor; two instructors of one course make two offerings
			SemesterCourse smith = s501.getSemesterCourse();
			// Sections with the same course and instructor share one SemesterCourse object.
			assertSame(smith, sections.get(502).getSemesterCourse());
			assertEquals("John A. Smith", data.getProfessor(smith).getName());
			assertSame(acct209, smith.getCourse());
			assertEquals("Mary Jones", sections.get(504).getSemesterCourse().getProfessor().getName());
			// acct209 has two offerings, one per instructor (501 and 502, then 504), and acct229
			// has one, from section 200 with the code 229H.
			assertEquals(2, data.getSemesterCourses(acct209).length);
			assertEquals(1, data.getSemesterCourses(acct229).length);

			// rooms of the same number in two buildings stay two rooms, the largest capacity seen
			Classroom zach = data.getClassroom(s501), hecc = data.getClassroom(sections.get(200));
			// The same room number, 350, in two buildings gives two separate Classroom objects.
			assertNotSame(zach, hecc);
			assertEquals("ZACH", data.getBuilding(zach).getName());
			assertEquals("HECC", hecc.getBuilding().getName());
			assertEquals(60, zach.getCapacity());

			// a sign-in page of another shape gives no data rather than failing
			System.setProperty("signin.url", "http://localhost:" + server.getAddress().getPort() + "/home");
			// /home has no username or password input, so retrieve returns null instead of
			// throwing.
			assertNull(new SectionFinder(Set.of("acct")).retrieve());
		} finally {
			server.stop(0);
			System.clearProperty("signin.url");
			System.clearProperty("signin.username");
		}
	}

	/** Started by the Loader from the cached jar: leaves a mark in its working directory. */
	public static class CachedProgram {
		/**
		 * Runs in the process the Loader starts; the file it writes in that process's working
		 * directory shows that it ran.
		 */
		public static void main(String[] args) throws Exception {
			Files.writeString(Path.of("started"), "four.o");
		}
	}

	@Test
	void loaderStartsTheCachedJarWithNoUpdateServer(@TempDir Path home) throws Exception {
		// The jar is placed where the Loader is expected to find its cache: a 40andgo folder under
		// the home that is passed to the child JVM as user.home.
		Path cache = Files.createDirectories(home.resolve("40andgo"));
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, CachedProgram.class.getName());
		// The class file is copied from the test classpath into the jar under its package path, so
		// the jar's Main-Class can load it.
		String entry = CachedProgram.class.getName().replace('.', '/') + ".class";
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(cache.resolve("four.o-pos.jar").toFile()), manifest);
				InputStream in = ScraperTest.class.getClassLoader().getResourceAsStream(entry)) {
			jar.putNextEntry(new JarEntry(entry));
			in.transferTo(jar);
		}

		// The child JVM needs the JavaFX modules, which are found through the locations of these
		// three classes and joined with the platform's path separator.
		String modules = String.join(File.pathSeparator, location(Property.class), location(Application.class), location(Label.class));
		// The update URL on port 9 of localhost is expected to refuse the connection, so the
		// update fails and the cached jar is used; prism.order=sw selects software rendering.
		Process loader = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"--module-path", modules, "--add-modules", "javafx.controls",
				"-cp", location(Loader.class), "-Duser.home=" + home, "-Dupdate.url=http://localhost:9/files/pos.jar",
				"-Dprism.order=sw", Loader.class.getName())
				.directory(home.toFile()).redirectErrorStream(true).start();
		// All output is read before waitFor so the child cannot block on a full pipe; errors were
		// merged into this stream above.
		String output = new String(loader.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(loader.waitFor(60, TimeUnit.SECONDS));
		assertTrue(output.contains("java.net.ConnectException"), output);
		// The file may appear only after the Loader has returned, so this polls up to 100 times at
		// 100 ms, about ten seconds.
		for (int i = 0; i < 100 && !Files.exists(home.resolve("started")); i++)
			Thread.sleep(100);
		assertEquals("four.o", Files.readString(home.resolve("started")));
	}

	private static String location(Class<?> type) throws Exception {
		// Turns the code-source URL of the jar or folder that holds the class into a file path.
		return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
	}
}
