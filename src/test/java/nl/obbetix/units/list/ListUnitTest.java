/*
 * Robolectric tests start a fresh app for each test, open the "Locations" or "Map" unit from the
 * drawer, tap rows found by their text, and check the detail's title, rows, arrows, images, action
 * button and menu. Intents started from the detail are read back from the shadow activity; e-mail
 * goes through a chooser, which chosen unwraps. Expected titles and values rest on the data
 * ApiServer.reset restores. Helpers that look views up by id expect the detail to be the shown
 * unit.
 */
package nl.obbetix.units.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nl.obbetix.AppDriver;
import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.api.ApiServer;

/**
 * The list unit: its list, the item detail and the map (list in map mode, and one item's map).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ListUnitTest {

    /**
     * The activity started in setUp, through which every view lookup goes.
     */
    private Template template;

    @Before
    public void setUp() {
        ApiServer.reset();
        template = AppDriver.startApp().get();
    }

    @Test
    public void listShowsItemsInOrderAndTapOpensDetail() {
        AppDriver.tapDrawerEntry(template, "Locations");
        ListView list = (ListView) template.findViewById(R.id.list_unit_listview);
        // Row texts in list order: each title, followed by its subtitle where the item has one;
        // the City Museum has none.
        assertEquals(Arrays.asList("Harbour Office", "Open daily", "City Museum", "Beach Kiosk", "Summer only"),
                AppDriver.texts(list));

        tapListRow(list, "City Museum");
        assertTrue(AppDriver.currentUnit(template) instanceof UAFragListDetail);
        assertEquals("City Museum", AppDriver.title(template));
        // An item without a subtitle hides the subtitle view instead of leaving it empty.
        assertEquals(View.GONE, template.findViewById(R.id.lud_subtitle).getVisibility());

        template.onBackPressed();
        AppDriver.idleFor(500);
        assertEquals("Locations", AppDriver.title(template));
    }

    @Test
    public void detailArrowsStepThroughItemsAndWrap() {
        openDetail("Harbour Office");
        // Previous from the first item wraps to the last one, and next steps forward again. The
        // toolbar title follows the shown item, and a fourth next brings back the subtitle of the
        // last item.
        template.findViewById(R.id.lud_prev_arrow).performClick();
        assertEquals("Beach Kiosk", detailTitle());
        template.findViewById(R.id.lud_next_arrow).performClick();
        assertEquals("Harbour Office", detailTitle());
        template.findViewById(R.id.lud_next_arrow).performClick();
        assertEquals("City Museum", detailTitle());
        assertEquals("City Museum", AppDriver.title(template));
        template.findViewById(R.id.lud_next_arrow).performClick();
        assertEquals(Arrays.asList("Summer only"), AppDriver.texts(template.findViewById(R.id.lud_subtitle)));
    }

    @Test
    public void anItemWithoutImagesShowsNoImageOfTheItemBefore() {
        openDetail("Harbour Office");
        template.findViewById(R.id.lud_next_arrow).performClick();
        View image = template.findViewById(R.id.lud_image);
        // Images are set up later, so the test settles before checking that the City Museum image
        // is clickable.
        AppDriver.settle();
        assertTrue(image.hasOnClickListeners());
        template.findViewById(R.id.lud_next_arrow).performClick();
        // The Beach Kiosk has no images, so the click listener left by the item before must be
        // removed.
        assertFalse(image.hasOnClickListeners());

        template.findViewById(R.id.lud_next_arrow).performClick();
        template.findViewById(R.id.lud_prev_arrow).performClick();
        assertEquals("Beach Kiosk", detailTitle());
        // Reaching the Beach Kiosk again by wrapping forward and stepping back must still leave
        // its carousel hidden.
        assertEquals(View.GONE, template.findViewById(R.id.lud_carousel).getVisibility());
    }

    @Test
    public void detailRowsStartMailDialAndMap() {
        openDetail("Harbour Office");
        View details = template.findViewById(R.id.lud_container);
        List<String> texts = AppDriver.texts(details);
        assertTrue(texts.containsAll(Arrays.asList("Opening hours", "09:00 - 17:00")));
        // HB-01 is in the item's data but not among the texts the detail shows.
        assertFalse(texts.contains("HB-01"));

        // The e-mail row opens a chooser around an ACTION_SENDTO intent with a mailto address.
        tapRow("harbour@example.com");
        Intent mail = chosen(shadowOf(template).getNextStartedActivity());
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("harbour@example.com", mail.getData().getSchemeSpecificPart());

        tapRow("+31 20 555 0101");
        Intent dial = shadowOf(template).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+31 20 555 0101", dial.getData().toString());

        // The geo query keeps the '#' as part of the address: if it started a URI fragment, the
        // scheme-specific part would end before "#2" and the comparison would fail.
        tapRow("Quay 1 #2, Amsterdam");
        Intent map = shadowOf(template).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:0,0?q=Quay 1 #2, Amsterdam", map.getData().getScheme() + ":"
                + map.getData().getSchemeSpecificPart());
    }

    @Test
    public void actionButtonActsOnItsDetail() {
        openDetail("Harbour Office");
        // The action button acts on the item shown: Call dials the Harbour Office, and after one
        // next, E-mail writes to the museum.
        AppDriver.clickText(template.findViewById(R.id.lud_action_wrapper), "Call");
        assertEquals("tel:+31 20 555 0101", shadowOf(template).getNextStartedActivity().getData().toString());

        template.findViewById(R.id.lud_next_arrow).performClick();
        AppDriver.clickText(template.findViewById(R.id.lud_action_wrapper), "E-mail");
        assertEquals("museum@example.com",
                chosen(shadowOf(template).getNextStartedActivity()).getData().getSchemeSpecificPart());
    }

    @Test
    public void listInMapModeShowsLocatedItemsAndMarkerOpensDetail() {
        AppDriver.tapDrawerEntry(template, "Map");
        View map = template.findViewById(R.id.list_map);
        // Only items with a location get a marker, shown as a bullet followed by the title, so two
        // of the items appear.
        assertEquals(Arrays.asList("\u25CF North Station", "\u25CF South Park"), AppDriver.texts(map));

        AppDriver.clickText(map, "\u25CF North Station");
        AppDriver.idleFor(500);
        assertEquals("North Station", detailTitle());
        template.findViewById(R.id.lud_next_arrow).performClick();
        assertEquals("South Park", detailTitle());
        // An item without an action has its action wrapper hidden.
        assertEquals(View.GONE, template.findViewById(R.id.lud_action_wrapper).getVisibility());
        // the detail steps through all items of the list, also those without a location
        template.findViewById(R.id.lud_next_arrow).performClick();
        assertEquals("Mobile Stand", detailTitle());

        template.onBackPressed();
        AppDriver.idleFor(500);
        // Back from a detail opened from a marker returns to the map unit.
        assertEquals("Map", AppDriver.title(template));
    }

    @Test
    public void mapMenuOnlyForItemWithLocationAndItsMarkerReturns() {
        openDetail("Harbour Office");
        // Menu item 1 is the map entry, which exists only while the shown item has a location.
        assertNotNull(menu().findItem(1));
        template.findViewById(R.id.lud_prev_arrow).performClick();
        AppDriver.idleFor(200);
        assertEquals("Beach Kiosk", detailTitle());
        assertNull(menu().findItem(1));

        template.findViewById(R.id.lud_next_arrow).performClick();
        AppDriver.idleFor(200);
        assertNotNull(menu().findItem(1));
        shadowOf(template).clickMenuItem(1);
        AppDriver.idleFor(500);
        View map = template.findViewById(R.id.list_map);
        // From a detail, the map shows only that item's marker under the list unit's title, and
        // tapping the marker opens the detail again.
        assertEquals(Arrays.asList("\u25CF Harbour Office"), AppDriver.texts(map));
        assertEquals("Locations", AppDriver.title(template));

        AppDriver.clickText(map, "\u25CF Harbour Office");
        AppDriver.idleFor(500);
        assertEquals("Harbour Office", detailTitle());
    }

    @Test
    public void anotherUnitFromTheDrawerEmptiesTheBackStack() {
        openDetail("Harbour Office");
        shadowOf(template).clickMenuItem(1);
        AppDriver.idleFor(500);
        // The detail and the map each add a back stack entry, giving two.
        assertEquals(2, template.getSupportFragmentManager().getBackStackEntryCount());

        AppDriver.tapDrawerEntry(template, "Home");
        // Opening another unit from the drawer leaves the back stack empty.
        assertEquals(0, template.getSupportFragmentManager().getBackStackEntryCount());
    }

    // ---- helpers ----

    private void openDetail(String title) {
        AppDriver.tapDrawerEntry(template, "Locations");
        tapListRow((ListView) template.findViewById(R.id.list_unit_listview), title);
    }

    /**
     * Only rows with views are searched. The adapter position is the first visible position plus
     * the child index, and an AssertionError lists the texts shown when no row holds the text.
     */
    private void tapListRow(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppDriver.texts(list.getChildAt(i)).contains(text)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                AppDriver.idleFor(500);
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + AppDriver.texts(list));
    }

    /** Taps the clickable row that holds the text. */
    private void tapRow(String text) {
        View view = AppDriver.findText(template.findViewById(R.id.lud_container), text);
        // The click listener sits on the row, not on the text view, so the loop climbs through
        // parents until it finds one that has a listener.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        AppDriver.idleFor(500);
    }

    private String detailTitle() {
        return AppDriver.texts(template.findViewById(R.id.lud_title)).get(0);
    }

    private android.view.Menu menu() {
        return ((Toolbar) template.findViewById(R.id.toolbar_actionbar)).getMenu();
    }

    /**
     * Checks that the intent is a chooser and returns the intent it wraps in EXTRA_INTENT.
     */
    static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
