package com.landarel.net;

import static org.junit.jupiter.api.Assertions.*;

import com.landarel.Loader;
import com.landarel.db.edu.Course;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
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

/** The course scraper on catalog pages served here, and the Loader with no update server. */
class ScraperTest {

	private static final String INDEX = "<ul>\n"
			+ "<li><a href=\"/undergraduate/course-descriptions/acct/\">ACCT - Accounting</a></li>\n"
			+ "<li><a href=\"/undergraduate/course-descriptions/hist/\">HIST - History</a></li>\n"
			+ "</ul>\n";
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
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] page = (path.endsWith("/acct") ? ACCT : path.endsWith("/catalog/") ? INDEX : "").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(page.length == 0 ? 404 : 200, page.length == 0 ? -1 : page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		System.setProperty("catalog.url", "http://localhost:" + server.getAddress().getPort() + "/catalog/");
		try {
			CourseFinder finder = new CourseFinder("acct");
			CourseSection[] sections = finder.getSections();
			assertEquals(1, sections.length);
			assertEquals("ACCT", sections[0].getPrefix());
			assertEquals("Accounting", sections[0].getName());

			Map<CourseSection, Course[]> courses = finder.getCourses();
			Course[] acct = courses.get(sections[0]);
			assertEquals(2, acct.length);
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

	/** Started by the Loader from the cached jar: leaves a mark in its working directory. */
	public static class CachedProgram {
		public static void main(String[] args) throws Exception {
			Files.writeString(Path.of("started"), "four.o");
		}
	}

	@Test
	void loaderStartsTheCachedJarWithNoUpdateServer(@TempDir Path home) throws Exception {
		Path cache = Files.createDirectories(home.resolve("40andgo"));
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, CachedProgram.class.getName());
		String entry = CachedProgram.class.getName().replace('.', '/') + ".class";
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(cache.resolve("four.o-pos.jar").toFile()), manifest);
				InputStream in = ScraperTest.class.getClassLoader().getResourceAsStream(entry)) {
			jar.putNextEntry(new JarEntry(entry));
			in.transferTo(jar);
		}

		String modules = String.join(File.pathSeparator, location(Property.class), location(Application.class), location(Label.class));
		Process loader = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"--module-path", modules, "--add-modules", "javafx.controls",
				"-cp", location(Loader.class), "-Duser.home=" + home, "-Dupdate.url=http://localhost:9/files/pos.jar",
				"-Dprism.order=sw", Loader.class.getName())
				.directory(home.toFile()).redirectErrorStream(true).start();
		String output = new String(loader.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(loader.waitFor(60, TimeUnit.SECONDS));
		assertTrue(output.contains("java.net.ConnectException"), output);
		for (int i = 0; i < 100 && !Files.exists(home.resolve("started")); i++)
			Thread.sleep(100);
		assertEquals("four.o", Files.readString(home.resolve("started")));
	}

	private static String location(Class<?> type) throws Exception {
		return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
	}
}
