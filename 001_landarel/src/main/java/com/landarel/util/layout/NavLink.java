package com.landarel.util.layout;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hierarchical link entity
 */
public class NavLink
{
    /**
     * Child link (sub) links
     */
    private final List<NavLink> links;

    /**
     * This link's name
     */
    private String name;

    /**
     * Link construction parent
     */
    private NavLink parent;


    /**
     * Constructor
     *
     * @param name the link's name
     */
    public NavLink(String name)
    {
        this.links = new CopyOnWriteArrayList<>();
        this.name = name;
    }


    /**
     * Name getter
     *
     * @return the link's name
     */
    public String getName()
    {
        return this.name;
    }


    /**
     * Name setter
     *
     * @param name a new name to assign to this link's body
     */
    public void setName(String name)
    {
        this.name = name;
    }


    /**
     * Parent link getter
     *
     * @return the link's parent, NULL if this link has no parents
     */
    public NavLink getParent()
    {
        return this.parent;
    }


    /**
     * Parent link setter, WARNING: THIS WILL NOT AUTOMATICALLY REGISTER THIS AS A CHILD OF THE PARENT
     *
     * @param parent the new parent for this link
     */
    public void setParent(NavLink parent)
    {
        this.parent = parent;
    }


    /**
     * The furthest ancestor of this link that contains no parents
     *
     * @return the furthest ancestor of this link, which contains no parents of its own
     */
    public NavLink getFurthestAncestor()
    {
        NavLink current = this, parent;
        while ((parent = current.getParent()) != null)
            current = parent;

        return current;
    }


    /**
     * Index getter
     *
     * @param index the child index to retrieve
     * @return retrieves the respective link in this link's children
     *  if present, otherwise a NULL child is returned
     */
    public NavLink getChild(int index)
    {
        // Do not return invalid index
        if (index < 0)
            return null;

        synchronized (this.links)
        {
            // Return NULL if the index is invalid
            int size = this.links.size();
            if (index >= size)
                return null;

            return this.links.get(index);
        }
    }


    /**
     * Name getter
     *
     * @param name the child link name to search for
     * @return the first child associated with the given name, NULL if a matching name was not found
     */
    public NavLink getChild(String name)
    {
        for (NavLink link : this.links)
            if (Objects.equals(name, link.getName()))
                return link;

        return null;
    }


    /**
     * Children links getter
     *
     * @return a snapshot of the children of this link, this array's size will indicate the quantity of the current
     *  children and the links will represent all child instances
     */
    public NavLink[] getChildren()
    {
        synchronized (this.links)
        {
            return this.links.toArray(new NavLink[this.links.size()]);
        }
    }


    /**
     * Adds the given link as a child of this link
     *
     * @param link the link to add as a child
     */
    public void addChild(NavLink link)
    {
        // Stop if a NULL link is sent
        if (link == null)
            return;

        // Detach the link from any other parent it currently belongs to
        NavLink oldParent = link.getParent();
        if (oldParent != null && oldParent != this)
            oldParent.removeChild(link);

        synchronized (this.links)
        {
            // Stop if the link could not be added
            if (!this.links.add(link))
                return;

            // Set this link as this link's child's parent
            link.setParent(this);
        }
    }


    /**
     * Removes the given link as a child from this link
     *
     * @param link the link to remove as a child
     */
    public void removeChild(NavLink link)
    {
        // Stop if a NULL link is sent
        if (link == null)
            return;

        synchronized (this.links)
        {
            // Stop if the link is not a child of this link
            if (!this.links.remove(link))
                return;

            // Unset the parent of the removed child
            link.setParent(null);
        }
    }


    /**
     * Removes the all children from this link
     */
    public void clear()
    {
        for (NavLink child : this.getChildren())
            this.removeChild(child);
    }
}
