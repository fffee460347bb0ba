/*
 * Callback that Navigation calls with a NavEvent each time its current link is set.
 */
package com.landarel.util;

/**
 * This listener is notified whenever any changes happen to
 * the Navigation objects, either through current change, or
 * root change.
 */
@SuppressWarnings("unused")
public interface NavigationListener {

    public void onMove(NavEvent event);
}
