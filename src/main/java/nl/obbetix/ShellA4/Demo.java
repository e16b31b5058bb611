package nl.obbetix.ShellA4;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import nl.obbetix.model.AppInstanceHelper;

/**
 * The launcher and the root of the task (UAModelHelper.restartApp comes back here). A demo build
 * (empty app_uid) first asks for the code of the app to load; then SplashScreen loads it.
 */
public class Demo extends Activity {

    private boolean launched = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getResources().getString(R.string.app_uid).isEmpty()) {
            setContentView(R.layout.demo);
            final EditText code = (EditText) findViewById(R.id.demo_app_code);
            Button load = (Button) findViewById(R.id.demo_load_button);
            load.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String appUid = code.getText().toString().trim();
                    if (!appUid.isEmpty()) {
                        AppInstanceHelper.setCurrentAppUid(Demo.this, appUid);
                        launchSplash();
                    }
                }
            });
        } else {
            launchSplash();
        }
    }

    private void launchSplash() {
        launched = true;
        startActivity(new Intent(this, SplashScreen.class));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back here after the app was closed: the task ends too.
        if (launched) {
            finish();
        }
    }
}
