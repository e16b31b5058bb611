package nl.obbetix.navigation;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import nl.obbetix.MaterialMenu.MaterialMenuDrawable;
import nl.obbetix.MaterialMenu.MaterialMenuView;
import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.SplashScreen;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.ShellA4.ObbeTix;
import nl.obbetix.animations.recyclerview.FadeInUpAnimator;
import nl.obbetix.custom.Fontastic;
import nl.obbetix.custom.HackyDrawerLayout;
import nl.obbetix.custom.UATextView;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.AppInstanceHelper;
import nl.obbetix.model.ColorSchemeModel;
import nl.obbetix.model.ResourcesModel;
import nl.obbetix.model.SettingsModel;
import nl.obbetix.model.UALanguage;
import nl.obbetix.model.UAModel;
import nl.obbetix.model.UnitItem;
import nl.obbetix.model.UnitModelManager;
import nl.obbetix.units.demo.UAFragDemoShareSave;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment implements NavigationDrawerCallbacks {

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Shared preference tracking whether the user has learned about the drawer.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    //SharedPreferences
    private static final String PREFERENCES_FILE = "my_app_settings";

    // Size in pixels for the menu-logo
    private static final int LOGO_IMG_WIDTH = 500;
    private static final int LOGO_IMG_HEIGHT = 500;

    private static final String TAG = NavigationDrawerFragment.class.getName();

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks mCallbacks;

    private HackyDrawerLayout mDrawerLayout;
    private RecyclerView mDrawerList;
    private View mFragmentContainerView;

    /**
     * Stays -1 only until onCreate runs; it then holds the restored position or 0.
     */
    private int mCurrentSelectedPosition = -1;
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;

    private View rootLayout;

    /**
     * Static, so every instance shares one list. It may be the same list object as
     * SplashScreen.unitItems, so adding to it changes both.
     */
    public static ArrayList<UnitItem> unitItems;
    private UALanguage language;
    private ColorSchemeModel csModel;
    private UAModel uaModel;
    private MaterialMenuView materialMenu;

    public NavigationDrawerFragment() {
    }

    /**
     * Runs after onCreate, which sets uaModel, csModel and unitItems; setDrawerLogo, the adapter
     * and the bottom buttons all read them.
     */
    @Nullable @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootLayout = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        rootLayout.setBackgroundColor(Color.TRANSPARENT);

        mDrawerList = (RecyclerView) rootLayout.findViewById(R.id.drawerList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mDrawerList.setLayoutManager(layoutManager);
        mDrawerList.setBackgroundColor(Color.TRANSPARENT);
        // The list's own size does not depend on how many items the adapter holds.
        mDrawerList.setHasFixedSize(true);
        mDrawerList.addItemDecoration(new DividerDecoration(getActivity()));
        mDrawerList.setItemAnimator(new FadeInUpAnimator());

        setDrawerLogo();

        // The adapter reports clicks to this fragment, not to the activity, so item taps go
        // through onNavigationDrawerItemSelected here.
        NavigationDrawerAdapter adapter = new NavigationDrawerAdapter(getMenu(), uaModel);
        adapter.setNavigationDrawerCallbacks(this);
        mDrawerList.setAdapter(adapter);

        setDemoMenuButton();
        setUpdateMenuButton();

        // set the background-color
        rootLayout.setBackgroundColor(csModel.getNavBGColour());

        return rootLayout;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer. See PREF_USER_LEARNED_DRAWER for details.
        mUserLearnedDrawer = Boolean.valueOf(readSharedSetting(getActivity(), PREF_USER_LEARNED_DRAWER, "false"));

        uaModel = UAModel.getInstance(getActivity());
        csModel = UAModel.getInstance(getActivity()).getColorSchemeModel();
        language = uaModel.getLanguage();

        // Restores the position written in onSaveInstanceState; a fresh start selects position 0.
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        } else {
            mCurrentSelectedPosition = 0;
        }

        // init unit-items
        if (SplashScreen.unitItems == null) {
            // Map unit-model to unit-items
            initUnitItems();
        } else {
            unitItems = SplashScreen.unitItems;
        }

        // Load the default content
        Handler h = new Handler();
        // Shows the restored position, or 0, after 100 ms, unless the fragment has left its
        // activity by then. The activity must be a Template or the cast fails.
        h.postDelayed(new Runnable() {
            @Override public void run() {
                if (getActivity() != null) {
                    ((Template) NavigationDrawerFragment.this.getActivity()).getUaNavigation().setSelected(mCurrentSelectedPosition);
                }
            }
        }, 100);
    }

    /**
     * Logo sources in order: the splash-screen logo drawable, then SplashScreen.logo, then the
     * remote logo URL. The bundled R.drawable.logo is used only when there is no resources model.
     */
    private void setDrawerLogo() {
        // Change the colour of the logo-wrapper
        LinearLayout logoWrapper = (LinearLayout) rootLayout.findViewById(R.id.menu_logo_wrapper);
        logoWrapper.setBackgroundColor(uaModel.getColorSchemeModel().getLogoBGColour());

        // Set the logo
        ImageView logo = (ImageView) rootLayout.findViewById(R.id.menuLogo);

        // Long press gives a 20 ms vibration and shows the app version.
        logo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                Vibrator vibe = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                vibe.vibrate(20);

                // show app-version in a snackbar
                SnackbarManager.show(
                        Snackbar.with(getActivity())
                                .text("v" + ((ObbeTix) getActivity().getApplicationContext()).getApplicationVersion())
                                .textColor(csModel.getHeaderFGColour())
                                .color(csModel.getHeaderBGColour())
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .actionLabel(language.getString(UALanguage.UALang.general_alert_noconnection_button_ok))
                                .actionColor(csModel.getHeaderFGColour())
                                .actionListener(new ActionClickListener() {
                                    // The snackbar is LENGTH_INDEFINITE, so this action is the
                                    // only thing here that dismisses it.
                                    @Override public void onActionClicked(Snackbar snackbar) {
                                        snackbar.dismiss();
                                    }
                                }),
                        getActivity());

                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        // Get the logo-resource if defined.
        ResourcesModel resources = UAModel.getInstance(getActivity()).getResourcesModel();
        if (resources != null) {
            // Check for splash-screen's logo
            if (SplashScreen.splashLogo != null && SplashScreen.splashLogo.getDrawable() != null) {
                logo.setImageDrawable(SplashScreen.splashLogo.getDrawable());
            } else if (SplashScreen.logo != null && SplashScreen.logo.getDrawable() != null) {
                logo.setImageDrawable(SplashScreen.logo.getDrawable());
            } else {
                Picasso.with(getActivity()).load(resources.getLogoUrl()).into(logo);
            }
        } else {
            Picasso.with(getActivity()).load(R.drawable.logo).into(logo);
        }

    }

    /**
     * Take the UnitModels and turn them into UnitItems
     */
    private void initUnitItems() {
        // The settings entry is appended to a copy of the list returned by getOrderedUnitsArray, as
        // the last item. It is added only when more than one app is stored.
        UAModel uaModel = UAModel.getInstance(getActivity());
        UnitModelManager umManager = uaModel.getUnitModelManager();

        // extract the unit-models for the menu
        if (uaModel != null) {
            // get the ordered unit-models list
            unitItems = new ArrayList<>(umManager.getOrderedUnitsArray());
        }

        // Check for the amount of apps
        // If more than 1, add on-the-fly the settings menu to the unitItems-menu
        if (AppInstanceHelper.getAppsFromPreferences(this.getActivity()).size() > 1) {
            SettingsModel settingsModel = uaModel.getSettingsModel();
            // add settings button to the menu
            unitItems.add(new UnitItem(this.getActivity(), settingsModel.getIcon(), settingsModel.getMenuName()));
        }
    }

    /**
     * mCallbacks is the activity itself. Attaching to an activity that lacks
     * NavigationDrawerCallbacks fails here with a clearer message.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    @SuppressWarnings("deprecation") public void setup(int fragmentId, HackyDrawerLayout drawerLayout, Toolbar toolbar) {

        // Must be called after onCreate, because csModel is read here.
        toolbar.setBackgroundColor(csModel.getHeaderBGColour());
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawerLayout.setStatusBarBackgroundColor(csModel.getHeaderBGColour());

        // disable the drawer at start
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mDrawerLayout.setBackgroundColor(Color.TRANSPARENT);
        // set a custom shadow
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // set up the drawer's click-listener
        materialMenu = (MaterialMenuView)getActivity().findViewById(R.id.toolbar_actionbar).findViewById(R.id.menu_icon);
        mDrawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Maps the slide onto the burger/arrow animation. While opening from closed,
                // offsets 0 to 1 are passed through unchanged. Once the drawer counts as open, 2 -
                // slideOffset is used, so closing from 1 to 0 gives 1 to 2; for example, 0.25
                // gives 1.75.
                materialMenu.setTransformationOffset(
                        MaterialMenuDrawable.AnimationState.BURGER_ARROW,
                        isDrawerOpen() ? 2 - slideOffset : slideOffset
                );
            }

            // The drawer stays locked closed except while it is open, so a swipe cannot open it
            // and only openDrawer() does.
            public void onDrawerClosed(View drawerView) {
                // lock the drawer if closed
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }

            public void onDrawerOpened(View drawerView) {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }

            public void onDrawerStateChanged(int newState) {
            }
        });
    }

    /**
     * Set-up the bottom demo-menu button
     */
    private void setDemoMenuButton() {
        // Shown only in demo builds, meaning app_uid is empty.
        if (this.isDemo()) {
            ColorSchemeModel csModel = uaModel.getColorSchemeModel();

            // Dress it up
            RelativeLayout demo_menu_button_wrapper = (RelativeLayout) rootLayout.findViewById(R.id.demo_menu_button_wrapper);
            demo_menu_button_wrapper.setBackgroundColor(csModel.getNavInacBGColour());

            demo_menu_button_wrapper.setVisibility(View.VISIBLE);

            // setup the button itself
            Button demo_menu_button = (Button) rootLayout.findViewById(R.id.demo_menu_button);
            demo_menu_button.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Close the drawer
                    closeDrawer();

                    // Show the demo-share fragment
                    android.support.v4.app.Fragment fragment = new UAFragDemoShareSave();
                    // The activity must be an ActionBarActivity. The demo fragment goes through
                    // the support fragment manager into R.id.container.
                    FragmentTransaction ft = ((ActionBarActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.container, fragment);
                    ft.commit();
                }
            });
            Fontastic demo_menu_button_icon = (Fontastic) rootLayout.findViewById(R.id.demo_menu_button_icon);
            demo_menu_button_icon.setTextColor(csModel.getNavInacFGColour());

            UATextView demo_menu_button_text = (UATextView) rootLayout.findViewById(R.id.demo_menu_button_text);
            demo_menu_button_text.setTextColor(csModel.getNavInacFGColour());
            demo_menu_button_text.setText(getActivity().getResources().getString(R.string.demo_sidebar_save_label));
        }
    }

    /**
     * Set-up the update menu item
     */
    private void setUpdateMenuButton() {
        // check for update
        if (!this.isDemo() && ((Template) this.getActivity()).isUpdateAvailable()) {
            ColorSchemeModel csModel = uaModel.getColorSchemeModel();

            // Dress it up
            RelativeLayout update_menu_button_wrapper = (RelativeLayout) rootLayout.findViewById(R.id.update_menu_button_wrapper);
            update_menu_button_wrapper.setBackgroundColor(csModel.getNavInacBGColour());

            update_menu_button_wrapper.setVisibility(View.VISIBLE);

            // setup the button itself
            Button update_menu_button = (Button) rootLayout.findViewById(R.id.update_menu_button);
            update_menu_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Close the drawer
                    closeDrawer();

                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uaModel.getProxyUrl()));
                    startActivity(i);
                }
            });
            Fontastic update_menu_button_icon = (Fontastic) rootLayout.findViewById(R.id.update_menu_button_icon);
            update_menu_button_icon.setTextColor(csModel.getNavInacFGColour());

            UATextView update_menu_button_text = (UATextView) rootLayout.findViewById(R.id.update_menu_button_text);
            update_menu_button_text.setTextColor(csModel.getNavInacFGColour());
            update_menu_button_text.setText(uaModel.getLanguage().getString(UALanguage.UALang.general_alert_update_button_update));
        }
    }

    public void openDrawer() {
        // Checking the current state first avoids restarting the open animation on a drawer that
        // is already open.
        if (!mDrawerLayout.isDrawerOpen(mFragmentContainerView)) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }
    }

    public void closeDrawer() {
        if (mDrawerLayout.isDrawerOpen(mFragmentContainerView)) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    public ArrayList<UnitItem> getMenu() {
        return unitItems;
    }

    /**
     * Can run before setup() or after onDetach, hence the null checks. mDrawerList must already
     * exist, because of the adapter cast below.
     */
    public void selectItem(int position) {
        UALogger.log(TAG, "selectItem(int position)");
        mCurrentSelectedPosition = position;
        // close the drawer only if it fully exists.. and the mCallbacks
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        } else {
            UALogger.log(TAG, "mDrawerLayout null", UALogger.WARNING);
        }

        if (mCallbacks != null) {
            // This calls the activity's handler, not this fragment's, so there is no recursion
            // back into onNavigationDrawerItemSelected here.
            mCallbacks.onNavigationDrawerItemSelected(position);
        } else {
            UALogger.log(TAG, "mCallbacks null", UALogger.WARNING);
        }

        // set the selection color
        ((NavigationDrawerAdapter) mDrawerList.getAdapter()).selectPosition(position);
    }

    public void selectItem(int position, Bundle bundle) {
        UALogger.log(TAG, "selectItem(int position, Bundle bundle)");
        mCurrentSelectedPosition = position;
        // close the drawer only if it fully exists.. and the mCallbacks
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        } else {
            UALogger.log(TAG, "mDrawerLayout null", UALogger.WARNING);
        }

        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position, bundle);
        } else {
            UALogger.log(TAG, "mCallbacks null", UALogger.WARNING);
        }

        // set the selection color
        ((NavigationDrawerAdapter) mDrawerList.getAdapter()).selectPosition(position);
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate when the fragment is recreated.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    /**
     * Adapter click path: the activity is told about the selection, the unit loader is shown, and
     * the view is displayed after 1000 ms, unless the fragment has left its activity by then.
     */
    @Override
    public void onNavigationDrawerItemSelected(final int position) {
        // select the selected menu position
        selectItem(position);

        ((Template) this.getActivity()).getUaNavigation().showUnitLoader();

        // show the selected view after a short delay
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    ((Template) NavigationDrawerFragment.this.getActivity()).getUaNavigation().displayView(position, null);
                }
            }
        }, 1000);
    }

    /**
     * The bundle reaches displayView only; the activity is notified through selectItem(position)
     * without it.
     */
    @Override
    public void onNavigationDrawerItemSelected(final int position, final Bundle bundle) {
        // select the selected menu position
        selectItem(position);

        ((Template) this.getActivity()).getUaNavigation().showUnitLoader();

        // show the selected view after a short delay
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    ((Template) NavigationDrawerFragment.this.getActivity()).getUaNavigation().displayView(position, bundle);
                }
            }
        }, 1000);
    }

    public HackyDrawerLayout getDrawerLayout() {
        return this.mDrawerLayout;
    }

    public void setDrawerLayout(HackyDrawerLayout drawerLayout) {
        this.mDrawerLayout = drawerLayout;
    }

    /**
     * Set shared setting.
     * @param settingName  The name/key of the setting.
     * @param settingValue The value of the setting.
     */
    public static void saveSharedSetting(Context ctx, String settingName,
                                         String settingValue) {
        // Both helpers use the same private preferences file and store every value as a string.
        SharedPreferences sharedPref = ctx.getSharedPreferences(
                PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(settingName, settingValue);
        // Reads in this process see the new value straight away; only the disk write is deferred.
        editor.apply(); // Apply is an asynchronous call
    }

    /**
     * Read shared setting.
     * @param settingName         The name/key of the setting.
     * @param defaultSettingValue The default value of the setting.
     * @return The value of the setting.
     */
    public static String readSharedSetting(Context ctx, String settingName,
                                           String defaultSettingValue) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(
                PREFERENCES_FILE, Context.MODE_PRIVATE);
        // Returns the default when the key has never been saved.
        return sharedPref.getString(settingName, defaultSettingValue);
    }

    public boolean isDemo() {
        // An empty app_uid string resource marks a demo build.
        return this.getActivity().getResources().getString(R.string.app_uid).isEmpty();
    }
}
