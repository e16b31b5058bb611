package nl.obbetix.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import nl.obbetix.model.UAModel;
import nl.obbetix.model.UALanguage;

/**
 * Shares on Facebook through its web share page (opened in the Facebook app or a browser).
 */
public class FacebookShare extends Share {

    private static final String SHARER_URL = "https://www.facebook.com/sharer/sharer.php";

    public FacebookShare(Context context) {
        super(context);
    }

    /**
     * Shares the app's public (proxy) URL.
     */
    public void shareApp() {
        open(SHARER_URL + "?u=" + encode(UAModel.getInstance(context).getProxyUrl()));
    }

    /**
     * Shares the image at imageUrl. The share page takes one URL and a quote, so the quote
     * carries the name, the description, the caption and the link.
     */
    public void shareWithImageFromUrl(String name, String description, String caption, String imageUrl, String link) {
        StringBuilder quote = new StringBuilder();
        for (String part : new String[]{name, description, caption, link}) {
            if (part != null && !part.isEmpty()) {
                if (quote.length() > 0) {
                    quote.append('\n');
                }
                quote.append(part);
            }
        }
        String shared = imageUrl != null && !imageUrl.isEmpty() ? imageUrl : link;
        open(SHARER_URL + "?u=" + encode(shared) + "&quote=" + encode(quote.toString()));
    }

    private void open(String url) {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                getLanguageString(UALanguage.UALang.images_alert_share_facebook));
    }
}
