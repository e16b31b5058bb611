package nl.obbetix.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import nl.obbetix.model.UAModel;
import nl.obbetix.model.UALanguage;

/**
 * What the share classes have in common: the app's share text, texts from the language file
 * and starting the sharing app.
 */
abstract class Share {

    protected final Context context;

    Share(Context context) {
        this.context = context;
    }

    protected String getLanguageString(UALanguage.UALang key) {
        return UAModel.getInstance(context).getLanguage().getString(key);
    }

    /**
     * The text that shares the app: its name and the public (proxy) URL.
     */
    protected String getAppShareText() {
        UAModel model = UAModel.getInstance(context);
        return model.getAppName() + " " + model.getProxyUrl();
    }

    /**
     * Lets the user pick the app that shares, under the given title.
     */
    protected void start(Intent intent, String chooserTitle) {
        Intent chooser = Intent.createChooser(intent, chooserTitle);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    protected static String encode(String text) {
        return Uri.encode(text == null ? "" : text);
    }
}
