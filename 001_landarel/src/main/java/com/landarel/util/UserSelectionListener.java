/*
 * Callback that receives a UserEvent when a user is selected.
 */
package com.landarel.util;

public interface UserSelectionListener {

    public void onUserSelected(UserEvent userEvent);

}
