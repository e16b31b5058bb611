/*
 * Robolectric tests drive the car stock unit the way a user would: open it from the drawer, pick
 * filter values on the spinner selectors, search, open a car's detail, step through the cars with
 * the arrows and send the enquiry form. Every helper works through the controller and template
 * fields that openSearch sets, so openSearch, or openEmailForm which calls it, must run before any
 * other helper. The expected titles, prices and counts rest on the server data that
 * ApiServer.reset restores before each test. Sent forms are checked through HexonApi.EMAILS.
 */
package nl.obbetix.units.hexon;

import static nl.obbetix.AppDriver.clickText;
import static nl.obbetix.AppDriver.currentUnit;
import static nl.obbetix.AppDriver.dialogTexts;
import static nl.obbetix.AppDriver.idleFor;
import static nl.obbetix.AppDriver.shownDialog;
import static nl.obbetix.AppDriver.texts;
import static nl.obbetix.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Parcel;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import nl.obbetix.AppDriver;
import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.api.ApiServer;
import nl.obbetix.api.HexonApi;
import nl.obbetix.custom.UASpinnerSelector;
import nl.obbetix.model.UserModel;
import nl.obbetix.units.generic.UAFragImageViewer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class HexonTest {

    /**
     * Car titles in the order an unfiltered search lists them; result lists and detail titles are
     * compared against these.
     */
    private static final String ASTRA = "Opel Astra 1.4 Turbo Edition";
    private static final String CORSA = "Opel Corsa 1.3 CDTI";
    private static final String GOLF = "Volkswagen Golf 2.0 TDI Highline";
    private static final String PRIUS = "Toyota Prius 1.8 Hybrid";

    /**
     * Kept so a test can save and tear down the activity; openSearch sets this field and template.
     */
    private ActivityController<Template> controller;
    private Template template;

    @Before
    public void setUp() {
        // Runs before each test so that every test starts from the same car data, whatever the
        // test before it did.
        ApiServer.reset();
    }

    private void openSearch() {
        controller = AppDriver.startApp();
        template = controller.get();
        AppDriver.tapDrawerEntry(template, "Car stock");
        // The drawer tap is followed by a wait because the later lookups need the search screen's
        // views.
        waitUntil("the search screen", () -> currentUnit(template) instanceof UAFragHexon);
    }

    private List<UASpinnerSelector> selectors() {
        // Each child of the filter container is cast to UASpinnerSelector, and the child order
        // gives the index that choose uses: 0 brand, 1 fuel, 2 transmission.
        ViewGroup container = (ViewGroup) template.findViewById(R.id.hexon_filter_container);
        List<UASpinnerSelector> out = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            out.add((UASpinnerSelector) container.getChildAt(i));
        }
        return out;
    }

    /** Chooses an entry of the n-th selector as the user would, and lets the spinner report it. */
    private void choose(int selector, int position) {
        selectors().get(selector).setSelection(position);
        // The idle gives the spinner's selection callback time to run before the next step reads
        // the filters.
        idleFor(100);
    }

    /** Searches and answers the car titles listed. */
    private List<String> search() {
        clickText(template.findViewById(R.id.container), "Search");
        // Both conditions are needed, because the list unit can be current before its ListView can
        // be found.
        waitUntil("the result list", () -> currentUnit(template) instanceof UAFragHexonList
                && template.findViewById(R.id.hexon_list_layout) != null);
        // The extra idle lets the list lay out its rows, since getChildCount only counts rows that
        // already have views.
        idleFor(100);
        ListView list = (ListView) template.findViewById(R.id.hexon_list_layout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row's first text is the car title; the price and the arrow come after it.
            titles.add(texts(list.getChildAt(i)).get(0));
        }
        return titles;
    }

    private void back() {
        template.onBackPressed();
        // The idle gives the back navigation time to finish before the next lookup.
        idleFor(500);
    }

    private void openDetail(int position) {
        ListView list = (ListView) template.findViewById(R.id.hexon_list_layout);
        // The child index doubles as the adapter position, which holds only while the list is
        // scrolled to the top.
        list.performItemClick(list.getChildAt(position), position, 0);
        idleFor(500);
        assertTrue(currentUnit(template) instanceof UAFragHexonDetail);
    }

    private String detailTitle() {
        return texts(template.findViewById(R.id.hexon_detail_description)).get(0);
    }

    @Test
    public void searchListsTheCarsMatchingTheChosenValues() {
        openSearch();
        List<String> firstEntries = new ArrayList<>();
        for (UASpinnerSelector s : selectors()) {
            firstEntries.add(s.getSeletctedField());
        }
        // Before any choice, each selector shows its label entry at position 0, and the brand
        // selector has four entries, so brands sit at positions 1 to 3.
        assertEquals(Arrays.asList("Brand", "Fuel", "Transmission"), firstEntries);
        assertEquals(4, selectors().get(0).getCount());

        choose(0, 1); // Opel; fuel and transmission stay at their first entry
        assertEquals(Arrays.asList(ASTRA, CORSA), search());
        ListView list = (ListView) template.findViewById(R.id.hexon_list_layout);
        // A row shows the title, the price with a euro sign and two decimals, and the arrow.
        assertEquals(Arrays.asList(ASTRA, "€ 12345.00", "›"), texts(list.getChildAt(0)));
    }

    @Test
    public void filterRules() {
        openSearch();
        // With every selector at its label entry, nothing narrows the search and all four cars
        // come back.
        assertEquals(Arrays.asList(ASTRA, CORSA, GOLF, PRIUS), search());
        back();

        // Fuel position 2 keeps only the two diesel cars.
        choose(1, 2); // Diesel
        assertEquals(Arrays.asList(CORSA, GOLF), search());
        back();

        // The screen comes back with every filter at its first entry again.
        assertEquals(Arrays.asList(ASTRA, CORSA, GOLF, PRIUS), search());
        back();

        // Back at the first entry after a choice: no longer narrows.
        choose(0, 2);
        choose(0, 0);
        choose(2, 2); // Automatic
        assertEquals(Arrays.asList(GOLF, PRIUS), search());
        back();

        // One match (the API's single car object) and none.
        choose(0, 3);
        assertEquals(Arrays.asList(PRIUS), search());
        back();
        // Brand position 3 together with Diesel matches no car, yet the result screen still opens,
        // with an empty list.
        choose(0, 3);
        choose(1, 2);
        assertEquals(new ArrayList<String>(), search());
    }

    @Test
    public void detailStepsThroughTheResultsAndOpensTheImages() {
        openSearch();
        search();
        // Position 1 is the second car in result order, so the Corsa.
        openDetail(1);
        assertEquals(CORSA, detailTitle());
        List<String> shown = texts(template.findViewById(R.id.container));
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Details", "Price", "€ 6950.00",
                "Mileage", "98.000", "Colour", "Blauw")));
        // One image: the single image view, no carousel.
        assertEquals(View.VISIBLE, template.findViewById(R.id.hexon_detail_image).getVisibility());

        // The arrows move one car at a time through the result list and wrap around: from the
        // first car (Astra) back to the last (Prius), and from the last forward to the first.
        template.findViewById(R.id.hexon_detail_next_arrow).performClick();
        assertEquals(GOLF, detailTitle());
        template.findViewById(R.id.hexon_detail_prev_arrow).performClick();
        template.findViewById(R.id.hexon_detail_prev_arrow).performClick();
        assertEquals(ASTRA, detailTitle());
        template.findViewById(R.id.hexon_detail_prev_arrow).performClick();
        assertEquals(PRIUS, detailTitle());
        template.findViewById(R.id.hexon_detail_next_arrow).performClick();
        assertEquals(ASTRA, detailTitle());
        assertTrue(texts(template.findViewById(R.id.container)).contains("Zilver metallic"));

        // The Astra has three images, so the carousel is shown instead of the single image view,
        // and its thumbnails sit inside its first child.
        View carousel = template.findViewById(R.id.hexon_detail_carousel);
        assertEquals(View.VISIBLE, carousel.getVisibility());
        ViewGroup thumbs = (ViewGroup) ((ViewGroup) carousel).getChildAt(0);
        assertEquals(3, thumbs.getChildCount());
        thumbs.getChildAt(2).performClick();
        idleFor(500);
        assertTrue(currentUnit(template) instanceof UAFragImageViewer);
        // The image viewer gets the zero-based index of the tapped thumbnail, so the third one
        // gives 2.
        assertEquals(2, currentUnit(template).getArguments().getInt("index"));
    }

    @Test
    public void aDetailRestoredInANewProcessShowsItsCar() {
        openSearch();
        search();
        openDetail(1);
        Bundle state = new Bundle();
        // State is saved before teardown, so the new activity is built from exactly what the old
        // one left behind.
        controller.saveInstanceState(state).pause().stop().destroy();
        // Writing the bundle into a Parcel and reading it back makes the cars go through their
        // Parcelable code, as they do when the process restarts; setDataPosition(0) rewinds the
        // parcel before the read.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        parcel.setDataPosition(0);
        // A new process: no car has been built in it, and the application starts first.
        ReflectionHelpers.setStaticField(ModelHexonCar.class, "context", null);
        RuntimeEnvironment.getApplication().onCreate();
        template = Robolectric.buildActivity(Template.class)
                .setup(parcel.readBundle(Template.class.getClassLoader())).get();
        assertEquals(CORSA, detailTitle());
        assertTrue(texts(template.findViewById(R.id.container)).contains("€ 6950.00"));
    }

    @Test
    public void carsWithoutTitleShowNothingOfThePreviousCar() throws Exception {
        openSearch();
        search();
        // The test changes the cars list in the list unit's arguments in place, and relies on the
        // adapter reading those same objects.
        ArrayList<ModelHexonCar> cars = currentUnit(template).getArguments().getParcelableArrayList("cars");
        cars.set(0, new ModelHexonCar(new JSONObject("{\"title\":\"Opel Astra 100% electric\"}"), template));
        cars.set(1, new ModelHexonCar(new JSONObject("{\"merk\":\"Opel\",\"afbeeldingen\":{\"afbeelding\":[\"x\"]}}"), template));
        ListView list = (ListView) template.findViewById(R.id.hexon_list_layout);
        // Building position 1 in the recycled view of row 0 must leave only the arrow and no
        // thumbnail, because the replacement car at position 1 has a brand and an image entry but
        // no title.
        View row = list.getAdapter().getView(1, list.getChildAt(0), list);
        assertEquals(Arrays.asList("›"), texts(row));
        assertEquals(null, ((ImageView) row.findViewById(R.id.hexon_car_thumb)).getDrawable());

        // Stepping from the title-only car to the car without a title must leave the description
        // empty rather than showing the previous title.
        openDetail(0);
        template.findViewById(R.id.hexon_detail_next_arrow).performClick();
        assertEquals("", ((TextView) template.findViewById(R.id.hexon_detail_description)).getText().toString());
        template.findViewById(R.id.hexon_detail_prev_arrow).performClick();
        // Menu.FIRST opens the enquiry form, and its heading uses the title of the car shown.
        shadowOf(template).clickMenuItem(Menu.FIRST);
        idleFor(500);
        assertTrue(texts(template.findViewById(R.id.container)).contains("Ask about Opel Astra 100% electric"));
    }

    @Test
    public void aReplyAfterLeavingTheFormLeavesTheScreensAlone() {
        openEmailForm();
        field(R.id.hexon_email_telephone).setText("0612345678");
        field(R.id.hexon_email_emailaddress).setText("anna@example.com");
        field(R.id.hexon_email_name).setText("Anna");
        field(R.id.hexon_email_surname).setText("de Vries");
        send();
        // Back is pressed before the send's reply arrives; once the mail is recorded and the app
        // settles, the detail screen must still be the one shown.
        template.onBackPressed();
        waitUntil("the e-mail", () -> HexonApi.EMAILS.size() == 1);
        AppDriver.settle();
        assertTrue(currentUnit(template) instanceof UAFragHexonDetail);
    }

    private void openEmailForm() {
        openSearch();
        search();
        openDetail(0);
        shadowOf(template).clickMenuItem(Menu.FIRST);
        idleFor(500);
        assertTrue(currentUnit(template) instanceof UAFragHexonEmail);
    }

    private EditText field(int id) {
        return (EditText) template.findViewById(id);
    }

    private void send() {
        // Clears earlier toasts, so that the wait after a send only sees a toast from this send.
        ShadowToast.reset();
        clickText(template.findViewById(R.id.container), "Send");
    }

    @Test
    public void emailFormIsPrefilledAndSendsToTheDealer() {
        // The user details are set before the form opens because the form fills its fields from
        // UserModel.
        UserModel user = UserModel.getInstance(RuntimeEnvironment.getApplication());
        user.setFirstname("Anna");
        user.setLastname("de Vries");
        user.setEmail("anna@example.com");
        openEmailForm();

        assertTrue(texts(template.findViewById(R.id.container)).contains("Ask about " + ASTRA));
        assertEquals("Anna", field(R.id.hexon_email_name).getText().toString());
        assertEquals("de Vries", field(R.id.hexon_email_surname).getText().toString());
        assertEquals("anna@example.com", field(R.id.hexon_email_emailaddress).getText().toString());
        field(R.id.hexon_email_telephone).setText("0612345678");
        field(R.id.hexon_email_text).setText("Is it still there?");
        send();

        // The reply to a send is asynchronous, so the test waits for its toast before checking
        // anything.
        waitUntil("the toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Your message has been sent.", ShadowToast.getTextOfLatestToast());
        assertTrue(currentUnit(template) instanceof UAFragHexonDetail);
        assertEquals(1, HexonApi.EMAILS.size());
        Map<String, Object> mail = HexonApi.EMAILS.get(0);
        assertEquals("unit-hexon", mail.get("unit_uid"));
        assertEquals(ASTRA, mail.get("title"));
        assertEquals("Opel", mail.get("brand"));
        assertEquals("45.210", mail.get("kilometers"));
        assertEquals("0612345678", mail.get("phone"));
        assertEquals("Is it still there?", mail.get("comments"));
    }

    @Test
    public void emailFormChecksItsFieldsAndReportsAFailedSend() {
        openEmailForm();
        // Each step gives the message expected for the current field values, the field to fill
        // next and its new value. The phone gets a single space, which passes the app's check,
        // since the next step reports the e-mail field. The address without a domain ending then
        // gets the "not valid" message.
        Object[][] steps = {
                { "Please enter your first name.", R.id.hexon_email_name, "Anna" },
                { "Please enter your surname.", R.id.hexon_email_surname, "de Vries" },
                { "Please enter your phone number.", R.id.hexon_email_telephone, " " },
                { "Please enter your e-mail address.", R.id.hexon_email_emailaddress, "anna@example" },
                { "The e-mail address is not valid.", R.id.hexon_email_emailaddress, "anna@example.com" },
        };
        for (Object[] step : steps) {
            send();
            // The dialog holds exactly the message and an OK button.
            assertEquals(Arrays.asList(step[0], "OK"), dialogTexts());
            // OK is found through the dialog window's decor view, because the dialog does not
            // belong to the activity's view tree.
            clickText(shownDialog().getWindow().getDecorView(), "OK");
            idleFor(100);
            field((Integer) step[1]).setText((String) step[2]);
        }

        // The app takes a blank phone number; the dealer's server refuses it.
        send();
        waitUntil("the toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Sending failed. Please try again.", ShadowToast.getTextOfLatestToast());
        // The refused send records no mail, yet the screen still returns to the detail.
        assertTrue(HexonApi.EMAILS.isEmpty());
        assertTrue(currentUnit(template) instanceof UAFragHexonDetail);
    }
}
