package com.landarel.util;

import com.landarel.db.account.User;

/**
 * The selection of a user, handed to each
 * {@link UserSelectionListener}.
 */
public class UserEvent {

    /** The selected user; null for a guest */
    private final User user;

    /** When the user was selected, in milliseconds */
    private final long time;

    /** How the user was selected */
    private final int type;

    /**
     * Creates a {@code UserEvent}.
     *
     * @param user the selected user, or null for a guest
     * @param time when the user was selected, in milliseconds
     * @param type how the user was selected
     */
    public UserEvent(final User user, final long time, final int type) {
        this.user = user;
        this.time = time;
        this.type = type;
    }

    /**
     * Returns the selected user.
     *
     * @return the user, or null for a guest
     */
    public User getUser() {
        return user;
    }

    /**
     * Returns when the user was selected.
     *
     * @return the time in milliseconds
     */
    public long getTime() {
        return time;
    }

    /**
     * Returns how the user was selected.
     *
     * @return the type of selection
     */
    public int getType() {
        return type;
    }

}
