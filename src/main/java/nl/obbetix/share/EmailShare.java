package nl.obbetix.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;

import nl.obbetix.model.UAModel;
import nl.obbetix.model.UALanguage;

/**
 * Shares by e-mail through the user's e-mail app.
 */
public class EmailShare extends Share {

    public EmailShare(Context context) {
        super(context);
    }

    /**
     * A mail with the app's name as subject and its name and URL as text.
     */
    public void shareApp() {
        sendMail(UAModel.getInstance(context).getAppName(), getAppShareText(), null);
    }

    /**
     * A mail with the file attached as the given MIME type. A null chooserTitle uses the
     * language file's e-mail share title.
     */
    public void shareFromFile(File file, String mime, String subject, String text, String chooserTitle)
            throws FileNotFoundException {
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException(file == null ? "null" : file.getAbsolutePath());
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mime);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Offer e-mail apps only.
        intent.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));

        start(intent, chooserTitle(chooserTitle));
    }

    /**
     * A mail that links to the file at url: the link follows the text. The MIME type is that of
     * the linked file; a link needs no attachment type.
     */
    public void shareFromUrl(String url, String mime, String subject, String text, String chooserTitle) {
        String body = text == null || text.isEmpty() ? url : text + "\n\n" + url;
        sendMail(subject, body, chooserTitle);
    }

    private void sendMail(String subject, String text, String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        start(intent, chooserTitle(chooserTitle));
    }

    private String chooserTitle(String chooserTitle) {
        return chooserTitle != null ? chooserTitle
                : getLanguageString(UALanguage.UALang.images_alert_share_email);
    }
}
