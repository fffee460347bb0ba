package com.landarel.util.layout;

/**
 * Entity defining a navigation event
 */
public class NavEvent
{
    /**
     * This event's type
     */
    private final Type type;

    /**
     * The time this event was generated
     */
    private final long time;

    /**
     * The previous respective navigation link
     */
    private final NavLink previous;

    /**
     * The current navigation link
     */
    private final NavLink current;


    /**
     * Constructor
     *
     * @param type the event type
     * @param time the timestamp this was created
     * @param previous the previous respective navigation link
     * @param current the current navigation link
     */
    public NavEvent(Type type, long time, NavLink previous, NavLink current)
    {
        this.type = type;
        this.time = time;
        this.previous = previous;
        this.current = current;
    }


    /**
     * Type Getter
     *
     * @return the event type
     */
    public Type getType()
    {
        return this.type;
    }


    /**
     * Link Getter
     *
     * @return the newly updated link
     */
    public NavLink getCurrent()
    {
        return this.current;
    }


    /**
     * Previous Link Getter
     *
     * @return the previous navigation link
     */
    public NavLink getPrevious()
    {
        return this.previous;
    }


    /**
     * Timestamp Getter
     *
     * @return the timestamp this event was created
     */
    public long getTime()
    {
        return this.time;
    }


    /**
     * Event types
     */
    public enum Type
    {
        /**
         * Movement from one link to another event
         */
        MOVE,

        /**
         * Navigation refresh event, an update was applied to the current selected link
         */
        REFRESH
    }
}
