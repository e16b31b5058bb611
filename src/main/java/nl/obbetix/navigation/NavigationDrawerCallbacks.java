package nl.obbetix.navigation;

import android.os.Bundle;

/**
 * Implemented by whoever reacts to drawer selections.
 */
public interface NavigationDrawerCallbacks {
    /**
     * Called when an item in the navigation drawer is selected.
     */
    void onNavigationDrawerItemSelected(int position);

    /**
     * Same as above, with extra arguments for the unit being shown.
     */
    void onNavigationDrawerItemSelected(int position, Bundle bundle);
}
