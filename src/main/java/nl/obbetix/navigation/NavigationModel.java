package nl.obbetix.navigation;

import android.content.Context;

import java.util.ArrayList;

import nl.obbetix.model.AppInstanceHelper;
import nl.obbetix.model.SettingsModel;
import nl.obbetix.model.UAModel;
import nl.obbetix.model.UnitItem;
import nl.obbetix.model.UnitModelManager;

public abstract class NavigationModel {

    private static final String TAG = NavigationModel.class.getName();

    /**
     * Same order as getNavigationUnits, so menu positions match unit positions. The settings entry
     * comes last and appears only when more than one app is stored.
     */
    public static ArrayList<NavigationItem> getNavigationItems(Context context) {
        ArrayList<NavigationItem> navItemList = new ArrayList<>();

        UAModel uaModel = UAModel.getInstance(context);
        UnitModelManager umManager = uaModel.getUnitModelManager();

        // extract names and icons as menu items
        ArrayList<UnitItem> unitItems = umManager.getOrderedUnitsArray();
        for (UnitItem item : unitItems) {
            NavigationItem navigationItem = new NavigationItem(item.getIcon(), item.getName());
            navItemList.add(navigationItem);
        }

        // Check for the amount of apps
        // If more than 1, add the settings menu-item

        if (AppInstanceHelper.getAppsFromPreferences(context).size() > 1) {
            SettingsModel settingsModel = uaModel.getSettingsModel();

            // add settings button to the menu
            NavigationItem navigationItem = new NavigationItem(settingsModel.getIcon(), settingsModel.getMenuName());
            navItemList.add(navigationItem);
        }

        return navItemList;
    }

    /**
     * Returns a copy of the list from getOrderedUnitsArray, with the settings item appended when
     * more than one app is stored.
     */
    public static ArrayList<UnitItem> getNavigationUnits(Context context) {
        UAModel uaModel = UAModel.getInstance(context);
        UnitModelManager umManager = uaModel.getUnitModelManager();

        // extract names and icons as menu items
        ArrayList<UnitItem> unitItems = new ArrayList<>(umManager.getOrderedUnitsArray());

        // Check for the amount of apps
        // If more than 1, add on-the-fly the settings menu to the unitItems-menu
        if (AppInstanceHelper.getAppsFromPreferences(context).size() > 1) {
            SettingsModel settingsModel = uaModel.getSettingsModel();

            // add settings button to the menu
            unitItems.add(new UnitItem(context, settingsModel.getIcon(), settingsModel.getMenuName()));
        }

        return unitItems;
    }
}
