/*
 * Robolectric tests for the client card units: the registration form and its photo, the preview,
 * activation by client code, and the registered card with credits, QR scanning, vouchers, deals,
 * the rotated view and the image viewer. Each test resets ApiServer, starts the app, opens "Client
 * card", and runs AppDriver.settle afterwards. Assertions check both the app side (UserModel, the
 * views) and the server side (ClientcardApi.users, photos, usedVouchers). Some tests act as a
 * second phone by sending requests straight through ApiRequest or ApiWithoutPostRequest, which
 * changes the server behind the app's back. retrieveJansen activates the seeded card CC-1001,
 * which later tests build on.
 */
package nl.obbetix.units.clientcard;

import static nl.obbetix.AppDriver.clickText;
import static nl.obbetix.AppDriver.currentUnit;
import static nl.obbetix.AppDriver.dialogTexts;
import static nl.obbetix.AppDriver.shownDialog;
import static nl.obbetix.AppDriver.texts;
import static nl.obbetix.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import nl.obbetix.AppDriver;
import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.api.ApiServer;
import nl.obbetix.api.ClientcardApi;
import nl.obbetix.helpers.ApiRequest;
import nl.obbetix.helpers.ApiWithoutPostRequest;
import nl.obbetix.model.UAModel;
import nl.obbetix.model.UserModel;
import nl.obbetix.units.Unit;
import nl.obbetix.units.generic.UAFragImageViewer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ClientcardTest {

    private Template template;

    @Before
    public void setUp() throws Exception {
        ApiServer.reset();
        template = AppDriver.startApp().get();
        AppDriver.tapDrawerEntry(template, "Client card");
    }

    @After
    public void settle() {
        // Runs after every test, whether it passed or failed.
        AppDriver.settle();
    }

    private View screen() {
        return template.getWindow().getDecorView();
    }

    /**
     * Sets the text directly; no key events or editor actions are fired.
     */
    private void type(int id, String text) {
        ((EditText) template.findViewById(id)).setText(text);
    }

    private void tapDialog(String text) {
        clickText(shownDialog().getWindow().getDecorView(), text);
    }

    /**
     * Copies the bundled image4.png into the app's files directory, replacing any earlier copy, so
     * each call gives a fresh file of that name.
     */
    private File png(String name) throws Exception {
        File file = new File(template.getFilesDir(), name);
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("api-data/images/image4.png")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /** Chooses option 0 (take) or 1 (pick) in the photo dialog and answers the camera or gallery. */
    private void addPhoto(int option) throws Exception {
        template.findViewById(R.id.cc_add_photo_background).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        Intent request = shadowOf(template).getNextStartedActivityForResult().intent;
        Intent result = new Intent();
        if (option == 0) {
            Uri out = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // renameTo moves x.png, so the camera's target file is created in one step; its
            // boolean result is not checked.
            png("x.png").renameTo(AppDriver.file(template, out));
        } else {
            result.setData(Uri.fromFile(png("picked.png")));
        }
        shadowOf(template).receiveResult(request, Activity.RESULT_OK, result);
        AppDriver.idleFor(100);
    }

    private void fillForm() throws Exception {
        // Gives a valid name, e-mail and taken photo, so every form check passes.
        type(R.id.cc_voornaam, "Piet");
        type(R.id.cc_achternaam, "Tester");
        type(R.id.cc_email, "piet@example.com");
        addPhoto(0);
    }

    /**
     * Opens the activation screen, types the code and presses activate; it does not wait for the
     * server's answer.
     */
    private void retrieve(String code) {
        clickText(screen(), "Activate");
        AppDriver.idleFor(500);
        type(R.id.cca_code, code);
        template.findViewById(R.id.cca_btn_activate).performClick();
    }

    private void retrieveJansen() {
        retrieve("CC-1001");
        // Waits for the deal text as well as the unit, so the card's data has been shown and not
        // only the fragment.
        waitUntil("the registered card", () -> currentUnit(template) instanceof UAFragClientcardRegistered
                && texts(screen()).contains("Free coffee"));
        AppDriver.idleFor(500);
    }

    private Map<String, Object> jansen() {
        // The seeded server record for CC-1001; tests read it and change it directly.
        return ClientcardApi.users.get("user-jansen");
    }

    /** Taps the QR button and answers the scanner with the code; gives the scanner's request. */
    private Intent scan(String code) {
        template.findViewById(R.id.ccr_qr_wrapper).performClick();
        Intent scan = shadowOf(template).getNextStartedActivityForResult().intent;
        shadowOf(template).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        return scan;
    }

    private static boolean spinnerShown() {
        // True while any ProgressDialog that was shown is still showing; used to prove no spinner
        // is left after a request.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    @Test
    public void formChecksEachFieldInTurn() throws Exception {
        // Each round presses preview, expects the next message, then fixes one thing: first name,
        // surname, then the invalid e-mail "piet-at-example", then a picked photo. In round 4
        // every field is present but the e-mail is invalid, so the last message shows and fill[4]
        // is null.
        String[] expected = { "Please enter your first name.", "Please enter your surname.",
                "Please enter your e-mail address.", "Please add a photo.", "The e-mail address is not valid." };
        Runnable[] fill = { () -> type(R.id.cc_voornaam, "Piet"), () -> type(R.id.cc_achternaam, "Tester"),
                () -> type(R.id.cc_email, "piet-at-example"), () -> { }, null };
        for (int i = 0; i < expected.length; i++) {
            template.findViewById(R.id.cc_btn_preview).performClick();
            assertEquals(expected[i], ShadowToast.getTextOfLatestToast());
            // Round 3 is handled here because adding a photo can throw, which a Runnable cannot;
            // fill[3] is only an empty placeholder.
            if (i == 3) {
                addPhoto(1);
            } else if (fill[i] != null) {
                fill[i].run();
            }
        }
        assertTrue(currentUnit(template) instanceof UAFragClientcard);
    }

    @Test
    public void takenPhotoIsShown() throws Exception {
        ImageView image = (ImageView) template.findViewById(R.id.cc_add_photo_image);
        // The photo view is hidden until a photo has been added.
        assertEquals(View.GONE, image.getVisibility());
        addPhoto(0);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertNotNull(image.getDrawable());
    }

    @Test
    public void cancelledCameraLeavesThePhotoMissing() {
        type(R.id.cc_voornaam, "Piet");
        type(R.id.cc_achternaam, "Tester");
        type(R.id.cc_email, "piet@example.com");
        template.findViewById(R.id.cc_add_photo_background).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent request = shadowOf(template).getNextStartedActivityForResult().intent;
        // A cancelled camera with null data leaves no photo, so preview stops at the photo check.
        shadowOf(template).receiveResult(request, Activity.RESULT_CANCELED, null);
        template.findViewById(R.id.cc_btn_preview).performClick();
        assertEquals("Please add a photo.", ShadowToast.getTextOfLatestToast());
        assertTrue(currentUnit(template) instanceof UAFragClientcard);
    }

    @Test
    public void previewGivenAnotherUnitsModelGoesBack() {
        Bundle args = new Bundle();
        // Hands the preview the "contact" unit's model under the client card key; the preview is
        // expected to go back to the form.
        args.putParcelable(UAFragClientcard.UNIT_MODEL,
                UAModel.getInstance(template).getUnitModelManager().getUnitModelByType("contact"));
        ((Unit) currentUnit(template)).navigateTo(new UAFragClientcardPreview(), args, true, false);
        AppDriver.idleFor(500);
        assertTrue(currentUnit(template) instanceof UAFragClientcard);
    }

    @Test
    public void previewShowsTheCardWithTheEnteredData() throws Exception {
        fillForm();
        template.findViewById(R.id.cc_btn_preview).performClick();
        AppDriver.idleFor(500);
        assertTrue(currentUnit(template) instanceof UAFragClientcardPreview);
        assertTrue(texts(screen()).containsAll(Arrays.asList("Piet Tester", "piet@example.com", "Activate")));
        // Preview alone registers nobody: the server still holds only the seeded user.
        assertEquals(1, ClientcardApi.users.size());
    }

    @Test
    public void registerCreatesTheUserAndOpensTheRegisteredCard() throws Exception {
        fillForm();
        template.findViewById(R.id.cc_btn_preview).performClick();
        AppDriver.idleFor(500);
        clickText(screen(), "Activate");
        waitUntil("the registered card", () -> currentUnit(template) instanceof UAFragClientcardRegistered);
        AppDriver.idleFor(500);

        UserModel user = UserModel.getInstance(template);
        Map<String, Object> stored = ClientcardApi.users.get(user.getUserUid());
        assertEquals("piet@example.com", stored.get("email"));
        // The server issues CC-2002 to the new user; credits appear padded to three digits ("000",
        // like "025" for 25).
        assertEquals("CC-2002", user.getClientcode());
        assertTrue(ClientcardApi.photos.containsKey(user.getUserUid()));
        assertTrue(texts(screen()).containsAll(Arrays.asList("Piet Tester", "CC-2002", "000",
                "No vouchers available.")));
    }

    @Test
    public void retrieveByCodeOpensTheCardAndAnUnknownCodeGivesItsAlert() {
        // The unknown code CC-9999 gives the alert and leaves the user inactive; the retry reuses
        // the same screen without reopening it.
        retrieve("CC-9999");
        waitUntil("the alert", () -> dialogTexts().contains("This client code is not valid."));
        assertFalse(UserModel.getInstance(template).getActivated());
        tapDialog("OK");

        type(R.id.cca_code, "CC-1001");
        template.findViewById(R.id.cca_btn_activate).performClick();
        waitUntil("the registered card", () -> currentUnit(template) instanceof UAFragClientcardRegistered
                && texts(screen()).contains("Free coffee"));
        assertEquals("user-jansen", UserModel.getInstance(template).getUserUid());
    }

    /** A demo build (empty app uid) from the moment a test says so. */
    @Implements(Resources.class)
    public static class DemoFromNowOn extends ShadowResources {
        /**
         * Static, so it spans tests in the same JVM; the test that sets it clears it again. While
         * true, getText returns "" for R.string.app_uid.
         */
        static boolean demo;
        @RealObject
        private Resources real;

        @Implementation
        public CharSequence getText(int id) {
            // Other ids, and app_uid while demo is false, go to the real method through the
            // reflector's Direct call, which skips this shadow and so does not loop back into it.
            return demo && id == R.string.app_uid ? "" : reflector(Text.class, real).getText(id);
        }

        @ForType(Resources.class)
        interface Text {
            @Direct
            CharSequence getText(int id);
        }
    }

    @Test
    @Config(shadows = DemoFromNowOn.class)
    public void demoSendsNoCodeByTheKeyboardsGoEither() {
        clickText(screen(), "Activate");
        AppDriver.idleFor(500);
        // Set only after the activation screen is open, so startup and navigation still see the
        // real app uid.
        DemoFromNowOn.demo = true;
        type(R.id.cca_code, "CC-1001");
        ((EditText) template.findViewById(R.id.cca_code)).onEditorAction(EditorInfo.IME_ACTION_GO);
        AppDriver.settle();
        // Cleared before the assertions, so a failing assertion cannot leave the demo resource for
        // later tests.
        DemoFromNowOn.demo = false;
        assertTrue(dialogTexts().contains("This does not work in the demo."));
        assertFalse(UserModel.getInstance(template).getActivated());
    }

    @Test
    public void registeredCardTakesOneWordLabelsAndNoBarcode() throws Exception {
        // Reaches the language's private "strings" JSON by reflection and replaces two labels with
        // one-word texts; the server record loses its barcode, yet a barcode image is still
        // expected.
        JSONObject texts = ReflectionHelpers.getField(UAModel.getInstance(template).getLanguage(), "strings");
        texts.put("clientcard_voucher_credits_label", "Credits").put("clientcard_more_credits_label", "More");
        jansen().remove("barcode");
        retrieveJansen();
        assertTrue(texts(screen()).containsAll(Arrays.asList("Credits", "More", "CC-1001")));
        assertNotNull(((ImageView) template.findViewById(R.id.card_barcode)).getDrawable());
    }

    @Test
    public void registeredCardShowsUserCreditsVouchersAndDeals() {
        retrieveJansen();
        // 25 credits are shown as "025".
        assertTrue(texts(screen()).containsAll(Arrays.asList("Jan Jansen", "jan@example.com", "CC-1001",
                "025", "My card", "Deals", "My vouchers", "Cinema ticket", "Free coffee")));
        ImageView photo = (ImageView) template.findViewById(R.id.card_user_pic);
        // The photo and the barcode load later, so both drawables are polled.
        waitUntil("the photo and barcode", () -> photo.getDrawable() != null
                && ((ImageView) template.findViewById(R.id.card_barcode)).getDrawable() != null);
        ListView deals = (ListView) template.findViewById(R.id.ccd_listview);
        // Two deals; the one at position 1 is "Lunch for two".
        assertEquals(2, deals.getAdapter().getCount());
        assertTrue(texts(deals.getAdapter().getView(1, null, deals)).contains("Lunch for two"));
    }

    @Test
    public void cardEnlargesToTheRotatedViewAndBack() {
        retrieveJansen();
        // Expanding opens the rotated unit in landscape; back must restore portrait.
        template.findViewById(R.id.card_expandLayout).performClick();
        AppDriver.idleFor(500);
        assertTrue(currentUnit(template) instanceof UAFragClientcardRotated);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, template.getRequestedOrientation());
        assertTrue(texts(screen()).contains("CC-1001"));
        template.onBackPressed();
        AppDriver.idleFor(500);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, template.getRequestedOrientation());
    }

    @Test
    public void scannedQrCodeAddsCreditsOnce() {
        retrieveJansen();
        // Round 0 credits 10 (25 to 35), and round 1 rescans the same code and must be refused, so
        // the balance stays 35 on both sides.
        for (int round = 0; round < 2; round++) {
            assertEquals("com.dm.zbar.android.scanner.ZBarScannerActivity",
                    scan("QR-CREDITS-10").getComponent().getClassName());
            String alert = round == 0 ? "Credits have been added to your card." : "Code not accepted";
            waitUntil("the alert", () -> dialogTexts().contains(alert));
            tapDialog("OK");
        }
        assertFalse("no spinner is left", spinnerShown());
        assertEquals(35, UserModel.getInstance(template).getCredits());
        assertEquals(35, jansen().get("credits"));
        assertTrue(texts(screen()).contains("035"));
    }

    @Test
    public void voucherSheetUsesAndRemovesAfterConfirming() {
        retrieveJansen();
        ListView vouchers = (ListView) template.findViewById(R.id.ccv_listview);
        // Position 0 is the card; 1 the home voucher, 2 the loyalty voucher.
        vouchers.performItemClick(null, 1, 1);
        AppDriver.idleFor(500);
        assertTrue(texts(template.findViewById(R.id.cc_deal_agreement_root)).containsAll(
                Arrays.asList("Cinema ticket", "One ticket for any film.", "Use", "Remove")));
        clickText(template.findViewById(R.id.cc_deal_agreement_root), "Use");
        // Cancel leaves the voucher unused on the server.
        tapDialog("Cancel");
        assertTrue(ClientcardApi.usedVouchers.isEmpty());
        clickText(template.findViewById(R.id.cc_deal_agreement_root), "Use");
        tapDialog("Use");
        waitUntil("the used voucher to leave the list", () -> !texts(screen()).contains("Cinema ticket"));
        assertTrue(ClientcardApi.usedVouchers.contains("hv-1"));

        // With the home voucher gone, position 1 now holds the loyalty voucher.
        vouchers.performItemClick(null, 1, 1);
        AppDriver.idleFor(500);
        clickText(template.findViewById(R.id.cc_deal_agreement_root), "Remove");
        tapDialog("Yes");
        waitUntil("the removed voucher to leave the list", () -> texts(screen()).contains("No vouchers available."));
        // Removing is not using: lv-1 never reaches usedVouchers.
        assertFalse(ClientcardApi.usedVouchers.contains("lv-1"));
    }

    @Test
    public void voucherGoneFromTheServerGivesTheServerAlert() {
        retrieveJansen();
        ((ListView) template.findViewById(R.id.ccv_listview)).performItemClick(null, 1, 1);
        AppDriver.idleFor(500);
        // Used meanwhile on another phone with the same card.
        ApiWithoutPostRequest.makeRequestForResponse(false, template.getString(R.string.base_api_url)
                + template.getString(R.string.home_use_voucher) + "hv-1", template, "basic", new Handler());
        waitUntil("the other use", () -> ClientcardApi.usedVouchers.contains("hv-1"));
        clickText(template.findViewById(R.id.cc_deal_agreement_root), "Use");
        tapDialog("Use");
        waitUntil("the alert", () -> dialogTexts().contains("The server could not be reached. Please try again later."));
        assertFalse("no spinner is left", spinnerShown());
    }

    @Test
    public void dealIsBoughtOnlyWithTermsAcceptedAndEnoughCredits() {
        retrieveJansen();
        ListView deals = (ListView) template.findViewById(R.id.ccd_listview);
        View root = template.findViewById(R.id.cc_deal_agreement_root);

        // The deal at position 1 is dimmed: tapping its buy button must leave the agreement sheet
        // hidden.
        deals.getAdapter().getView(1, null, deals).findViewById(R.id.dli_deal_purchaseButton).performClick();
        assertTrue("a dimmed deal opens nothing", root.getVisibility() != View.VISIBLE);

        // Position 0 is "Free coffee" at 10 credits; Buy first demands the terms box, then asks
        // for confirmation.
        deals.getAdapter().getView(0, null, deals).findViewById(R.id.dli_deal_purchaseButton).performClick();
        AppDriver.idleFor(500);
        assertTrue(texts(root).containsAll(Arrays.asList("Free coffee", "10 Credits", "Buy")));
        clickText(root, "Buy");
        assertTrue(dialogTexts().contains("Please agree to the terms first."));
        tapDialog("OK");

        ((CheckBox) template.findViewById(R.id.cc_agreement_terms_checkbox)).setChecked(true);
        clickText(root, "Buy");
        assertTrue(dialogTexts().contains("Buy Free coffee for 10 credits?"));
        tapDialog("Buy");
        // Three list items before (card and two vouchers) plus the bought one gives 4; credits
        // drop from 25 to 15.
        waitUntil("the new card with the bought voucher",
                () -> ((ListView) template.findViewById(R.id.ccv_listview)).getAdapter().getCount() == 4);
        assertEquals(15, jansen().get("credits"));
        assertEquals(15, UserModel.getInstance(template).getCredits());
        assertTrue(texts(screen()).contains("015"));
        assertFalse("no spinner is left", spinnerShown());
    }

    @Test
    public void dealNeedsEnoughCredits() throws Exception {
        retrieveJansen();
        // 25 plus 25 gives 50 credits before the other phone's purchase.
        scan("QR-CREDITS-25");
        waitUntil("the alert", () -> dialogTexts().contains("Credits have been added to your card."));
        tapDialog("OK");
        // The same card buys a coffee on another phone: the server holds 40 of the 50 credits.
        JSONObject buy = new JSONObject().put("user_uid", "user-jansen").put("deal_uid", "deal-coffee");
        // Posts the purchase straight to the server; equals(40) compares with an Integer, so the
        // stored credits must be an Integer.
        ApiRequest.makeRequestForResponse(template.getString(R.string.base_api_url)
                + template.getString(R.string.clientcard_buy_deal), template, buy, "basic", new Handler());
        waitUntil("the other purchase", () -> jansen().get("credits").equals(40));

        ListView deals = (ListView) template.findViewById(R.id.ccd_listview);
        // Tries the deal at position 1 after the server's balance has dropped.
        deals.getAdapter().getView(1, null, deals).findViewById(R.id.dli_deal_purchaseButton).performClick();
        AppDriver.idleFor(500);
        ((CheckBox) template.findViewById(R.id.cc_agreement_terms_checkbox)).setChecked(true);
        clickText(template.findViewById(R.id.cc_deal_agreement_root), "Buy");
        tapDialog("Buy");
        waitUntil("the alert", () -> dialogTexts().contains("You do not have enough credits."));
        assertFalse("no spinner is left", spinnerShown());
        // The refused purchase takes nothing: the server keeps 40 and the registered card stays
        // open.
        assertEquals(40, jansen().get("credits"));
        assertTrue(currentUnit(template) instanceof UAFragClientcardRegistered);
    }

    @Test
    public void ownPhotoOpensInTheImageViewer() {
        retrieveJansen();
        // Tapping the user's own picture opens the generic image viewer unit.
        template.findViewById(R.id.card_user_pic).performClick();
        AppDriver.idleFor(500);
        assertTrue(currentUnit(template) instanceof UAFragImageViewer);
    }
}
