/*
 * Scrapes a course catalog web site. getSections reads the catalog index and keeps the subject
 * sections whose prefix is among the configured categories, and getCourses fetches each section's
 * page and turns its course blocks into Course objects. The multi-section getCourses runs one
 * worker thread per section, starts them a second apart and collects the results in a map ordered
 * by prefix. Network failures are printed and turned into null results.
 */
package com.landarel.net;

import com.landarel.db.edu.Course;
import com.landarel.util.Strings;
import com.landarel.util.Time;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CourseFinder {

    /**
     * Base URL of the catalog index; section pages are reached by appending a lowercase prefix to
     * it.
     */
    private static final String CATALOG_LINK = Hosts.get("catalog.url");

    private static final Pattern LIST_ITEM_PATTERN = Pattern.compile("<li><a href=\"/undergraduate/course-descriptions/(.+)/\">(.+)</a></li>");
    private static final Pattern COURSE_ITEM_PATTERN = Pattern.compile("<p class=\"courseblocktitle noindent\"><strong>(.+)</strong></p>");
    private static final Pattern DESC_ITEM_PATTERN = Pattern.compile("<p class=\"courseblockdesc\">(.+)</p>", Pattern.DOTALL);
    private static final Pattern ANCHOR_STRIP_PATTERN = Pattern.compile("<a.*>(.*)</a>");

    /**
     * The lowercased section prefix is looked up in this set, so a category only matches when it
     * is given in lowercase.
     */
    private final Set<String> categories = new HashSet<>();

    public CourseFinder(String... categories) {
        Collections.addAll(this.categories, categories);
    }

    public Set<String> getCategories() {
        // Returns a copy, so callers cannot change which sections are scraped.
        return new HashSet<>(categories);
    }

    public Map<CourseSection, Course[]> getCourses() {
        // Returns null when the index page cannot be read, because getSections then returns null.
        return getCourses(getSections());
    }

    public Map<CourseSection, Course[]> getCourses(CourseSection... sections) {
        if(sections == null) return null;

        // Sections are keyed by prefix alone, so two sections with the same prefix keep only one
        // entry; the map is synchronized because the worker threads write to it concurrently.
        final Map<CourseSection, Course[]> courses = Collections.synchronizedMap(new TreeMap<>((o1, o2) -> o1.getPrefix().compareTo(o2.getPrefix())));
        // One thread per section lets all requests run at once; the max keeps the pool size at
        // least one when the array is empty, and in that case an empty map is returned.
        final ExecutorService service = Executors.newFixedThreadPool(Math.max(1, sections.length));
        final Queue<Future<?>> queue = new ArrayDeque<>(sections.length);

        // Start one request per second, then wait until every request has finished.
        for (final CourseSection section : sections) {
            queue.add(service.submit(() -> {
                System.out.println("Grabbing courses for: " + section.getName());
                final Course[] sectionCourses = getCourses(section);
                // A section whose fetch failed is left out of the map entirely.
                if (sectionCourses == null) return;
                courses.put(section, sectionCourses);
            }));

            Time.sleep(1000);
        }

        // Futures leave the queue only from the head and only once done, so the loop ends after
        // every task has finished; a task that threw also counts as done and simply leaves its
        // section missing.
        while (queue.size() > 0) {
            final Future<?> future = queue.peek();
            if (future.isDone()) {
                queue.remove();
            }

            Time.sleep(50, 100);
        }

        service.shutdown();
        return courses;
    }

    private Course[] getCourses(CourseSection section) {
        if(section == null) return null;

        try {
            // For example, a section with prefix MATH is fetched from the catalog link followed by
            // "math".
            final URL url = new URL(CATALOG_LINK + section.getPrefix().toLowerCase());

            System.out.println("Contacting: " + url);

            final URLConnection connection = url.openConnection();
            try (final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {

            String line;
            final StringBuilder builder = new StringBuilder();
            final Map<String, Course> courses = new TreeMap<>();
            Course lastCourse = null;

            while ((line = reader.readLine()) != null) {
                Matcher matcher = COURSE_ITEM_PATTERN.matcher(line);

                // A title line starts a new Course named by the first space-separated word of the
                // title, after "/..." tokens are removed and the text is camel-cased; keying the
                // TreeMap by that name drops duplicates and sorts the result.
                if (matcher.find() && matcher.groupCount() > 0) {
                    String fullName = matcher.group(1).replaceAll("/[^ ]+", "");
                    fullName = Strings.toCamelCase(fullName);

                    String[] split = fullName.split(" ");
                    final Course course = new Course(split[0], null, 7, 200f, false);
                    courses.put(course.getName(), course);
                    lastCourse = course;
                }

                // The buffer is tested before the current line is appended, so a description
                // paragraph is recognised on the line after its closing tag; DOTALL lets the
                // pattern span the joined lines.
                if (lastCourse != null) {
                    final Matcher desc = DESC_ITEM_PATTERN.matcher(builder.toString());

                    if (desc.find()) {
                        String description = desc.group(1).replaceAll("<br/>", "");
                        // Everything from the first <strong> onward is cut, and only the first
                        // anchor tag is replaced by its inner text.
                        description = description.replaceAll("<strong>.*", "").trim();

                        Matcher anchor = ANCHOR_STRIP_PATTERN.matcher(description);
                        if(anchor.find()) {
                            description = description.replace(anchor.group(), anchor.group(1));
                        }

                        lastCourse.setDescription(description);
                        // Clearing the buffer lets the next description start fresh.
                        builder.setLength(0);
                    } else {
                        builder.append(line);
                    }
                }
            }

            return courses.values().toArray(new Course[courses.size()]);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public CourseSection[] getSections() {
        try {
            URL url = new URL(CATALOG_LINK);
            URLConnection connection = url.openConnection();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {

            String line;
            final Map<String, CourseSection> sections = new TreeMap<>();

            while ((line = reader.readLine()) != null) {
                final Matcher matcher = LIST_ITEM_PATTERN.matcher(line);

                if (matcher.find() && matcher.groupCount() >= 2) {
                    final String prefix = matcher.group(1).toUpperCase();

                    if (!categories.contains(prefix.toLowerCase())) {
                        continue;
                    }

                    // Turns the link text into a title, with the prefix used as a regex: "ACCT -
                    // Accounting" loses "ACCT", then the hyphen, and trims to "Accounting".
                    // "&amp;" becomes "&", and a space is added after an ampersand that is
                    // directly followed by a letter.
                    final String title = matcher.group(2).replaceAll(prefix.toUpperCase(), "").replaceAll("&amp;", "&").replaceAll("-", "").replaceAll("&#8203;", "").replaceAll("[&](?=[A-z])", "& ").trim();

                    sections.put(prefix, new CourseSection(prefix, title));
                }
            }

            return sections.values().toArray(new CourseSection[sections.size()]);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
