package com.landarel.net;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Addresses of the outside services, read from the resource hosts.properties; a system property of the same
 * name overrides each.
 */
public final class Hosts {

    private Hosts() {
    }

    public static String get(String name) {
        String value = System.getProperty(name);
        if (value != null) return value;

        Properties properties = new Properties();
        try (InputStream stream = Hosts.class.getResourceAsStream("/hosts.properties")) {
            if (stream != null) properties.load(stream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return properties.getProperty(name);
    }
}
