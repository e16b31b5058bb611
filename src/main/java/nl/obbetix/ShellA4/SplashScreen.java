/*
 * Shows the splash layout, picks the app to load and starts registration through UAModelHelper,
 * whose answer arrives as a Message on a Handler. On success it keeps the navigation units in a
 * static list, starts loading the splash image and replaces itself with Template. On failure an
 * alert offers a retry that restarts the app. The static fields are shared with the rest of the
 * app once this screen has run.
 */
package nl.obbetix.ShellA4;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import nl.obbetix.helpers.UAMessage;
import nl.obbetix.model.AppInstanceHelper;
import nl.obbetix.model.UAModel;
import nl.obbetix.model.UAModelHelper;
import nl.obbetix.model.UnitItem;
import nl.obbetix.navigation.NavigationModel;

/**
 * Loads the app from the API (registration, app data, images, language) and then opens Template.
 */
public class SplashScreen extends Activity {

    /**
     * Filled here on successful registration.
     */
    public static ArrayList<UnitItem> unitItems;
    public static ImageView splashLogo;
    /**
     * Refers to the same ImageView as splashLogo.
     */
    public static ImageView logo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        splashLogo = (ImageView) findViewById(R.id.splash_logo);
        logo = splashLogo;

        // A demo build, or a switch in the settings unit, names the app to load.
        String appUid = AppInstanceHelper.getCurrentAppUid(this);
        if (appUid == null || appUid.isEmpty()) {
            appUid = getResources().getString(R.string.app_uid);
        }

        new UAModelHelper(this).initRegistration(new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Success means arg1 is 1 and obj holds a model. Anything else, including a
                // missing model, shows the error alert.
                if (msg.arg1 == 1 && msg.obj != null) {
                    UAModel uaModel = (UAModel) msg.obj;
                    unitItems = NavigationModel.getNavigationUnits(SplashScreen.this);
                    String splashUrl = uaModel.getResourcesModel().getSplashUrl();
                    if (splashUrl != null && !splashUrl.isEmpty()) {
                        Picasso.with(SplashScreen.this).load(splashUrl).into(splashLogo);
                    }
                    startActivity(new Intent(SplashScreen.this, Template.class));
                    // Finishing takes the splash off the back stack, so back from Template does
                    // not return here.
                    finish();
                } else {
                    UAMessage.showAlert(SplashScreen.this,
                            getResources().getString(R.string.general_alert_errorserver_title),
                            getResources().getString(R.string.general_alert_errorserver_text),
                            getResources().getString(R.string.general_alert_errorserver_button_retry),
                            new Handler(new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    // The retry button restarts the whole app instead of calling
                                    // registration again.
                                    UAModelHelper.restartApp(SplashScreen.this);
                                    return false;
                                }
                            }));
                }
                return false;
            }
        }), appUid);
    }
}
