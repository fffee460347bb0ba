/*
 * Tracks one root NavLink and a current link inside that root's tree, notifying registered
 * listeners with a NavEvent whenever the current link is set. Membership is decided by identity: a
 * link belongs when its furthest ancestor is the root. setRoot moves current to a new root, and
 * setCurrent rejects links outside the tree. Changes and reads of root, current and linkage
 * synchronise on this object, and listeners are called while that lock is held.
 */
package com.landarel.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class is the base container for
 * a set of linked NavLink objects. This class
 * can be searched, and can be provided as the intermediate
 * for logical application movement.
 * This class does not provide any means of
 * perceivable representation, which is why
 * extra levels of implementation and instantiation need
 * to be applied to this object in order to provide 
 * a visual method of interaction.
 */
@SuppressWarnings("unused")
public class Navigation {

    /**
     * Copy-on-write so listeners can be added or removed while an event is being delivered.
     */
    private final List<NavigationListener> listeners = new CopyOnWriteArrayList<>();
    private NavLink root, current;
    
    public Navigation() {}
    
    public Navigation(NavLink root) {
        setRoot(root);
    }
    
    /**
     * Returns whether or not the given link
     * is present within the root node.
     */
    public boolean contains(NavLink link) {
        synchronized(this) {
            // Compared by identity, so the root itself qualifies only when it has no parent, and a
            // link under a parent of the root does not.
            return link != null
                    && getRoot() == link.getFurthestAncestor();
        }
    }
    
    /**
     * This method allows for the direct access to the
     * child nodes of this Navigation's root, without having to manually
     * fetch the root. This method is simply an alias for <code>getRoot().getChild(int)</code>.
     * @param index
     *        The index of the child to access
     * @return 
     *          The child if it exists, or null if the root does
     *          not exist, or the index is not within the bounds.
     */
    public NavLink getChild(int index) {
        NavLink root = getRoot();
        return root == null ? null : root.getChild(index);
    }
    
    /**
     * This method allows for direct access of
     * this Navigation's root children, without having
     * to manually pull the root. This is simply an alias
     * for <code>getRoot().getChild(String)</code>.
     */
    public NavLink getChild(String name) {
        NavLink root = getRoot();
        return root == null ? null : root.getChild(name);
    }

    /**
     * Add a listener to the navigation so that
     * changes can be acknowledged.
     */
    public void addNavigationListener(NavigationListener listener) {
        listeners.add(listener);
    }

    /**
     * Remove the given listener
     * from this navigation set.
     */
    public void removeNavigationListener(NavigationListener listener) {
        listeners.remove(listener);
    }

    /**
     * The root of any given navigtation is
     * the most basic form of link, or the "file/program."
     * In most cases, this NavLink will automatically start
     * with a valid reference to another node that acts as the
     * actual root of this navigation.
     */
    public NavLink getRoot() {
        return root;
    }
    /**
     * Set the root of this navigation object.
     * The root is the base of the navigation tree,
     * and the primary source from which every operation goes outwards.
     * If this method sets a different root, it will automatically
     * fire a MOVE event.</br>
     * </br>
     * This method also does not allow for the updating of the current
     * element to the root for completely idempotent changes.
     * If the user's intent is to roll this navigation back to the root,
     * invocation of {@link #setCurrent(NavLink, NavEvent.Type)} should
     * be the first choice.
     */
    public void setRoot(NavLink root) {
        synchronized(this) {
            NavLink old = this.root;
            // A new root with a parent would fail the membership check, so it is rejected
            // before the root field is assigned.
            if(old != root && root != null && root.getParent() != null)
                throw new IllegalArgumentException("Detached navigation links cannot be designated as the current node of this system.");
            this.root = root;
            // Only a different object fires; setting the same root again leaves current unchanged.
            if(old != root)
                setCurrent(this.root, NavEvent.Type.MOVE);
        }
    }

    /**
     * The current object held is
     * only one specific node on the navigation
     * tree. This method may or may not be valid, and
     * it will be up to the user of the object to verify whether
     * or not it is a valid object.
     */
    public NavLink getCurrent() {
        return current;
    }

    /**
     * Set the current file for the navigation
     * system. The link must be attached to the root of this
     * navigation, or be null. Every registered listener
     * is notified of the change.
     */
    public void setCurrent(NavLink link, NavEvent.Type type) {
        synchronized(this) {
            // Null is allowed and clears current; any other link must pass contains.
            if(link != null && !contains(link))
                throw new IllegalArgumentException("Detached navigation links cannot be designated as the current node of this system.");
            // The time is taken before the change, and one event carries it to every listener.
            long time = System.currentTimeMillis();
            NavLink old = this.current;
            this.current = link;
            //Notify all of the listeners
            //of this change within
            //the linkage.
            NavigationListener[] listeners = getNavigationListeners();
            if(listeners == null)
                return;
            NavEvent event = new NavEvent(type, time, old, link);
            // Listeners run on the calling thread while this object is locked, so they can call
            // back into this Navigation but other threads wait.
            for(NavigationListener listener : listeners)
                listener.onMove(event);
        }
    }

    /**
     * Returns a representative array of
     * all of the current NavigationListeners
     * that exist upon the system. It noteworthy
     * That this array is not necessarily up to date,
     * and will not be updated either.
     *
     * @return
     *          An array representative of the current contained
     *          NavigationListeners. Thread-safe.
     */
    public NavigationListener[] getNavigationListeners() {
        // A snapshot array; listeners added later are not in it.
        return listeners.toArray(new NavigationListener[listeners.size()]);
    }
    
    /**
     * Returns the linkage from the furthest ancestor of the
     * current link down to the current link itself, or an
     * empty array if there is no current link.
     */
    public NavLink[] getLinkage() {
        synchronized(this) {
            NavLink current = getCurrent();
            if(current == null)
                return new NavLink[0];
            List<NavLink> linkage = new ArrayList<>();
            linkage.add(current);
            // Follows parents to the top, then reverses: for root, A, B with B current, the result
            // is [root, A, B].
            while((current = current.getParent()) != null)
                linkage.add(current);
            Collections.reverse(linkage);
            return linkage.toArray(new NavLink[linkage.size()]);
        }
    }
}
