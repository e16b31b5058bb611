/*
 * Starts the app through AppDriver against ApiServer and checks the start path: the drawer and
 * first unit, device registration on a repeated start, the alerts when the app request fails or
 * gets no answer, and the close prompt on back.
 */
package nl.obbetix.ShellA4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nl.obbetix.AppDriver;
import nl.obbetix.api.ApiServer;
import nl.obbetix.model.UALanguage.UALang;
import nl.obbetix.model.UAModel;
import nl.obbetix.units.webview.UAFragWebview;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class StartTest {

    /**
     * Each test begins with the server started and reset, so the counts read below start from the
     * reset state.
     */
    @Before
    public void freshServer() {
        ApiServer.start();
        ApiServer.reset();
    }

    @Test
    public void startReachesTemplateWithTheUnitsInPositionOrderAndShowsTheFirst() {
        Template template = AppDriver.startApp().get();

        assertEquals(UnitsInData.drawerEntries(), AppDriver.drawerEntries(template));
        assertTrue(AppDriver.currentUnit(template) instanceof UAFragWebview);
        assertEquals("Home", AppDriver.title(template));
        assertEquals(1, ApiServer.state().devices.size());
    }

    @Test
    public void secondStartWithTheSameAppSkipsDeviceRegistration() {
        // Both starts run in one test's application, so AppDriver keeps the user singleton for the
        // second start. The server must then have seen one registration and one app request.
        AppDriver.startApp();
        AppDriver.startApp();

        assertEquals(1, ApiServer.state().devices.size());
        assertEquals(1, ApiServer.state().appGets.size());
    }

    @Test
    public void appGetAnsweredWithAnErrorShowsTheNoLoadAlertWhoseRetryRestartsThroughDemo() {
        // With no apps on the server, the app request is answered with an error.
        ApiServer.state().apps.clear();
        SplashScreen splash = AppDriver.launchSplash();
        AppDriver.waitUntil("the alert", () -> AppDriver.shownDialog() != null);

        assertTrue(AppDriver.dialogTexts().contains(splash.getString(R.string.general_alert_noload_title)));
        AppDriver.clickText(AppDriver.shownDialog().getWindow().getDecorView(),
                splash.getString(R.string.general_alert_errorserver_button_retry));

        Intent restart = shadowOf(splash).getNextStartedActivity();
        assertEquals(Demo.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void appGetWithoutAnswerShowsTheServerErrorAlert() {
        // A stopped server leaves the request unanswered; the finally block starts it again even
        // if the assertion fails.
        ApiServer.stop();
        try {
            SplashScreen splash = AppDriver.launchSplash();
            AppDriver.waitUntil("the alert", () -> AppDriver.shownDialog() != null);

            assertTrue(AppDriver.dialogTexts().contains(splash.getString(R.string.general_alert_errorserver_title)));
        } finally {
            ApiServer.start();
        }
    }

    @Test
    public void backAtTheRootAsksToCloseTheApp() {
        Template template = AppDriver.startApp().get();
        template.onBackPressed();
        AppDriver.waitUntil("the close alert", () -> AppDriver.shownDialog() != null);

        // The close alert's texts come from the app's language strings in UAModel, not from
        // Android string resources as the splash alerts do.
        String close = UAModel.getInstance(template).getLanguage().getString(UALang.general_alert_close_app_btn_pos);
        assertTrue(AppDriver.dialogTexts().contains(
                UAModel.getInstance(template).getLanguage().getString(UALang.general_alert_close_app_title)));
        AppDriver.clickText(AppDriver.shownDialog().getWindow().getDecorView(), close);

        assertTrue(template.isFinishing());
    }
}
