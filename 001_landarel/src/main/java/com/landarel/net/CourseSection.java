package com.landarel.net;

/**
 * One subject of the course catalog, as {@link CourseFinder} lists it: the
 * subject prefix (e.g. "MATH") and its title.
 */
public class CourseSection {

    private final String prefix;
    private final String name;

    public CourseSection(String prefix, String name) {
        this.prefix = prefix;
        this.name = name;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getName() {
        return name;
    }
}
