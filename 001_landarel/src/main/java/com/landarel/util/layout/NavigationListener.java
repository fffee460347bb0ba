package com.landarel.util.layout;

/**
 * Event listener interface that listens for navigation events
 */
public interface NavigationListener
{
    /**
     * Event monitor, generated upon any update from the navigation component
     *
     * @param event the generated event
     */
    void onMove(NavEvent event);
}
