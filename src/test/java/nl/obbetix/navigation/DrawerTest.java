package nl.obbetix.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.Arrays;
import java.util.List;

import nl.obbetix.AppDriver;
import nl.obbetix.ShellA4.Demo;
import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.SplashScreen;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.api.ApiServer;
import nl.obbetix.model.AppInstanceHelper;
import nl.obbetix.model.UALanguage.UALang;
import nl.obbetix.model.UAModel;
import nl.obbetix.settings.FragSettingsUnit;
import nl.obbetix.units.demo.UAFragDemoShareSave;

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
        // Entries read as icon, space, name; index 1 is the second row, and cutting after the
        // first space leaves the name, so "ℹ About" gives "About".
        String second = AppDriver.drawerEntries(template).get(1);
        AppDriver.tapDrawerEntry(template, second.substring(second.indexOf(' ') + 1));

        assertEquals(second.substring(second.indexOf(' ') + 1), AppDriver.title(template));
        // The log is a JSON array under unit_logs; the "[]" default makes an absent key read as
        // empty, so the length check fails instead of the parse throwing.
        JSONArray logs = new JSONArray(template.getSharedPreferences("UAStatistics", Context.MODE_PRIVATE)
                .getString("unit_logs", "[]"));
        assertEquals(1, logs.length());
        assertEquals("unit-webview", logs.getJSONObject(0).getString("uid"));
        assertTrue(logs.getJSONObject(0).getLong("end") >= logs.getJSONObject(0).getLong("start"));
    }

    @Test
    public void aScreenRecreatedRightAfterADrawerTapShowsTheUnitTapped() {
        ActivityController<Template> controller = AppDriver.startApp();
        ((RecyclerView) controller.get().findViewById(R.id.drawerList)).getChildAt(1).performClick();
        controller.recreate();
        AppDriver.idleFor(1100);

        assertEquals("Locations", AppDriver.title(controller.get()));
    }

    @Test
    @Config(qualifiers = "w360dp-h1000dp", shadows = DemoBuild.class) // tall enough for all drawer rows
    public void theTimeOfAUnitLeftForSettingsIsLoggedForThatUnit() throws Exception {
        loadCode("a4-city-guide");
        Template template = loadCode("a4-demo-app");
        AppDriver.tapDrawerEntry(template, "Settings");
        AppDriver.tapDrawerEntry(template, "Locations");

        JSONArray logs = new JSONArray(template.getSharedPreferences("UAStatistics", Context.MODE_PRIVATE)
                .getString("unit_logs", "[]"));
        // Leaving the webview unit for Settings logs one stay, and leaving Settings for Locations
        // adds none.
        assertEquals(1, logs.length());
        assertEquals("unit-webview", logs.getJSONObject(0).getString("uid"));
    }

    @Test
    @Config(qualifiers = "w360dp-h1000dp", shadows = DemoBuild.class) // tall enough for all drawer rows
    public void aDemoBuildLoadsEachCodeAndTheSettingsRowSwitchesToTheChosenApp() {
        // The city guide is loaded before the demo app, and the Settings unit is then expected to
        // offer it by name for the click below.
        loadCode("a4-city-guide");
        Template template = loadCode("a4-demo-app");
        List<String> entries = AppDriver.drawerEntries(template);
        assertEquals("⚙ Settings", entries.get(entries.size() - 1));
        // Settings is a drawer row but no unit, so the model's ordered units number one fewer than
        // the entries.
        assertEquals(entries.size() - 1, UAModel.getInstance(template).getUnitModelManager().getOrderedUnitsArray().size());

        AppDriver.tapDrawerEntry(template, "Settings");
        assertTrue(AppDriver.currentUnit(template) instanceof FragSettingsUnit);
        AppDriver.clickText(template.findViewById(R.id.container), "ObbeTix City Guide");

        Intent restart = shadowOf(template).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), restart.getComponent().getClassName()); // not Demo's prompt
        Template guide = follow(restart);
        assertEquals("Sights", AppDriver.title(guide));
        assertEquals(Arrays.asList("☰ Sights", "ℹ About", "❏ Leaflets", "⚙ Settings"), AppDriver.drawerEntries(guide));

        // Its documents unit has no folders: one page of documents, no tabs.
        AppDriver.tapDrawerEntry(guide, "Leaflets");
        assertEquals(View.GONE, guide.findViewById(R.id.tabs).getVisibility());
        assertEquals(1, ((ViewPager) guide.findViewById(R.id.media_viewpager)).getAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "w360dp-h1000dp", shadows = DemoBuild.class) // tall enough for all drawer rows
    public void backOnSettingsAndOnSaveThisDemoAsksToCloseTheApp() {
        // The demo is loaded, the city guide is stored as a known app, and the demo is loaded
        // again after that record exists.
        Template template = loadCode("a4-demo-app");
        AppInstanceHelper.storeApp(template, "a4-city-guide", "ObbeTix City Guide");
        template = loadCode("a4-demo-app");
        // The close-app dialog is recognised by its title in the app's current language, not by a
        // fixed string.
        String close = UAModel.getInstance(template).getLanguage().getString(UALang.general_alert_close_app_title);

        AppDriver.tapDrawerEntry(template, "Settings");
        template.onBackPressed();
        assertTrue(AppDriver.dialogTexts().contains(close));
        // Dismissed so that the next check sees only the dialog raised by the second back press.
        AppDriver.shownDialog().dismiss();

        template.findViewById(R.id.demo_menu_button).performClick();
        AppDriver.idleFor(500);
        assertTrue(AppDriver.currentUnit(template) instanceof UAFragDemoShareSave);
        template.onBackPressed();
        assertTrue(AppDriver.dialogTexts().contains(close));
    }

    @Test
    public void anUpdateShowsTheUpdateRowThatOpensTheProxyUrl() {
        Template template = AppDriver.startApp().get();
        String update = UAModel.getInstance(template).getLanguage().getString(UALang.general_alert_update_button_update);

        // The row must be visible and carry the language's update text; its button is then
        // expected to open the model's proxy URL with ACTION_VIEW.
        assertEquals(View.VISIBLE, template.findViewById(R.id.update_menu_button_wrapper).getVisibility());
        assertTrue(AppDriver.texts(template.findViewById(R.id.update_menu_button_wrapper)).contains(update));
        template.findViewById(R.id.update_menu_button).performClick();

        Intent browser = shadowOf(template).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(UAModel.getInstance(template).getProxyUrl(), browser.getDataString());
    }

    @Test
    public void longPressOnTheDrawerLogoShowsTheVersion() {
        Template template = AppDriver.startApp().get();
        template.findViewById(R.id.menuLogo).performLongClick();
        // Idling lets what the long press shows appear before the window's texts are searched for
        // "v1.0".
        AppDriver.idleFor(500);

        assertTrue(AppDriver.texts(template.getWindow().getDecorView()).contains("v1.0"));
    }

    /** Types the code into Demo's prompt, as the user of a demo build does, and follows the start. */
    private static Template loadCode(String code) {
        // setup runs Demo through create, start and resume, so its prompt views exist before the
        // code is typed and the load button clicked.
        Demo demo = Robolectric.buildActivity(Demo.class).setup().get();
        ((EditText) demo.findViewById(R.id.demo_app_code)).setText(code);
        demo.findViewById(R.id.demo_load_button).performClick();
        return follow(shadowOf(demo).getNextStartedActivity());
    }

    /** Follows a started SplashScreen to the main screen it opens. */
    private static Template follow(Intent splashIntent) {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, splashIntent).setup().get();
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it polls for; waiting ends once
        // SplashScreen has started its next activity.
        AppDriver.waitUntil("the app to load", () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        // visible() attaches and lays out the window so rows and buttons can be clicked; the 200
        // ms idle lets work posted during start run.
        Template template = Robolectric.buildActivity(Template.class, next[0]).setup().visible().get();
        AppDriver.idleFor(200);
        return template;
    }

    /** A demo build: its app_uid string is empty. The shipped string stays as it is. */
    @Implements(Resources.class)
    public static class DemoBuild extends ShadowResources {

        /**
         * Robolectric injects the Resources object this shadow stands for, which the reflector
         * call below needs.
         */
        @RealObject
        private Resources real;

        @Implementation
        public CharSequence getText(int id) {
            // Only app_uid is answered here; any other id goes through the @Direct call to the
            // real getText, which bypasses this shadow instead of calling back into it.
            return id == R.string.app_uid ? "" : reflector(ResourcesText.class, real).getText(id);
        }

        @ForType(Resources.class)
        interface ResourcesText {
            @Direct
            CharSequence getText(int id);
        }
    }
}
