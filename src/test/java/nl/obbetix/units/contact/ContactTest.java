/*
 * Robolectric tests of the Contact unit, driven through the list it fills. Each test resets the
 * API server, starts the app and opens Contact from the drawer. The contact rows sit at list
 * positions 0 and 1, the newsletter form at 2 and the notification switch at 3, all fetched
 * through row(). Outcomes are checked on the views, in the requests ContactApi recorded, in the
 * default shared preferences and in the intents the activity started.
 */
package nl.obbetix.units.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nl.obbetix.AppDriver;
import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.api.ApiServer;
import nl.obbetix.api.ContactApi;
import nl.obbetix.model.UAModel;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ContactTest {

    private Template template;

    @Before
    public void setUp() {
        // Runs before every test, so each test starts from the reset server and a newly started
        // app.
        ApiServer.reset();
        template = AppDriver.startApp().get();
    }

    /**
     * Opens the unit the way a user does; the cast fails the test if the drawer entry shows any
     * other unit.
     */
    private UAFragContact open() {
        AppDriver.tapDrawerEntry(template, "Contact");
        return (UAFragContact) AppDriver.currentUnit(template);
    }

    /**
     * Looked up on every call, so calls made after navigating back get the list that is in the
     * activity at that moment.
     */
    private ListView list() {
        return (ListView) template.findViewById(R.id.contactList);
    }

    /** The list's row (contact or footer) at a position, as the list builds it. */
    private View row(int position) {
        ListView list = list();
        // With a null convertView the adapter builds or returns the row even when it is not laid
        // out on screen. Once footers are added, ListView wraps its adapter, and the wrapper hands
        // back the footer view itself for a footer position. A form edited through row(2) is
        // therefore the one the unit uses.
        return list.getAdapter().getView(position, null, list);
    }

    private View newsletter() {
        // Position 2 is the first slot after the two contact rows.
        return row(2);
    }

    private void waitForDialog(String text) {
        AppDriver.waitUntil("alert " + text, () -> AppDriver.dialogTexts().contains(text));
        // Dismissing matters because the next waitForDialog or shownDialog call must see the
        // following dialog, not this one.
        AppDriver.shownDialog().dismiss();
    }

    @Test
    public void listShowsContactsWithMapImageWhenTheyHaveCoordinates() {
        open();
        // The first contact is taken from the laid-out children, because its map image loads into
        // the view that is on screen.
        View first = list().getChildAt(0);
        // The first contact has eight texts, including two phone numbers. The second contact,
        // checked below, has seven.
        assertEquals(Arrays.asList("ObbeTix Head Office", "Damrak 1", "1012 LG Amsterdam", "The Netherlands",
                "+31 20 123 4567", "+31 6 12345678", "info@obbetix.example", "Open Monday to Friday, 9:00 to 17:00."),
                AppDriver.texts(first));
        TextView email = (TextView) first.findViewById(R.id.contactLVEmail);
        // If the e-mail text has no link span, links[0] throws and the test fails.
        URLSpan[] links = ((Spanned) email.getText()).getSpans(0, email.length(), URLSpan.class);
        assertEquals("mailto:info@obbetix.example", links[0].getURL());
        ImageView map = (ImageView) first.findViewById(R.id.contactLVMap);
        assertEquals(View.VISIBLE, map.getVisibility());
        // The map image appears only once its drawable has loaded, so the test waits for it
        // instead of checking it at once.
        AppDriver.waitUntil("the map image", () -> map.getDrawable() != null);

        View second = row(1);
        assertEquals(Arrays.asList("ObbeTix Service Desk", "Coolsingel 40", "3011 AD Rotterdam", "The Netherlands",
                "+31 10 765 4321", "service@obbetix.example", "Visits by appointment only."), AppDriver.texts(second));
        // A contact without coordinates hides its map image completely (GONE), not just invisibly.
        assertEquals(View.GONE, second.findViewById(R.id.contactLVMap).getVisibility());
    }

    @Test
    @Config(qualifiers = "w360dp-h1600dp") // tall enough that the list lays out its footers
    public void mapOpensContactMapAndBackReturnsToTheListWithItsFooters() {
        open();
        list().getChildAt(0).findViewById(R.id.contactLVMap).performClick();
        // Leaves time for the fragment change to the map unit to finish.
        AppDriver.idleFor(1000);
        assertTrue(AppDriver.currentUnit(template) instanceof UAFragContactMap);
        MapView map = (MapView) template.findViewById(R.id.contactMap);
        // The map view's only text is the marker label: a bullet before the contact's name.
        assertEquals(Arrays.asList("\u25CF ObbeTix Head Office"), AppDriver.texts(map));

        template.onBackPressed();
        AppDriver.idleFor(1000);
        assertTrue(AppDriver.currentUnit(template) instanceof UAFragContact);
        // Exactly 3 shows that after returning, the rebuilt list has its footers, with none
        // missing and none repeated.
        assertEquals(3, list().getFooterViewsCount());
        assertTrue(AppDriver.texts(newsletter()).contains("Sign up for our newsletter, or send us your question."));
    }

    @Test
    public void newsletterSendsEmailAndComment() {
        open();
        View form = newsletter();
        ((TextView) form.findViewById(R.id.contactNewsletterEmail)).setText("anna@example.org");
        ((TextView) form.findViewById(R.id.contactNewsletterBody)).setText("Please call me back.");
        form.findViewById(R.id.contactSendBtn).performClick();
        waitForDialog("Your request has been sent.");
        assertEquals(1, ContactApi.newsletter.size());
        assertEquals("anna@example.org", ContactApi.newsletter.get(0).get("email"));
        assertEquals("Please call me back.", ContactApi.newsletter.get(0).get("comment"));
        assertEquals("unit-contact", ContactApi.newsletter.get(0).get("unit_uid"));
        assertEquals("", ((TextView) form.findViewById(R.id.contactNewsletterEmail)).getText().toString());
    }

    @Test
    public void newsletterWithoutEmailOrRefusedShowsItsAlert() {
        open();
        View form = newsletter();
        form.findViewById(R.id.contactSendBtn).performClick();
        waitForDialog("Please enter a valid e-mail address.");

        ((TextView) form.findViewById(R.id.contactNewsletterEmail)).setText("not-an-address");
        form.findViewById(R.id.contactSendBtn).performClick();
        waitForDialog("Sending failed. Please try again.");
        assertTrue(ContactApi.newsletter.isEmpty());
        assertEquals("not-an-address", ((TextView) form.findViewById(R.id.contactNewsletterEmail)).getText().toString());
    }

    @Test
    public void locationButtonPutsCurrentAddressIntoComment() {
        open();
        View form = newsletter();
        TextView comment = (TextView) form.findViewById(R.id.contactNewsletterBody);
        comment.setText("Meet me at");
        form.findViewById(R.id.contactLocationBtn).performClick();
        // The address lookup finishes later, so the test waits for the text to appear rather than
        // reading it right after the tap.
        AppDriver.waitUntil("the address", () -> comment.getText().toString().contains("Prinsengracht"));
        // Because the comment already held text, the address goes on a new line after it.
        assertEquals("Meet me at\nPrinsengracht 263, 1016 GV Amsterdam, Netherlands", comment.getText().toString());

        // A second tap does not add the same address again.
        form.findViewById(R.id.contactLocationBtn).performClick();
        AppDriver.idleFor(500);
        // Any dialog the second lookup shows must close before the comment is compared. Otherwise
        // the check could run before the second result arrives.
        AppDriver.waitUntil("the dialog to close", () -> AppDriver.shownDialog() == null);
        assertEquals("Meet me at\nPrinsengracht 263, 1016 GV Amsterdam, Netherlands", comment.getText().toString());
    }

    @Test
    public void locationWithoutAddressPutsItsCoordinates() {
        Location sea = new Location(LocationManager.GPS_PROVIDER);
        sea.setLatitude(53.5);
        sea.setLongitude(3.0);
        // The last known GPS fix is set on the shadow LocationManager before the unit opens. It is
        // a point with no address, so the unit falls back to coordinates.
        shadowOf((LocationManager) template.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, sea);
        open();
        View form = newsletter();
        TextView comment = (TextView) form.findViewById(R.id.contactNewsletterBody);
        form.findViewById(R.id.contactLocationBtn).performClick();
        AppDriver.waitUntil("the coordinates", () -> comment.getText().length() > 0);
        // The coordinates are written with five decimals each: 53.5 becomes 53.50000 and 3.0
        // becomes 3.00000. There is no leading newline because the comment was empty.
        assertEquals("53.50000, 3.00000", comment.getText().toString());
    }

    @Test
    public void pushSwitchStoresChoiceTellsApiAndGoesBackOnFailure() {
        open();
        SwitchButton push = (SwitchButton) row(3).findViewById(R.id.contactNotifSwitch);
        // The switch starts checked.
        assertTrue(push.isChecked());
        push.setChecked(false);
        waitForDialog("You will no longer get notifications from ObbeTix Demo.");
        String device = UAModel.getInstance(template).getDeviceUid();
        assertEquals(Boolean.FALSE, ContactApi.notifications.get(device));
        // The default of true means this passes only if false was actually stored under the key.
        assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(template)
                .getBoolean("contact-notif", true));

        // The server no longer knows the device: the switch and the stored choice go back.
        ApiServer.state().devices.clear();
        push.setChecked(true);
        waitForDialog("Notifications could not be turned on.");
        // After the failure the switch flips back to unchecked, and both the stored choice and the
        // server's value stay false.
        assertFalse(push.isChecked());
        assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(template)
                .getBoolean("contact-notif", true));
        assertEquals(Boolean.FALSE, ContactApi.notifications.get(device));
    }

    @Test
    public void shareButtonsShareTheAppByEachChannel() {
        open();
        // Tapping this button is what lets the test find the share buttons.
        template.findViewById(R.id.replacementButton).performClick();
        AppDriver.idleFor(100);
        List<String> shared = new ArrayList<>();
        for (int id : new int[]{R.id.contactShareSms, R.id.contactShareTwitter, R.id.contactShareFacebook,
                R.id.contactShareEmail}) {
            template.findViewById(id).performClick();
            AppDriver.idleFor(100);
            // Each button starts a chooser, and the actual share intent is wrapped in the
            // chooser's EXTRA_INTENT. The results are collected in button order: SMS, Twitter,
            // Facebook, e-mail.
            Intent chooser = shadowOf(template).getNextStartedActivity();
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            shared.add(share.toUri(0));
        }
        // The app's name and link, URL-encoded as the share intents carry them.
        String text = "ObbeTix%20Demo%20http%3A%2F%2F127.0.0.1%3A18080%2Fproxy%2Fa4-demo-app";
        // For intents with extras, toUri(0) adds an #Intent;…;end section. The SMS body and the
        // mail text sit in that section, so those two are matched by prefix and contains. The
        // Twitter and Facebook URIs are matched exactly.
        assertTrue(shared.get(0), shared.get(0).startsWith("smsto:") && shared.get(0).contains("sms_body=" + text));
        assertEquals("https://twitter.com/intent/tweet?text=" + text, shared.get(1));
        assertEquals("https://www.facebook.com/sharer/sharer.php?u=http%3A%2F%2F127.0.0.1%3A18080%2Fproxy%2Fa4-demo-app",
                shared.get(2));
        assertTrue(shared.get(3), shared.get(3).startsWith("mailto:") && shared.get(3).contains("TEXT=" + text));
    }

    @Test
    public void shareButtonsShowOnlyWhereFeaturesAllow() throws Exception {
        JSONObject app = new JSONObject(template.getSharedPreferences("UAModel", Context.MODE_PRIVATE)
                .getString("app_data", null));
        // Turns off SMS and Twitter sharing in the stored app data. This happens before open(), so
        // the change is in place when the unit is shown.
        app.getJSONObject("features").getJSONObject("share").put("sms", false).put("twitter", false);
        UAModel.getInstance(template).storeData(app);
        open();
        assertEquals(View.GONE, template.findViewById(R.id.contactShareSms).getVisibility());
        assertEquals(View.GONE, template.findViewById(R.id.contactShareTwitter).getVisibility());
        assertEquals(View.VISIBLE, template.findViewById(R.id.contactShareFacebook).getVisibility());
        assertEquals(View.VISIBLE, template.findViewById(R.id.contactShareEmail).getVisibility());
    }
}
