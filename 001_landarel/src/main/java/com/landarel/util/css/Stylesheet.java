/*
 * Names the stylesheet CSS resources loaded through the system class loader.
 */
package com.landarel.util.css;

import java.io.InputStream;

public enum Stylesheet {

    LIGHT("style-light.css"),
    AVERAGE("style-average.css"),
    DARK("style-dark.css");

    private final String file;

    private Stylesheet(final String file) {
        this.file = file;
    }

    /**
     * Gives the resource URL as a string, the form that stylesheet lists take.
     */
    public String external() {
        return ClassLoader.getSystemResource(file).toExternalForm();
    }

    public InputStream stream() {
        return ClassLoader.getSystemResourceAsStream(file);
    }

}
