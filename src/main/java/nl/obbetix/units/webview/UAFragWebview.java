/*
 * Shows a web page from the unit model's URL inside a WebView, with a reload menu action, back
 * navigation through the web history and a loading overlay. onCreate resolves the model.
 * onCreateView inflates the layout, binds the views and runs initUnit. When there is no network,
 * initUnit shows an alert whose retry runs initUnit again; otherwise it sets up the WebView and
 * loads the URL. Each page start shows the overlay. Each page finish runs the model's optional
 * script and then calls the "Android" bridge, which hides the overlay 100 ms later on the UI
 * thread.
 */
package nl.obbetix.units.webview;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.pnikosis.materialishprogress.ProgressWheel;

import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.helpers.UAMessage;
import nl.obbetix.helpers.UANetwork;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UALanguage;
import nl.obbetix.units.OnBackPressedListener;
import nl.obbetix.units.Unit;

public class UAFragWebview extends Unit {
    public static final String UNIT_TYPE = "webview";
    private static final String TAG = UAFragWebview.class.getName();
    @InjectView(R.id.webview_container)
    WebView webView;
    @InjectView(R.id.webview_loader)
    RelativeLayout progressWheelWrapper;
    @InjectView(R.id.progress_loader)
    ProgressWheel progressWheel;
    /**
     * Holds the script last read from the model on page finish.
     */
    private String script;
    private UAModelWebview webModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If the unit model is not a webview model, the cast fails and the model registered
            // for type "webview" is used instead.
            webModel = (UAModelWebview) getUnitModel();
        } catch (ClassCastException ex) {
            UALogger.logException(TAG, ex);
            webModel = (UAModelWebview) getUnitModelManager().getUnitModelByType(UNIT_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.webview, container, false);
        this.setNavigationParams();
        // Views must be bound before initUnit, which uses webView, progressWheel and
        // progressWheelWrapper.
        ButterKnife.inject(this, rootView);
        initUnit();
        (((Template) getActivity()).getUaNavigation()).hideUnitLoader();
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item id 1 is what onOptionsItemSelected matches to reload the page.
        menu.add(Menu.NONE, 1, Menu.NONE, getUALanguage().getString(UALanguage.UALang.webview_alert_reload))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // getItem(0) is the reload item only if the menu held no items before this call.
        menu.getItem(0).setIcon(getActionButtonDrawable(getString(R.string.ft_refresh)));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case 1:
                webView.reload();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void initUnit() {
        rootView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
        ((Template) getActivity()).setOnBackPressedListener(new OnBackPressedListener() {
            @Override
            public void doBack() {
                backPressed();
            }
        });
        setHasOptionsMenu(true);
        if (!UANetwork.isAvailable(getActivity())) {
            UAMessage.showAlert(
                    getActivity(),
                    getLanguageString(UALanguage.UALang.general_alert_noconnection_title),
                    getLanguageString(UALanguage.UALang.general_alert_noconnection_text),
                    getLanguageString(UALanguage.UALang.general_alert_noconnection_button_retry),
                    getLanguageString(UALanguage.UALang.general_alert_close_app_btn_neg),
                    new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            // arg1 of 1 is taken as retry and reruns the whole setup; any other
                            // value closes the alert and does nothing more here.
                            if (msg.arg1 == 1) {
                                initUnit();
                            }
                            return true;
                        }
                    }));
        } else {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            // With a wide viewport enabled, an initial scale of 1 percent lets the WebView choose
            // the zoom level to fit the page.
            webView.setInitialScale(1);
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            progressWheel.setBarColor(getColorSchemeModel().getButtDefaultBG());
            // The bridge name "Android" must match the object called in the script run on page
            // finish.
            webView.addJavascriptInterface(new JavaScripLoadListener(
                    progressWheelWrapper), "Android");
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    progressWheelWrapper.setVisibility(View.VISIBLE);
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {

                    // The script is read again on every finished page, including later
                    // navigations.
                    script = webModel.getStyleScript();
                    if (script != null) {

                        // The style script is placed directly before the callback call, so its
                        // text has to end where a new statement can begin, for example with a
                        // semicolon.
                        webView.loadUrl("javascript:" + script
                                + "(function() {Android.loadingFinished();})();");
                    } else {
                        webView.loadUrl("javascript:(function() {Android.loadingFinished();})();");
                    }


                    super.onPageFinished(view, url);
                }
            });

            // Kept final so the key listener can compare history entries with the start URL.
            final String url = webModel.getUrl();
            webView.loadUrl(url);
            if (webView.isFocusable()) {
                webView.requestFocus();
            }
            webView.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean result = false;
                    if (webView.isFocusable()) { // make sure action is for the proper component
                        // Back acts on its key down only, so one press goes back one page. It is
                        // consumed only when history exists and the page after going back is not
                        // the start URL. Otherwise the key falls through to the host's back
                        // handling.
                        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)
                                && webView.canGoBack()) {
                            // goBack is asynchronous: the page it leads to is read from the history first.
                            WebBackForwardList history = webView.copyBackForwardList();
                            // canGoBack makes index current-1 valid. Example: with history [start,
                            // A, B] at index 2, this reads A, which is not the start URL, so the
                            // key is consumed. Going back from A reads start instead, so after
                            // goBack the key also reaches the host.
                            String currUrl = history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl();
                            webView.goBack();
                            if (currUrl != null) {
                                if (!currUrl.equals(url)) {
                                    result = true;
                                }
                            }
                        }
                    }
                    return result;
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The bound views are cleared once the view hierarchy is gone.
        ButterKnife.reset(this);
    }

    /**
     * Reached from page JavaScript as "Android"; it holds the overlay to hide.
     */
    private class JavaScripLoadListener {

        private View view;

        public JavaScripLoadListener(View view) {
            this.view = view;
        }

        @JavascriptInterface
        public void loadingFinished() {
            // Bridge calls do not arrive on the UI thread, so the task is used to touch the view
            // in onPostExecute.
            new QuickTimer().execute();
        }

        class QuickTimer extends AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // A short 100 ms delay before the overlay is hidden.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // If interrupted, the error is logged and the overlay is still hidden.
                    UALogger.logException(TAG, e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // INVISIBLE hides the overlay but keeps its layout space.
                view.setVisibility(View.INVISIBLE);
                super.onPostExecute(result);
            }
        }
    }
}
