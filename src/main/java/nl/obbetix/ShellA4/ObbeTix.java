package nl.obbetix.ShellA4;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import nl.obbetix.logging.UALogger;
import nl.obbetix.units.hexon.ModelHexonCar;

/**
 * The application: knows its own version and whether this is the first start, and gives the car
 * stock its context.
 */
public class ObbeTix extends Application {

    private static final String TAG = ObbeTix.class.getName();
    private static final String FIRST_LOAD_KEY = "obbetix_first_load";

    @Override
    public void onCreate() {
        super.onCreate();
        // Cars read back from saved state in a new process are rebuilt with this context.
        ModelHexonCar.setContext(this);
    }

    public String getApplicationVersion() {
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            UALogger.logException(TAG, e);
        }
        return version;
    }

    /**
     * True only on the first start of the app; every later call answers false.
     */
    public static boolean isFirstLoad(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean firstLoad = preferences.getBoolean(FIRST_LOAD_KEY, true);
        if (firstLoad) {
            preferences.edit().putBoolean(FIRST_LOAD_KEY, false).apply();
        }
        return firstLoad;
    }
}
