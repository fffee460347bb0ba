/*
 * Lists the states of the United States and the District of Columbia, each keeping its two-letter
 * postal abbreviation, read through getPrefix.
 */
package com.landarel.util;

/** The states of the United States, with their postal abbreviations. */
public enum State {

    /**
     * Constants run in alphabetical order of name, so ordinals and values() order follow it, and
     * inserting a constant shifts the ordinals of all that come after it.
     */
    ALABAMA("AL"),
    ALASKA("AK"),
    ARIZONA("AZ"),
    ARKANSAS("AR"),
    CALIFORNIA("CA"),
    COLORADO("CO"),
    CONNECTICUT("CT"),
    DELAWARE("DE"),
    /**
     * DISTRICT_OF_COLUMBIA is listed though it is not a state, so code that loops over values()
     * sees it too.
     */
    DISTRICT_OF_COLUMBIA("DC"),
    FLORIDA("FL"),
    GEORGIA("GA"),
    HAWAII("HI"),
    IDAHO("ID"),
    ILLINOIS("IL"),
    INDIANA("IN"),
    IOWA("IA"),
    KANSAS("KS"),
    KENTUCKY("KY"),
    LOUISIANA("LA"),
    MAINE("ME"),
    MARYLAND("MD"),
    MASSACHUSETTS("MA"),
    MICHIGAN("MI"),
    MINNESOTA("MN"),
    MISSISSIPPI("MS"),
    MISSOURI("MO"),
    MONTANA("MT"),
    NEBRASKA("NE"),
    NEVADA("NV"),
    NEW_HAMPSHIRE("NH"),
    NEW_JERSEY("NJ"),
    NEW_MEXICO("NM"),
    NEW_YORK("NY"),
    NORTH_CAROLINA("NC"),
    NORTH_DAKOTA("ND"),
    OHIO("OH"),
    OKLAHOMA("OK"),
    OREGON("OR"),
    PENNSYLVANIA("PA"),
    RHODE_ISLAND("RI"),
    SOUTH_CAROLINA("SC"),
    SOUTH_DAKOTA("SD"),
    TENNESSEE("TN"),
    TEXAS("TX"),
    UTAH("UT"),
    VERMONT("VT"),
    VIRGINIA("VA"),
    WASHINGTON("WA"),
    WEST_VIRGINIA("WV"),
    WISCONSIN("WI"),
    WYOMING("WY");

    /** Postal abbreviation */
    private final String prefix;

    State(final String prefix) {
        this.prefix = prefix;
    }

    /**
     * Returns the two-letter postal
     * abbreviation of this state.
     *
     * @return the abbreviation, such as TX
     */
    public String getPrefix() {
        return prefix;
    }

}
