/*
 * Builds the settings screen from the settings_unit layout, pushed below the action bar and
 * painted in the content background colour, with the title taken from the SettingsModel passed in
 * the arguments. The list shows the names of the apps that AppInstanceHelper has stored, in the
 * same order as the apps list, so a tapped position leads straight to that app's uid. Choosing an
 * app makes it current, starts SplashScreen and finishes this activity.
 */
package nl.obbetix.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.SplashScreen;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.model.AppInstanceHelper;
import nl.obbetix.model.SettingsModel;
import nl.obbetix.model.UAModel;

/**
 * The settings entry of the drawer: lists the stored apps; choosing one restarts the app with it.
 */
public class FragSettingsUnit extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_unit, container, false);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) rootView.getLayoutParams();
        // The top margin equals the action bar height, so the list starts below the bar.
        params.topMargin = (int) getResources().getDimension(R.dimen.abc_action_bar_default_height_material);
        rootView.setBackgroundColor(UAModel.getInstance(getActivity()).getColorSchemeModel().getContentBGColourNoAlpha());

        // The caller must supply the SettingsModel as a parcelable under the key model.
        SettingsModel model = getArguments().getParcelable("model");
        ((Template) getActivity()).setUnitTitle(model.getMenuName());
        ((Template) getActivity()).setOnBackPressedListener(null);

        final ArrayList<AppInstanceHelper.AppInstance> apps = AppInstanceHelper.getAppsFromPreferences(getActivity());
        // The names are added in the order of apps, so list position i belongs to apps.get(i).
        ArrayList<String> names = new ArrayList<>();
        for (AppInstanceHelper.AppInstance app : apps) {
            names.add(app.getName());
        }

        ListView list = (ListView) rootView.findViewById(R.id.settings_apps);
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The uid is stored before SplashScreen starts, so the new start loads the chosen
                // app.
                AppInstanceHelper.setCurrentAppUid(getActivity(), apps.get(position).getUid());
                // Demo would ask a demo build's code again: the chosen app loads straight away.
                startActivity(new Intent(getActivity(), SplashScreen.class));
                // Finishing removes this activity from the back stack, so back from the new start
                // does not return here.
                getActivity().finish();
            }
        });

        ((Template) getActivity()).getUaNavigation().hideUnitLoader();
        return rootView;
    }
}
