package com.landarel.util.layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hierarchical generic navigation component that is thread safe and can be used as a simply labeled link tree
 */
public class Navigation
{
    /**
     * The active navigation listeners
     */
    private final List<NavigationListener> listeners;

    /**
     * The root of this navigation link
     */
    private NavLink root;

    /**
     * The currently selected link
     */
    private NavLink current;


    /**
     * Constructor
     */
    public Navigation()
    {
        this.listeners = new CopyOnWriteArrayList<>();
    }


    /**
     * Constructor
     *
     * @param root the initial root according to {@link #setRoot(NavLink)}
     */
    public Navigation(NavLink root)
    {
        this();
        this.setRoot(root);
    }


    /**
     * Determines if a link exists as a descendant of this root
     *
     * @param link the link to search for
     * @return true if the given link's furthest ancestor is this root, false otherwise
     */
    public boolean contains(NavLink link)
    {
        synchronized (this)
        {
            return link != null && this.getRoot() == link.getFurthestAncestor();
        }
    }


    /**
     * Index getter
     *
     * @param index the root child index to retrieve
     * @return retrieves the respective link in this root's children
     *  if present, otherwise a NULL child is returned, use getCurrent()
     *  to retrieve the actually selected link.
     */
    public NavLink getChild(int index)
    {
        NavLink root = this.getRoot();
        return root == null? null : root.getChild(index);
    }


    /**
     * Name getter
     *
     * @param name the root child name to search for
     * @return the first child from this root has a matching name. Note:
     * this will only search the root's direct children.
     */
    public NavLink getChild(String name)
    {
        NavLink root = this.getRoot();
        return root == null? null : root.getChild(name);
    }


    /**
     * Listener adder
     *
     * @param listener the navigation listener to add
     */
    public void addNavigationListener(NavigationListener listener)
    {
        this.listeners.add(listener);
    }


    /**
     * Listener remover
     *
     * @param listener the navigation listener to remove
     */
    public void removeNavigationListener(NavigationListener listener)
    {
        this.listeners.remove(listener);
    }


    /**
     * Root getter
     *
     * @return the current root link, updates to this object refer to this root
     */
    public NavLink getRoot()
    {
        return this.root;
    }


    /**
     * Root setter, sets the current link to the new root link
     *
     * @param root the new root
     */
    public void setRoot(NavLink root)
    {
        synchronized (this)
        {
            NavLink oldRoot = this.root;
            if (oldRoot != root && root != null && root.getParent() != null)
                throw new IllegalArgumentException
                    ("Detached navigation links cannot be designated as the current node of this system.");
            this.root = root;

            // Set the current link to the root if its a new root link
            if (oldRoot != root)
                this.setCurrent(this.root, NavEvent.Type.MOVE);
        }
    }


    /**
     * The currently selected navigation link getter
     *
     * @return the currently selected link, any updates to the given
     *  link automatically refer to this instance
     */
    public NavLink getCurrent()
    {
        synchronized (this)
        {
            return this.current;
        }
    }


    /**
     * Updates the current link and notifies all listeners with an event of the given type
     *
     * @param link the new link
     * @param eventType the relevant event type
     * @throws IllegalArgumentException if the link is not part of this navigation tree
     */
    public void setCurrent(NavLink link, NavEvent.Type eventType)
    {
        synchronized (this)
        {
            // Break away from the invalid link
            if (link != null && !this.contains(link))
                throw new IllegalArgumentException
                    ("Detached navigation links cannot be designated as the current node of this system.");

            // Save the current timestamp
            long timestamp = System.currentTimeMillis();

            // Save the old link and set the new link
            NavLink oldLink = this.current;
            this.current = link;

            // Stop if there is no listener array
            NavigationListener[] listeners = this.getNavigationListeners();
            if (listeners == null)
                return;

            // Create a new event and broadcast it
            NavEvent event = new NavEvent(eventType, timestamp, oldLink, link);
            for (NavigationListener listener : listeners)
                listener.onMove(event);
        }
    }


    /**
     * Returns the array of navigation listeners, guaranteed not to be NULL
     *
     * @return snapshot of the current listeners
     */
    public NavigationListener[] getNavigationListeners()
    {
        return this.listeners.toArray(new NavigationListener[this.listeners.size()]);
    }


    /**
     * Returns the linkage between the root and the selected link
     *
     * @return an array consisting of the links from the furthest ancestor down to the current link.
     *  Note, an array of size zero is returned when no current link is selected
     */
    public NavLink[] getLinkage()
    {
        synchronized (this)
        {
            // No trace present
            NavLink current = this.getCurrent();
            if (current == null)
                return new NavLink[0];

            // Generate a linkage list that will contain the
            // link linkage from this link up to the root
            List<NavLink> linkage = new ArrayList<>();
            linkage.add(current);

            // Add each parent until a NULL parent is found
            while ((current = current.getParent()) != null)
                linkage.add(current);

            // Reverse the linkage so it runs from the root to the current link
            Collections.reverse(linkage);

            // Return the new linkage
            return linkage.toArray(new NavLink[linkage.size()]);
        }
    }
}
