/*
 * Reads the webview unit's settings from its JSON content: the page URL under "url" and an
 * optional script under "script". If reading fails for any reason, such as a missing key, the
 * exception is logged and null is returned, which the fragment treats as having no script.
 */
package nl.obbetix.units.webview;

import android.content.Context;

import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UnitItem;

public class UAModelWebview extends UnitItem {

    private static final String TAG = "WebviewModel.class";
    private static final String URL_TAG = "url";
    private static final String SCRIPT_TAG = "script";

    public UAModelWebview(Context context, String unit) {
        super(context, unit);

    }

    protected String getUrl() {
        String url = null;
        try {
            // Any exception is caught here, so callers only ever see a string or null.
            url = getJsonContentObject().getString(URL_TAG);
        } catch (Exception e) {
            UALogger.logException(TAG, e);
        }
        return url;
    }

    protected String getStyleScript() {
        String script = null;
        try {
            script = getJsonContentObject().getString(SCRIPT_TAG);
        } catch (Exception e) {
            UALogger.logException(TAG, e);
        }

        return script;
    }
}
