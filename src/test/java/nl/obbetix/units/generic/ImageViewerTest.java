/*
 * Robolectric tests of the full-screen image viewer, UAFragImageViewer. Each test resets the API
 * server and starts the app. It then reaches the viewer in one of two ways: by opening the
 * "Harbour Office" entry in Locations and tapping its carousel, or by handing openViewer a list of
 * UAImagePair. The checks read the "n of m" title bar and the image title from its TextSwitcher,
 * and trigger actions through menu item 1 and a choice dialog. Share intents are unwrapped from
 * the chooser, and waits go through waitFor so that both the app's clock and real time advance.
 */
package nl.obbetix.units.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import nl.obbetix.AppDriver;
import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.api.ApiServer;
import nl.obbetix.model.UAImagePair;
import nl.obbetix.model.UAModel;
import nl.obbetix.units.Unit;

/**
 * The full-screen image viewer, reached from a list item's images: paging, its titles, saving and
 * sharing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ImageViewerTest {

    private Template template;

    @Before
    public void setUp() {
        ApiServer.reset();
        template = AppDriver.startApp().get();
    }

    @Test
    public void severalImagesShowCarouselAndOneImageOpensLarge() {
        openItem("Harbour Office");
        // An item with several images shows the carousel and hides the single large image.
        assertEquals(View.VISIBLE, template.findViewById(R.id.lud_carousel).getVisibility());
        assertEquals(View.GONE, template.findViewById(R.id.lud_image).getVisibility());

        // The next arrow moves on to an item that has only one image, so the large image shows
        // instead of the carousel.
        template.findViewById(R.id.lud_next_arrow).performClick();
        assertEquals(View.GONE, template.findViewById(R.id.lud_carousel).getVisibility());
        final View image = template.findViewById(R.id.lud_image);
        // The image takes its click listener only once it has loaded, so the test waits for that
        // before tapping it.
        waitFor("the image to load", image::hasOnClickListeners);
        image.performClick();
        AppDriver.idleFor(500);
        assertTrue(AppDriver.currentUnit(template) instanceof UAFragImageViewer);
        assertEquals("1 of 1", AppDriver.title(template));
        assertEquals("City Museum", imageTitle());
    }

    /** The carousel opens the viewer at the tapped image. */
    @Test
    public void viewerPagesWithCountAndImageTitle() {
        openItem("Harbour Office");
        openFromCarousel(0);
        assertEquals("1 of 3", AppDriver.title(template));
        assertEquals("The quay", imageTitle());

        ViewPager pager = (ViewPager) template.findViewById(R.id.iu_view_pager);
        pager.setCurrentItem(1);
        AppDriver.idleFor(300);
        assertEquals("2 of 3", AppDriver.title(template));
        assertEquals("The office", imageTitle());
        // an image without its own title shows the item's
        pager.setCurrentItem(2);
        AppDriver.idleFor(300);
        assertEquals("3 of 3", AppDriver.title(template));
        assertEquals("Harbour Office", imageTitle());
    }

    /** The title bar shown with the bars is the one of the image shown, if it has one. */
    @Test
    public void titleBarFollowsTheImagesTitles() {
        // The first image has an empty title and the third a null one. Both leave the title bar
        // hidden, while the middle image's title shows it.
        openViewer(new UAImagePair("", null, ApiServer.BASE_URL + "images/image1.png"),
                new UAImagePair("The office", null, ApiServer.BASE_URL + "images/image2.png"),
                new UAImagePair(null, null, ApiServer.BASE_URL + "images/image3.png"));
        View bar = template.findViewById(R.id.iu_image_title_wrapper);
        assertTrue(bar.getVisibility() != View.VISIBLE);

        ViewPager pager = (ViewPager) template.findViewById(R.id.iu_view_pager);
        pager.setCurrentItem(1);
        showBarsAgain(pager);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.VISIBLE, template.findViewById(R.id.iu_image_title).getVisibility());
        assertEquals("The office", imageTitle());

        pager.setCurrentItem(2);
        showBarsAgain(pager);
        assertEquals(View.GONE, bar.getVisibility());
    }

    /** The saved file takes its source's name: a URL's path without its query, or a local photo's. */
    @Test
    public void saveNamesTheFileAfterItsSource() throws Exception {
        // Saving needs external storage to be reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File photo = new File(template.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 8×8 PNG, so the viewer has an actual local image file to save.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The remote image's URL has a query, but the expected file name is image1.png: the query
        // is dropped. The local image keeps its own file name, photo.png.
        openViewer(new UAImagePair("The quay", null, ApiServer.BASE_URL + "images/image1.png?size=large"),
                new UAImagePair("Your photo", photo.getAbsolutePath()));
        final File album = new File(Environment.getExternalStorageDirectory(), "obbetix-demo");
        choose("Save");
        final View decor = template.getWindow().getDecorView();
        waitFor("the snackbar", () -> AppDriver.findText(decor, "The image has been saved.") != null);
        assertTrue(new File(album, "image1.png").isFile());

        ((ViewPager) template.findViewById(R.id.iu_view_pager)).setCurrentItem(1);
        choose("Save");
        // Waits until the file has content, not just until it exists.
        waitFor("the saved photo", () -> new File(album, "photo.png").length() > 0);
    }

    @Test
    public void saveWritesImageAndSnackbarOpensIt() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openItem("Harbour Office");
        openFromCarousel(1);
        choose("Save");
        final View decor = template.getWindow().getDecorView();
        waitFor("the snackbar", () -> AppDriver.findText(decor, "The image has been saved.") != null);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "obbetix-demo/image2.png").isFile());

        AppDriver.clickText(decor, "OPEN IMAGE");
        Intent open = shadowOf(template).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The snackbar's OPEN IMAGE action views a URI that the content resolver reports as
        // image/png.
        assertEquals("image/png", template.getContentResolver().getType(open.getData()));
    }

    @Test
    public void sharesByEmailFacebookAndTwitter() {
        openItem("Harbour Office");
        openFromCarousel(0);
        String source = ApiServer.BASE_URL + "images/image1.png";

        choose("E-mail");
        // Each choice starts its own chooser, and chosen() takes them in the order they were
        // started.
        Intent mail = chosen();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("Image from ObbeTix: The quay", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail subject carries the image title, and the body ends with the image's source URL.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(source));

        choose("Facebook");
        Uri facebook = chosen().getData();
        assertEquals("www.facebook.com", facebook.getHost());
        assertEquals(source, facebook.getQueryParameter("u"));

        choose("Twitter");
        Uri twitter = chosen().getData();
        assertEquals("twitter.com", twitter.getHost());
        assertEquals(source, twitter.getQueryParameter("url"));
    }

    @Test
    public void shareChoicesFollowTheFeatures() throws Exception {
        UAModel model = UAModel.getInstance(template);
        JSONObject data = new JSONObject(template.getSharedPreferences("UAModel", Context.MODE_PRIVATE)
                .getString("app_data", null));
        // Turns off Facebook sharing in the stored app data before the item is opened.
        data.getJSONObject("features").getJSONObject("share").put("facebook", false);
        model.storeData(data);

        openItem("Harbour Office");
        openFromCarousel(0);
        shadowOf(template).clickMenuItem(1);
        // Only Facebook is removed; the other choices keep their order.
        assertEquals(Arrays.asList("Save", "E-mail", "Twitter"), AppDriver.dialogTexts());
    }

    // ---- helpers ----

    /**
     * Like AppDriver.waitUntil, but lets the app's clock run too: Picasso hands loaded images on
     * after a delay on its own looper, which runs on that clock.
     */
    private static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is 20 seconds of real time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Each pass advances the app's clock by 50 ms, then sleeps 10 ms of real time so work
            // on other threads can go on.
            AppDriver.idleFor(50);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupted sleep fails the test instead of being ignored.
                throw new AssertionError(e);
            }
        }
    }

    private void openItem(String title) {
        AppDriver.tapDrawerEntry(template, "Locations");
        ListView list = (ListView) template.findViewById(R.id.list_unit_listview);
        // Only rows that are laid out are searched, and a row matches if any of its texts equals
        // the title.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppDriver.texts(list.getChildAt(i)).contains(title)) {
                list.performItemClick(list.getChildAt(i), i, i);
                AppDriver.idleFor(500);
                return;
            }
        }
        throw new AssertionError("no item " + title);
    }

    private void openFromCarousel(int index) {
        ViewGroup carousel = (ViewGroup) template.findViewById(R.id.lud_carousel);
        ((ViewGroup) carousel.getChildAt(0)).getChildAt(index).performClick();
        AppDriver.idleFor(500);
    }

    /** Opens the viewer on these images as the units do. */
    private void openViewer(UAImagePair... images) {
        Bundle args = new Bundle();
        // The images go in as a list under FILP_MODEL_LIST_TAG.
        args.putParcelableArrayList(UAFragImageViewer.FILP_MODEL_LIST_TAG, new ArrayList<>(Arrays.asList(images)));
        ((Unit) AppDriver.currentUnit(template)).navigateTo(new UAFragImageViewer(), args, true, true);
        AppDriver.idleFor(500);
    }

    /** Lets the bars hide by themselves, then taps the image to show them. */
    private void showBarsAgain(ViewPager pager) {
        // Gives the bars 3500 ms of app time to hide before the tap that should bring them back.
        AppDriver.idleFor(3500);
        pager.getChildAt(0).performClick();
        AppDriver.idleFor(300);
    }

    private void choose(String option) {
        // Menu item id 1 opens the dialog of save and share choices, and the choice is picked by
        // its text.
        shadowOf(template).clickMenuItem(1);
        AppDriver.clickText(AppDriver.shownDialog().getWindow().getDecorView(), option);
        AppDriver.idleFor(300);
    }

    /**
     * The image title last set. Robolectric's ViewAnimator shadow keeps its own displayed index,
     * so TextSwitcher.setText always writes the view that getNextView() names.
     */
    private String imageTitle() {
        TextSwitcher title = (TextSwitcher) template.findViewById(R.id.iu_image_title);
        // String.valueOf turns a null text into the string "null", so the result is never null.
        return String.valueOf(((TextView) title.getNextView()).getText());
    }

    private Intent chosen() {
        Intent chooser = shadowOf(template).getNextStartedActivity();
        // The started intent must be a chooser, and the share intent it wraps is returned.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
