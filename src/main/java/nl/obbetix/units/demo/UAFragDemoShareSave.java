/*
 * Builds the demo save screen: it shows the current app's name and its uid as the code, sets the
 * unit title, and lets the user send the app by e-mail through EmailShare.
 */
package nl.obbetix.units.demo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.model.AppInstanceHelper;
import nl.obbetix.model.UAModel;
import nl.obbetix.share.EmailShare;

/**
 * Demo builds only: shows the demo app with its code, and shares it.
 */
public class UAFragDemoShareSave extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.demo_share_save, container, false);
        // The layout is pushed down by the action bar's height so the bar does not cover its top.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) rootView.getLayoutParams();
        params.topMargin = (int) getResources().getDimension(R.dimen.abc_action_bar_default_height_material);

        // The name comes from the shared UAModel and the code from AppInstanceHelper; the back
        // listener is set to null so back no longer runs a handler an earlier unit set.
        UAModel uaModel = UAModel.getInstance(getActivity());
        ((Template) getActivity()).setUnitTitle(getString(R.string.demo_sidebar_save_label));
        ((Template) getActivity()).setOnBackPressedListener(null);
        ((TextView) rootView.findViewById(R.id.demo_share_app_name)).setText(uaModel.getAppName());
        ((TextView) rootView.findViewById(R.id.demo_share_app_code)).setText(AppInstanceHelper.getCurrentAppUid(getActivity()));

        Button share = (Button) rootView.findViewById(R.id.demo_share_button);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new EmailShare is made on each tap, with the activity current at that moment.
                new EmailShare(getActivity()).shareApp();
            }
        });
        return rootView;
    }
}
