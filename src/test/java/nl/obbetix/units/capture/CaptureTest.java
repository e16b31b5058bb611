/*
 * Robolectric tests that drive the photo capture units through the drawer and play the camera app
 * by writing a generated JPEG to the URI the app asks for. They then check the preview and each
 * share choice: save, e-mail, Facebook and Twitter. Every test starts with ApiServer.reset() and a
 * newly started Template. The helpers chain together: openPreview taps "Photo" and answers the
 * camera, choose opens the share dialog through menu item 1 and taps an entry, and sharedIntent
 * unwraps the chooser the app starts. The jpeg field keeps the last photo's bytes so that files,
 * streams and uploads can be compared byte for byte.
 */
package nl.obbetix.units.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import nl.obbetix.AppDriver;
import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.api.ApiServer;
import nl.obbetix.api.CaptureApi;
import nl.obbetix.model.UAModel;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class CaptureTest {

    /**
     * Used in file names: the saved photo is expected at <external
     * storage>/obbetix-demo/obbetix-demo.jpg and the cached one at <external
     * cache>/obbetix-demo.jpg.
     */
    private static final String SLUG = "obbetix-demo";

    private Template template;
    /**
     * Set only by answerCamera when takePhoto is true, so it stays null until a test has answered
     * the camera with a photo.
     */
    private byte[] jpeg;

    @Before
    public void setUp() throws Exception {
        // Called before startApp, so the app's startup requests reach the server after the reset
        // and not before it.
        ApiServer.reset();
        template = AppDriver.startApp().get();
    }

    @Test
    public void messageUnitShowsMessageAndTakesPhotoOnTap() throws Exception {
        AppDriver.tapDrawerEntry(template, "Photo");
        View root = template.findViewById(R.id.container);
        assertTrue(AppDriver.texts(root).contains("Take a photo and share it with your friends."));
        // The Photo unit only shows its message; nextCamera finds no image-capture request until
        // "Take a photo" is tapped.
        assertNull(nextCamera());

        AppDriver.clickText(root, "Take a photo");
        answerCamera(Activity.RESULT_OK, true);
        assertPreviewShowsPhoto();
    }

    @Test
    public void cameraUnitTakesPhotoAtOnce() throws Exception {
        AppDriver.tapDrawerEntry(template, "Camera");
        // Unlike "Photo", the Camera entry starts the capture with no tap, so the camera is
        // answered straight after the drawer tap.
        answerCamera(Activity.RESULT_OK, true);
        assertPreviewShowsPhoto();
    }

    @Test
    public void saveWritesPhotoToStorageAndOffersOpen() throws Exception {
        // Storage is reported as mounted before Save is chosen; the test then expects the file
        // under the external storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openPreview();
        choose("Save");
        // The snackbar appears later, so waitUntil polls the whole decor view until its OPEN
        // action is there.
        AppDriver.waitUntil("the snackbar", () -> AppDriver.findText(decor(), "OPEN") != null);
        assertTrue(AppDriver.texts(decor()).contains("The image has been saved."));
        File saved = new File(Environment.getExternalStorageDirectory(), SLUG + "/" + SLUG + ".jpg");
        assertTrue(saved.length() > 0);

        AppDriver.clickText(decor(), "OPEN");
        Intent open = shadowOf(template).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("media", open.getData().getAuthority());
    }

    @Test
    public void emailAttachesPhoto() throws Exception {
        openPreview();
        choose("E-mail");
        Intent mail = sharedIntent();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Photo from ObbeTix Demo", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I took this photo with the ObbeTix Demo app.", mail.getStringExtra(Intent.EXTRA_TEXT));
        // The EXTRA_STREAM URI is mapped back to a file through AppDriver.file, and its bytes must
        // equal the JPEG the camera wrote, unchanged.
        assertArrayEquals(jpeg, read((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void facebookUploadsPhotoAndSharesItsUrl() throws Exception {
        openPreview();
        choose("Facebook");
        // The upload answers in the background; peek waits for a started activity without
        // consuming it, so sharedIntent can still take it.
        AppDriver.waitUntil("the upload and share", () -> shadowOf(template).peekNextStartedActivity() != null);
        Uri sharer = sharedIntent().getData();
        assertEquals("www.facebook.com", sharer.getHost());
        String url = sharer.getQueryParameter("u");
        // The URL is passed as the failure message so a wrong value shows up in the report; it
        // must point under the server's uploads path.
        assertTrue(url, url.startsWith(ApiServer.BASE_URL + "uploads/"));
        assertEquals(1, CaptureApi.photos.size());
        // Fetching the shared URL proves the server serves the exact bytes the camera produced.
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(jpeg, in.readAllBytes());
        }
        // The single upload record must name the unit that sent it.
        assertEquals("unit-capture", CaptureApi.uploads.values().iterator().next().get("unit_uid"));
    }

    @Test
    public void twitterSharesPhotoThroughTwitterApp() throws Exception {
        // Registering a resolver for this exact intent makes the package manager report the
        // Twitter app as installed, with its Composer activity.
        Intent tweet = new Intent(Intent.ACTION_SEND).setType("image/*").setPackage("com.twitter.android");
        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new ActivityInfo();
        twitter.activityInfo.packageName = "com.twitter.android";
        twitter.activityInfo.name = "com.twitter.android.Composer";
        shadowOf(template.getPackageManager()).addResolveInfoForIntent(tweet, twitter);
        openPreview();
        choose("Twitter");
        Intent shared = sharedIntent();
        assertEquals("com.twitter.android", shared.getPackage());
        assertEquals("Taken with the ObbeTix Demo app.", shared.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(jpeg, read((Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void shareChoicesFollowFeatures() throws Exception {
        // Arguments are email, twitter, facebook: with only Twitter on, the dialog must list Save
        // and Twitter, so Save does not depend on these flags.
        setShareFeatures(false, true, false);
        openPreview();
        openShareDialog();
        assertEquals(Arrays.asList("Save", "Twitter"), AppDriver.dialogTexts());
    }

    @Test
    public void cancelledCameraStaysOnUnitAndCanTryAgain() throws Exception {
        AppDriver.tapDrawerEntry(template, "Camera");
        // A cancelled camera writes no file and answers RESULT_CANCELED.
        answerCamera(Activity.RESULT_CANCELED, false);
        // The Camera unit must still be current, and its "Take a photo" text must start a second
        // capture that succeeds.
        assertTrue(AppDriver.currentUnit(template) instanceof UAFragCaptureCamera);
        AppDriver.clickText(template.findViewById(R.id.container), "Take a photo");
        answerCamera(Activity.RESULT_OK, true);
        assertPreviewShowsPhoto();
    }

    @Test
    public void failedUploadSharesNothing() throws Exception {
        openPreview();
        // The devices list is cleared after the preview opens, so only the Facebook upload meets
        // the emptied server state.
        ApiServer.state().devices.clear();
        choose("Facebook");
        // The fixed sleep gives the background request time to answer; the always-true waitUntil
        // then still goes through AppDriver's wait before the assertions run.
        Thread.sleep(1000);
        AppDriver.waitUntil("the upload's answer", () -> true);
        assertNull(shadowOf(template).getNextStartedActivity());
        assertTrue(CaptureApi.photos.isEmpty());
    }

    // ---- helpers ----

    private View decor() {
        // The decor view covers the whole window, including snackbars and dialogs, not only the
        // unit container.
        return template.getWindow().getDecorView();
    }

    /** Plays the camera app: writes a JPEG where EXTRA_OUTPUT asked (if it takes one) and answers. */
    private void answerCamera(int result, boolean takePhoto) throws Exception {
        ShadowActivity.IntentForResult asked = nextCamera();
        assertNotNull("no camera started", asked);
        Uri output = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (takePhoto) {
            // A solid 64 x 48 bitmap compressed at JPEG quality 90 gives small, known bytes; jpeg
            // keeps them as the reference copy.
            Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.rgb(200, 80, 40));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
            jpeg = bytes.toByteArray();
            Files.write(AppDriver.file(template, output).toPath(), jpeg);
        }
        // Empties the started-activity queue before the result arrives, so later checks see only
        // what the result caused.
        while (shadowOf(template).getNextStartedActivity() != null) {
            // Only what the app starts after the camera counts.
        }
        // The result intent is null, so the photo can only reach the app through the EXTRA_OUTPUT
        // file; idleFor lets the app handle the result and navigate.
        shadowOf(template).receiveResult(asked.intent, result, null);
        AppDriver.idleFor(500);
    }

    /** The next image-capture intent the app started, or null. */
    private ShadowActivity.IntentForResult nextCamera() {
        // Each for-result intent passed over is consumed, so a non-capture request seen here is
        // gone for later calls.
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(template).getNextStartedActivityForResult()) != null) {
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(next.intent.getAction())) {
                return next;
            }
        }
        return null;
    }

    private void assertPreviewShowsPhoto() {
        assertTrue(AppDriver.currentUnit(template) instanceof UAFragCapturePreview);
        File photo = new File(template.getExternalCacheDir(), SLUG + ".jpg");
        assertTrue(photo.length() > 0);
        // The preview unit must be current, its cache file non-empty and its image view present.
        assertNotNull(template.findViewById(R.id.capture_preview));
    }

    private void openPreview() throws Exception {
        AppDriver.tapDrawerEntry(template, "Photo");
        AppDriver.clickText(template.findViewById(R.id.container), "Take a photo");
        answerCamera(Activity.RESULT_OK, true);
    }

    /** Taps the preview's share menu item (id 1). */
    private void openShareDialog() {
        // Uses a fake menu item with id 1 instead of touching the real action bar.
        template.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(1));
        AppDriver.waitUntil("the share dialog", () -> AppDriver.shownDialog() != null);
    }

    /** Opens the share menu item and taps a choice. */
    private void choose(String choice) {
        openShareDialog();
        AppDriver.clickText(AppDriver.shownDialog().getWindow().getDecorView(), choice);
    }

    /** The intent the user was asked to pick an app for. */
    private Intent sharedIntent() {
        // The share must arrive wrapped in ACTION_CHOOSER; the call consumes it and returns the
        // wrapped EXTRA_INTENT.
        Intent chooser = shadowOf(template).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private byte[] read(Uri uri) throws Exception {
        // Resolves the URI to a file through AppDriver.file and returns all of its bytes.
        return Files.readAllBytes(AppDriver.file(template, uri).toPath());
    }

    /** Changes the stored app definition's share features, as a new app-get would. */
    private void setShareFeatures(boolean email, boolean twitter, boolean facebook) throws Exception {
        // Reads the app definition JSON saved under "app_data" in the UAModel preferences, which
        // startup must already have stored.
        JSONObject app = new JSONObject(template.getSharedPreferences("UAModel", Context.MODE_PRIVATE)
                .getString("app_data", null));
        app.getJSONObject("features").getJSONObject("share")
                .put("email", email).put("twitter", twitter).put("facebook", facebook);
        // Writes the changed definition back through UAModel, so the preview reads the new share
        // flags.
        UAModel.getInstance(template).storeData(app);
    }
}
