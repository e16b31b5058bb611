package nl.obbetix.units.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import nl.obbetix.AppDriver;
import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.api.ApiServer;
import nl.obbetix.model.UALanguage.UALang;
import nl.obbetix.model.UAModel;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class WebviewTest {

    @Before
    public void freshServer() {
        // start does nothing when the server is already running from an earlier test, so reset is
        // what gives each test freshly seeded state.
        ApiServer.start();
        ApiServer.reset();
    }

    @Test
    public void loadsThePageInjectsTheScriptAndHidesTheLoaderWhenThePageReports() throws Exception {
        Template template = AppDriver.startApp().get();
        WebView webView = (WebView) template.findViewById(R.id.webview_container);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(ApiServer.BASE_URL + "pages/home.html", shadow.getLastLoadedUrl());

        // Simulates the page finishing loading; the unit answers by loading a javascript: URL,
        // which then becomes the last loaded URL.
        shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
        assertTrue(shadow.getLastLoadedUrl().startsWith("javascript:document.body.style.background"));
        assertTrue(shadow.getLastLoadedUrl().endsWith("Android.loadingFinished();})();"));
        View loader = template.findViewById(R.id.webview_loader);
        // The loader stays visible until the page's script reports back through the bridge.
        assertEquals(View.VISIBLE, loader.getVisibility());

        Object bridge = shadow.getJavascriptInterface("Android");
        Method finished = bridge.getClass().getMethod("loadingFinished");
        // The bridge is reached by reflection and made accessible, so the call works whatever the
        // access of its class.
        finished.setAccessible(true);
        finished.invoke(bridge);
        // Polled with waitUntil rather than checked once, so a hide that happens after the call
        // returns is still seen.
        AppDriver.waitUntil("the loader to hide", () -> loader.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void reloadFromTheMenuAndBackThroughTheHistory() throws Exception {
        Template template = AppDriver.startApp().get();
        WebView webView = (WebView) template.findViewById(R.id.webview_container);
        // Menu item id 1 is the entry the unit handles as a reload.
        AppDriver.currentUnit(template).onOptionsItemSelected(new RoboMenuItem(1));
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        webView.loadUrl(ApiServer.BASE_URL + "pages/about.html");
        // The pushed entries give the shadow a history, so a back press has a page to return to.
        shadowOf(webView).pushEntryToHistory(ApiServer.BASE_URL + "pages/home.html");
        shadowOf(webView).pushEntryToHistory(ApiServer.BASE_URL + "pages/about.html");
        shadowOf(webView).pushEntryToHistory(ApiServer.BASE_URL + "pages/home.html");
        // The host's part: a WebView hands the back key to its OnKeyListener.
        Method listenerInfo = View.class.getDeclaredMethod("getListenerInfo");
        // View.getListenerInfo is not public, so reflection is used to read the key listener the
        // unit set on the WebView.
        listenerInfo.setAccessible(true);
        Object info = listenerInfo.invoke(webView);
        Field keyListener = info.getClass().getDeclaredField("mOnKeyListener");
        keyListener.setAccessible(true);
        ((View.OnKeyListener) keyListener.get(info)).onKey(webView, KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((View.OnKeyListener) keyListener.get(info)).onKey(webView, KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations()); // one press, one page back
    }

    @Test
    public void withoutAConnectionTheRetryAlertShowsAndRetryLoadsThePage() {
        Template template = AppDriver.startApp().get();
        ConnectivityManager connectivity = (ConnectivityManager) template.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the same network can be restored before retrying.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the unit sees no connection when Home is tapped.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AppDriver.tapDrawerEntry(template, "Home");

        String retry = UAModel.getInstance(template).getLanguage().getString(UALang.general_alert_noconnection_button_retry);
        assertTrue(AppDriver.dialogTexts().contains(
                UAModel.getInstance(template).getLanguage().getString(UALang.general_alert_noconnection_title)));
        WebView webView = (WebView) template.findViewById(R.id.webview_container);
        // Nothing is loaded while the device is offline.
        assertEquals(null, shadowOf(webView).getLastLoadedUrl());

        // Restored before tapping retry, so the retry finds a connection and loads the home page.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        AppDriver.clickText(AppDriver.shownDialog().getWindow().getDecorView(), retry);
        assertEquals(ApiServer.BASE_URL + "pages/home.html", shadowOf(webView).getLastLoadedUrl());
    }
}
