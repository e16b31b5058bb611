/*
 * Builds and swaps the content fragment for a selected menu position, and times how long each unit
 * stays on screen for statistics. The constructor gathers the shared models, preferences and unit
 * list. displayView then maps a position either to a unit fragment loaded by reflection or to the
 * settings fragment, clears the back stack and replaces the container. unitUid, prevUnitUid and
 * unitStart carry the timing between displayView and activityPausedResume. Many public methods are
 * empty hooks that a subclass such as DrawerNavigation overrides, calling super first.
 */
package nl.obbetix.navigation;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

import nl.obbetix.MaterialMenu.MaterialMenuDrawable;
import nl.obbetix.ShellA4.R;
import nl.obbetix.custom.UAProgressDialog;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.ColorSchemeModel;
import nl.obbetix.model.ResourcesModel;
import nl.obbetix.model.SettingsModel;
import nl.obbetix.model.UALanguage;
import nl.obbetix.model.UAModel;
import nl.obbetix.model.UnitItem;
import nl.obbetix.model.UnitModelManager;
import nl.obbetix.settings.FragSettingsUnit;
import nl.obbetix.statistics.UAStatistics;
import nl.obbetix.units.Unit;
import nl.obbetix.units.capture.UAModelCapture;
import nl.obbetix.units.list.UAListContent;
import nl.obbetix.units.list.UAModelList;

public class Navigation {

    private static final String TAG = Navigation.class.getName();
    private static final String MAPTAG = "Map";
    private static final String CAMERATAG = "Camera";
    private UAProgressDialog unitloader;
    private ProgressDialog pDialog;

    /**
     * unitUid is the uid of the unit now on screen, or empty for settings, a failed load or before
     * the first display. prevUnitUid is the uid whose time is being measured.
     */
    String unitUid = "";
    String prevUnitUid = "";

    /**
     * Start of the running timing span in epoch milliseconds; -1 means no span has started yet.
     */
    private long unitStart = -1;

    protected UALanguage language;
    protected ArrayList<UnitItem> unitItems;
    protected UnitModelManager unitModelManager;
    protected ResourcesModel resourcesModel;
    protected ColorSchemeModel colorSchemeModel;
    protected SharedPreferences sharedPreferences;
    protected SharedPreferences.Editor preferenceEditor;

    protected UAModel uaModel;

    protected Context context;
    protected SharedPreferences.Editor editor;

    public Navigation(Context context){
        this.context = context;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferenceEditor = sharedPreferences.edit();
        this.uaModel = UAModel.getInstance(this.context);
        this.unitModelManager = uaModel.getUnitModelManager();
        this.resourcesModel = uaModel.getResourcesModel();
        this.colorSchemeModel = uaModel.getColorSchemeModel();
        this.language = uaModel.getLanguage();
        // Holds the same list object that NavigationDrawerFragment.unitItems referred to when this
        // was constructed.
        this.unitItems = NavigationDrawerFragment.unitItems;
        setUnitLoader();
    }

    public void registerMenuPressedListener(Handler handler) {}

    public void de_registerMenuPressedListener(){}

    private void setUnitLoader(){
        unitloader = UAProgressDialog.init(context, null);
    }

    public void showUnitLoader() {
        if (unitloader != null) {
            // Keeps the shown dialog so hideUnitLoader can dismiss it; hiding before any show does
            // nothing.
            pDialog = unitloader.show();
        }
    }

    public void hideUnitLoader() {
        if (pDialog != null) {
            pDialog.dismiss();
        }
    }

    public void fragmentStateChanged(){}

    public void fragmentBackPressed(){}

    public void setSelected(int position) {}

    public void setSelected(int position, Bundle bundle){}

    public void changeMenuState(MaterialMenuDrawable.IconState state, boolean animatePressed) {}

    protected void displayView(int position, @Nullable Bundle bundle) {
        UALogger.log(TAG, "displayView(int position, @Nullable Bundle bundle) called!");
        Fragment fragment = null;
        // Saves the outgoing uid before unitUid is recomputed, so the timing block below can log
        // the unit that was left.
        this.prevUnitUid = unitUid;
        if(bundle == null){
            UALogger.log(TAG, "bundle IS null!");
            bundle = new Bundle();
        }
        // Positions below the count of ordered units open a unit; every other position opens the
        // settings fragment.
        int unitSizeNoSettings = unitModelManager.getOrderedUnitsArray().size();

        // A position past the end of unitItems is reset to the first entry.
        if (position > unitItems.size()) {
            position = 0;
        }

            if (position < unitSizeNoSettings) {

                UnitItem itemModel = unitItems.get(position);
                String moduleName = itemModel.getType();
                String fileName = "UAFrag";
                // The unit type must be non-empty, because substring(0, 1) runs outside the try
                // below. For example, type "list" gives "UAFragList", which checkRequirements may
                // extend to "UAFragListMap".
                fileName = fileName + moduleName.substring(0, 1).toUpperCase() + moduleName.substring(1);

                fileName = checkRequirements(itemModel, fileName);

                String packageName = this.context.getClass().getPackage().getName();
                // Drops the last segment of the activity's package and appends ".units". For
                // example, nl.obbetix.ShellA4 becomes nl.obbetix.units.
                packageName = packageName.substring(0, packageName.lastIndexOf(".")) + ".units";

                // Guards unitItems.get, because the ordered unit count and unitItems.size() come
                // from different sources.
                if (position < unitItems.size()) {
                    try {
                        unitUid = unitItems.get(position).getUid();

                        // Unit fragments are resolved by naming convention: <units package>.<type>.UAFrag<Type>
                        Class<?> fragmentClass = Class.forName(packageName + "." + moduleName + "." + fileName);
                        Constructor<?> cons = fragmentClass.getConstructor();
                        // The resolved class needs a public no-argument constructor and must be a
                        // Unit. Any failure in lookup, construction, cast or arguments clears
                        // unitUid, so that display is not timed.
                        fragment = (Unit) cons.newInstance();

                        bundle.putParcelable("unit_model", unitItems.get(position));
                        fragment.setArguments(bundle);

                    } catch (Exception e) {
                        unitUid = "";
                        UALogger.logException(TAG, e);
                    }
                } else {
                    unitUid = "";
                }

            } else {
                fragment = new FragSettingsUnit();
                SettingsModel model = uaModel.getSettingsModel();
                bundle.putParcelable("model", model);
                fragment.setArguments(bundle);
                unitUid = "";
            }

            FragmentManager fragmentManager = ((ActionBarActivity)this.context).getSupportFragmentManager();
            // Pops every entry synchronously so the new fragment sits at the root with an empty
            // back stack, which the drawer icon logic reads as root level.
            for(int i = fragmentManager.getBackStackEntryCount(); i > 0; --i) {
                fragmentManager.popBackStackImmediate();
            }

        // Timing runs when a unit is shown or left. Coming from no unit (the first, settings or a
        // failed load) the clock starts without logging. Leaving a unit logs its span from
        // unitStart to now and the clock restarts.
        if (!unitUid.isEmpty() || !prevUnitUid.isEmpty()) {

            if (prevUnitUid.isEmpty()) {

                this.prevUnitUid = unitUid;
                this.unitStart = System.currentTimeMillis();
            } else {
                // Example: a unit shown at 1000 ms and left at 5000 ms is logged as (uid, 1000,
                // 5000), and the next span starts at 5000.
                long time = System.currentTimeMillis();

                UAStatistics.getInstance(this.context).addUnitLog(
                        this.prevUnitUid,
                        this.unitStart,
                        time);

                UALogger.log(TAG, "addUnitLog(" + this.prevUnitUid +
                        ", " + this.unitStart  +
                        ", " + time  + ")");

                this.unitStart = time;
            }

            this.prevUnitUid = unitUid;
        }

        FragmentTransaction ft = fragmentManager.beginTransaction();
        // commitAllowingStateLoss still commits if the activity has already saved its state, at
        // the cost of that change not being restored.
        ft.replace(R.id.container, fragment).commitAllowingStateLoss();
    }

    private String checkRequirements(UnitItem itemModel, String fileName) {
        if (fileName.equals("UAFragList")) {
            // Items whose type resolves to these names must be UAModelList or UAModelCapture, or
            // the cast throws ClassCastException.
            UAModelList lModel = (UAModelList) itemModel;
            UAListContent listContent = lModel.getListContent();

            if (listContent.getMode().equals("map")) {
                fileName = fileName + MAPTAG;
            }

        } else if (fileName.equals("UAFragCapture")) {
            UAModelCapture cModel = (UAModelCapture) itemModel;
            String message = cModel.getMessage();
            // A null, empty or whitespace-only capture message selects the camera variant, for
            // example "UAFragCaptureCamera".
            if (message == null || message.trim().equals("")) {
                fileName = fileName + CAMERATAG;
            }
        }
        return fileName;
    }

    public void toggle(){}

    public void close(){}

    public void open(){}

    public static void clearSavedNavigationData(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Removes only the saved menu position; apply writes it asynchronously.
        editor.remove("menu_position");
        editor.apply();
    }

    protected void setNavigationPosition(int position){
        sharedPreferences.edit();
        // Writes through the editor created in the constructor.
        preferenceEditor.putInt("menu_position", position);
        preferenceEditor.apply();
    }

    public void setTitle(String title){}

    public void setShareSelected(int position) {}

    public void hideMenuBar() {}

    public void showMenuBar() {}

    public void activityPausedResume(long pauseTime) {
        UALogger.log(TAG, "activityPausedResume(long pauseTime)");

        // Logs the span up to pauseTime only while a unit is being timed. For example, a unit
        // started at 1000, paused at 4000 and resumed at 9000 logs (uid, 1000, 4000), and the
        // paused gap is never counted.
        if (this.unitStart != -1 && !this.prevUnitUid.isEmpty()) {

            UAStatistics.getInstance(this.context).addUnitLog(
                    this.prevUnitUid,
                    this.unitStart,
                    pauseTime);

            UALogger.log(TAG, "addUnitLog(" + this.prevUnitUid +
                    ", " + this.unitStart  +
                    ", " + pauseTime  + ")");

            this.prevUnitUid = unitUid;
            // Restarts the clock at the moment of the call rather than at pauseTime.
            this.unitStart = System.currentTimeMillis();
        }
    }
}
