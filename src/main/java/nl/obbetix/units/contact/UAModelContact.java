package nl.obbetix.units.contact;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UnitItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contact unit model. Its content holds the contacts, the newsletter text and whether the
 * newsletter form takes a comment.
 */
public class UAModelContact extends UnitItem {

    private static final String TAG = UAModelContact.class.getName();
    private static final String CONTACTS_TAG = "contacts";
    private static final String NEWSLETTER_TEXT_TAG = "newsletter_text";
    private static final String NEWSLETTER_COMMENT_TAG = "newsletter_comment";

    public UAModelContact(Context context, String unit) {
        super(context, unit);
    }

    /**
     * The contacts in the order the API gives them; null when the content has none.
     */
    public List<UAContactItem> getContacts() {
        JSONObject content = getJsonContentObject();
        if (!jsonObjectHasData(content, CONTACTS_TAG, true)) {
            return null;
        }
        List<UAContactItem> contacts = new ArrayList<UAContactItem>();
        try {
            JSONArray array = content.getJSONArray(CONTACTS_TAG);
            for (int i = 0; i < array.length(); i++) {
                contacts.add(new UAContactItem(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }
        return contacts;
    }

    public String getNewsletterText() {
        JSONObject content = getJsonContentObject();
        return jsonPropertyIsValid(content, NEWSLETTER_TEXT_TAG) ? content.optString(NEWSLETTER_TEXT_TAG) : "";
    }

    /**
     * True when the newsletter form also sends a comment (a request to the contact).
     */
    public boolean getNewsletterCommentAllowed() {
        JSONObject content = getJsonContentObject();
        return content != null && content.optBoolean(NEWSLETTER_COMMENT_TAG, false);
    }

    public String getUnitUid() {
        return getUid();
    }
}
