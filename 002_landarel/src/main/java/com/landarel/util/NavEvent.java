/*
 * Immutable record handed to NavigationListener.onMove, holding the event type, the time, and the
 * links before and after a change; Navigation.setCurrent builds one per change and passes the same
 * instance to every listener.
 */
package com.landarel.util;

/**
 * A NavEvent is a simple class that fulfills
 * the role of helping with Navigation event
 * callbacks.
 */
@SuppressWarnings("unused")
public class NavEvent {

    /**
     * Navigation passes the type it is given, except setRoot, which always uses MOVE.
     */
    public static enum Type {
        MOVE, REFRESH
    }
    
    private final Type type;
    private final long time;
    /**
     * Either link may be null, for example previous on the first change or current when the root
     * is cleared.
     */
    private final NavLink previous, current;
    
    /**
     * Stores the values as given; nothing is checked.
     */
    public NavEvent(Type type, long time, NavLink previous, NavLink current) {
        this.type = type;
        this.time = time;
        this.previous = previous;
        this.current = current;
    }

    /**
     * An event's type is not necessarily the reason for
     * the event, the type is simply a piece of metadata
     * that is attached to it in order to differentiate the
     * current link from the previous one.</br>
     * </br>
     * <code>MOVE</code>s will designate the current link as
     * a new link, while <code>REFRESH</code>es will point to a previous
     * child of the parent node as the current link.
     */
    public Type getType() {
        return type;
    }
    
    /**
     * Invoking this method will fetch the
     * navigation link that fired this event.
     */
    public NavLink getCurrent() {
        return current;
    }
    
    /**
     * This method returns the previous link.
     * This method will automatically return null if
     * this is the first event that has ever the navigation object.
     */
    public NavLink getPrevious() {
        return previous;
    }
    
    /**
     * This method returns the time that this NavEvent occurred,
     * based off of System.currentTimeMillis().
     */
    public long getTime() {
        return time;
    }
}
