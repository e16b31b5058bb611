package nl.obbetix.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import nl.obbetix.model.UALanguage;

/**
 * Shares by text message through the user's SMS app.
 */
public class SmsShare extends Share {

    public SmsShare(Context context) {
        super(context);
    }

    /**
     * A message with the app's name and public (proxy) URL; the user picks the recipient.
     */
    public void shareApp() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        intent.putExtra("sms_body", getAppShareText());
        start(intent, getLanguageString(UALanguage.UALang.general_sms_title));
    }
}
