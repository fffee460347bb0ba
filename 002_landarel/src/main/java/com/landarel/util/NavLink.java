/*
 * A node in a tree of named links: each node keeps an ordered list of children and a parent
 * pointer, and adding or removing a child updates both sides. Navigation builds on these nodes,
 * using getFurthestAncestor to test membership under its root and the parent chain to list a path.
 * Child list changes and index reads synchronise on the list, while name lookup reads the
 * copy-on-write list directly.
 */
package com.landarel.util;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class holds a specific String
 * value that is meant to be accessible
 * by the outer navigation controller. In conjunction
 * with a Navigation object, the user is able to derive
 * any number of links within any instance of a program.
 * These links are like a set of linked files, and can be cycled
 * through using said Navigation object or a listening program.
 */
@SuppressWarnings("unused")
public class NavLink {

    /**
     * Copy-on-write lets name lookup and iteration run while other threads add or remove children.
     */
    private final List<NavLink> links = new CopyOnWriteArrayList<>();
    private String name;
    /**
     * Set by addChild and removeChild of the parent; setParent changes it without touching any
     * child list.
     */
    private NavLink parent;
    
    public NavLink(String name) {
        this.name = name;
    }
    
    /**
     * The name of any given link is used
     * to identify and reference a certain 
     * member of a Navigation set. These, however,
     * only need to be unique if the user wishes to
     * have them matched.
     */
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }

    /**
     * The parent node is the one that
     * points to this node. It is possible
     * that a NavLink does not have a parent,
     * as it could be the first link. Because
     * of this possibility, most Nodes should
     * have an "Files" or "Programs" member that
     * acts as a sort of root that clients can access.
     */
    public NavLink getParent() {
        return parent;
    }

    /**
     * Sets the parent for this node.
     */
    public void setParent(NavLink link) {
        this.parent = link;
    }
    
    /**
     * Returns the most far ancestor of this link
     * through repeatedly invoking {@link #getParent()}.
     */
    public NavLink getFurthestAncestor() {
        // Walks parent pointers until one is null; a link with no parent returns itself.
        NavLink current = this, parent;
        while((parent = current.getParent()) != null)
            current = parent;
        return current;
    }

    /**
     * Returns the child at the specified index.
     */
    public NavLink getChild(int index) {
        if(index < 0)
            return null;
        // Locking the list makes the size check and get agree with adds and removes, which lock
        // the same list.
        synchronized(links) {
            int size = links.size();
            if(index >= size)
                return null;
            return links.get(index);
        }
    }
    
    /**
     * Returns the connected NavLink that matches
     * the given title.
     */
    public NavLink getChild(String name) {
        // Returns the first child whose name equals the given one; a null name matches a child
        // with a null name.
        for(NavLink link : links)
            if(Objects.equals(name, link.getName()))
                return link;
        return null;
    }
    
    /**
     * If this meta link has more child nodes, they are to
     * be returned in this method. The result of this method is
     * also thread safe and synchronized, as it utilizes a CopyOnWriteArrayList.
     */
    public NavLink[] getChildren() {
        synchronized(links) {
            return links.toArray(new NavLink[links.size()]);
        }
    }

    /**
     * Adds a child to this program. This 
     * child will be accessible through {@link #getChildren()},
     * and can be accessed sequentially through the parent.
     * However, because of the ability of NavLinks to leave 
     * their links, the child's parent will be updated to
     * point to this NavLink.
     */
    public void addChild(NavLink link) {
        if(link == null)
            return;
        NavLink old = link.getParent();
        if(old != null && old != this)
            old.removeChild(link);
        synchronized(links) {
            // add on a list always returns true, so the same link can be added twice; a link moved
            // here has been removed from its previous parent's list above.
            if(links.add(link))
                link.setParent(this);
        }
    }

    /**
     * Remove the specified link from the meta file.
     */
    public void removeChild(NavLink link) {
        if(link == null)
            return;
        synchronized(links) {
            // Removes only the first occurrence, and the parent is cleared only when something was
            // removed.
            if(links.remove(link))
                link.setParent(null);
        }
    }
    
    /**
     * This method clears all of the child nodes.
     * {@link #removeChild(NavLink)} is guaranteed to be called
     * for every single element in this link's array.
     */
    public void clear() {
        // Iterates a snapshot array, so removing children during the loop does not disturb it.
        for(NavLink child : getChildren())
            removeChild(child);
    }
}
