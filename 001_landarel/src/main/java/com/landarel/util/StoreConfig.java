package com.landarel.util;

/**
 * The store configurations that the app may run with. Each one names the
 * Hibernate configuration resource of its database and the nickname of
 * the store that the terminal works for.
 */
public enum StoreConfig {

    /** An in-memory database filled with training data. */
    TRAINING("/training.cfg.xml", "Example Avenue"),

    /** The live database, at the Texas Avenue store. */
    TEXAS_AVENUE("/northgate.cfg.xml", "Texas Avenue"),

    /** The live database, at the Northgate store. */
    NORTHGATE("/northgate.cfg.xml", "Northgate");

    /** Hibernate configuration resource */
    private final String configuration;

    /** Nickname of the store */
    private final String store;

    StoreConfig(final String configuration, final String store) {
        this.configuration = configuration;
        this.store = store;
    }

    /**
     * Returns the Hibernate configuration resource
     * of this store configuration.
     *
     * @return the name of the configuration resource
     */
    public String configuration() {
        return configuration;
    }

    /**
     * Returns the nickname of the store that
     * this configuration works for.
     *
     * @return the store nickname
     */
    public String store() {
        return store;
    }

}
