package nl.obbetix.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import nl.obbetix.model.UALanguage;

/**
 * Shares on Twitter: a file through the Twitter app when it is installed, everything else
 * through Twitter's web tweet page (opened in the Twitter app or a browser).
 */
public class TwitterShare extends Share {

    private static final String TWEET_URL = "https://twitter.com/intent/tweet";
    private static final String TWITTER_PACKAGE = "com.twitter.android";

    public TwitterShare(Context context) {
        super(context);
    }

    /**
     * Tweets the app's name and public (proxy) URL.
     */
    public void shareApp() {
        open(TWEET_URL + "?text=" + encode(getAppShareText()));
    }

    /**
     * Tweets the text with the image file attached. Without the Twitter app the web page cannot
     * take a file, so only the text is tweeted.
     */
    public void shareWithImageFromFile(String text, File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.setPackage(TWITTER_PACKAGE);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if (intent.resolveActivity(context.getPackageManager()) != null) {
            start(intent, getLanguageString(UALanguage.UALang.images_alert_share_Twitter));
        } else {
            open(TWEET_URL + "?text=" + encode(text));
        }
    }

    /**
     * Tweets the text with the image's URL.
     */
    public void shareWithImageFromUrl(String text, String url) {
        open(TWEET_URL + "?text=" + encode(text) + "&url=" + encode(url));
    }

    private void open(String url) {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                getLanguageString(UALanguage.UALang.images_alert_share_Twitter));
    }
}
