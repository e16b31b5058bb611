/*
 * Hosts the units under a toolbar and a navigation drawer, and passes to its Navigation the title
 * and menu bar calls, back-stack changes, back presses and resumes after a pause. A unit can take
 * over back presses through setOnBackPressedListener. Drawer selections are only logged here.
 */
package nl.obbetix.ShellA4;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;

import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UAModel;
import nl.obbetix.navigation.DrawerNavigation;
import nl.obbetix.navigation.Navigation;
import nl.obbetix.navigation.NavigationDrawerCallbacks;
import nl.obbetix.units.OnBackPressedListener;

/**
 * The main screen: toolbar, the unit container and the navigation drawer.
 */
public class Template extends ActionBarActivity implements NavigationDrawerCallbacks {

    private static final String TAG = Template.class.getName();

    private Navigation uaNavigation;
    /**
     * While non-null it receives every back press instead of the navigation. Only a new call to
     * setOnBackPressedListener, e.g. with null, hands them back.
     */
    private OnBackPressedListener onBackPressedListener;
    /**
     * Stays -1 until the first onPause, so the first onResume after onCreate reports no pause.
     */
    private long pauseTime = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflating the layout creates the drawer fragment, which shows its restored position, or 0,
        // after 100 ms.
        setContentView(R.layout.template);
        uaNavigation = new DrawerNavigation(this);

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Runs on each change of the fragment back stack and tells the navigation of it.
                uaNavigation.fragmentStateChanged();
            }
        });
    }

    public Navigation getUaNavigation() {
        return uaNavigation;
    }

    public void setUnitTitle(String title) {
        uaNavigation.setTitle(title);
    }

    public void hideMenuBar() {
        uaNavigation.hideMenuBar();
    }

    public void showMenuBar() {
        uaNavigation.showMenuBar();
    }

    public boolean isUpdateAvailable() {
        return UAModel.getInstance(this).isUpdateAvailable();
    }

    public void setOnBackPressedListener(OnBackPressedListener onBackPressedListener) {
        this.onBackPressedListener = onBackPressedListener;
    }

    @Override
    public void onBackPressed() {
        if (onBackPressedListener != null) {
            // Neither branch calls super.onBackPressed, so the activity closes only if the
            // listener or the navigation closes it.
            onBackPressedListener.doBack();
        } else {
            uaNavigation.fragmentBackPressed();
        }
    }

    /**
     * The drawer fragment shows the unit itself; the activity only notes the choice.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        UALogger.log(TAG, "drawer position " + position + " selected");
    }

    @Override
    public void onNavigationDrawerItemSelected(int position, Bundle bundle) {
        UALogger.log(TAG, "drawer position " + position + " selected with arguments");
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseTime = System.currentTimeMillis();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pauseTime != -1) {
            // The navigation gets the time the pause began and can compare it with now.
            uaNavigation.activityPausedResume(pauseTime);
        }
    }
}
