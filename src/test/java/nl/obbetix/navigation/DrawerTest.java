package nl.obbetix.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import nl.obbetix.AppDriver;
import nl.obbetix.ShellA4.Demo;
import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.api.ApiServer;
import nl.obbetix.model.AppInstanceHelper;
import nl.obbetix.model.UALanguage.UALang;
import nl.obbetix.model.UAModel;
import nl.obbetix.settings.FragSettingsUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class DrawerTest {

    @Before
    public void freshServer() {
        ApiServer.start();
        ApiServer.reset();
    }

    @Test
    public void drawerTapShowsTheUnitWithItsTitleAndLogsTheTimeOfTheUnitLeft() throws Exception {
        Template template = AppDriver.startApp().get();
        String second = AppDriver.drawerEntries(template).get(1);
        AppDriver.tapDrawerEntry(template, second.substring(second.indexOf(' ') + 1));

        assertEquals(second.substring(second.indexOf(' ') + 1), AppDriver.title(template));
        JSONArray logs = new JSONArray(template.getSharedPreferences("UAStatistics", Context.MODE_PRIVATE)
                .getString("unit_logs", "[]"));
        assertEquals(1, logs.length());
        assertEquals("unit-webview", logs.getJSONObject(0).getString("uid"));
        assertTrue(logs.getJSONObject(0).getLong("end") >= logs.getJSONObject(0).getLong("start"));
    }

    @Test
    public void withMoreThanOneStoredAppTheSettingsRowSwitchesApps() {
        ApiServer.state().apps.add("other-app");
        ApiServer.state().appNames.put("other-app", "Other App");
        Template first = AppDriver.startApp().get();
        AppInstanceHelper.storeApp(first, "other-app", "Other App");

        Template template = AppDriver.startApp().get();
        List<String> entries = AppDriver.drawerEntries(template);
        assertEquals("⚙ Settings", entries.get(entries.size() - 1));
        assertEquals(entries.size() - 1, UAModel.getInstance(template).getUnitModelManager().getOrderedUnitsArray().size());

        AppDriver.tapDrawerEntry(template, "Settings");
        assertTrue(AppDriver.currentUnit(template) instanceof FragSettingsUnit);
        AppDriver.clickText(template.findViewById(R.id.container), "Other App");

        assertEquals("other-app", AppInstanceHelper.getCurrentAppUid(template));
        Intent restart = shadowOf(template).getNextStartedActivity();
        assertEquals(Demo.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void anUpdateShowsTheUpdateRowThatOpensTheProxyUrl() {
        ApiServer.state().latestVersion = "2.0";
        Template template = AppDriver.startApp().get();
        String update = UAModel.getInstance(template).getLanguage().getString(UALang.general_alert_update_button_update);

        assertEquals(View.VISIBLE, template.findViewById(R.id.update_menu_button_wrapper).getVisibility());
        assertTrue(AppDriver.texts(template.findViewById(R.id.update_menu_button_wrapper)).contains(update));
        template.findViewById(R.id.update_menu_button).performClick();

        Intent browser = shadowOf(template).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(UAModel.getInstance(template).getProxyUrl(), browser.getDataString());
    }

    @Test
    public void withoutAnUpdateTheUpdateRowStaysHidden() {
        Template template = AppDriver.startApp().get();

        assertEquals(View.GONE, template.findViewById(R.id.update_menu_button_wrapper).getVisibility());
    }

    @Test
    public void longPressOnTheDrawerLogoShowsTheVersion() {
        Template template = AppDriver.startApp().get();
        template.findViewById(R.id.menuLogo).performLongClick();
        AppDriver.idleFor(500);

        assertTrue(AppDriver.texts(template.getWindow().getDecorView()).contains("v1.0"));
    }
}
