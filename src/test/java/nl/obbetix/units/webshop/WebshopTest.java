/*
 * Robolectric tests run the webshop unit the way a user would, from finding a shop by address
 * through the catalogue, product choices and basket to the contact form, the order overview and
 * payment. Screen steps come from WebshopTestSupport, and the tests check results in the cart and
 * shop data models, obtained with getInstance(null, UNIT). They also check the orders, stock and
 * registered users held by WebshopApi and ClientcardApi. The helpers at the bottom chain these
 * steps. toContactForm leaves two Salami in the basket, which the totals in later tests are built
 * on.
 */
package nl.obbetix.units.webshop;

import static nl.obbetix.units.webshop.WebshopTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import java.util.List;
import java.util.Map;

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
import nl.obbetix.api.ClientcardApi;
import nl.obbetix.api.WebshopApi;
import nl.obbetix.custom.UASpinnerSelector;
import nl.obbetix.model.UserModel;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class WebshopTest {

    /**
     * The activity started in setUp, which every step and lookup uses.
     */
    private Template t;

    @Before
    public void setUp() {
        ApiServer.reset();
        // The cart and shop data come from getInstance rather than from the app start, so setUp
        // empties the basket and out-of-stock marks and sets the transaction flag to 0 before the
        // app starts.
        UAModelShoppingCart.getInstance(null, UNIT).removeItems();
        UAModelShoppingCart.getInstance(null, UNIT).getOutOfStocks().clear();
        UAModelShopData.getInstance(null, UNIT).setTransactionFlag(0);
        t = AppDriver.startApp().get();
    }

    @Test
    public void typedAddressGivesSuggestionsAndChosenOneLoadsShop() {
        AppDriver.tapDrawerEntry(t, "Shop");
        type(t, R.id.catalog_address_box, "Damrak 1");
        ListView list = oneSuggestion(t);
        // rows gives one bracketed line per row. The empty lines of the header and footer are
        // removed, leaving the one suggestion.
        assertEquals("[Damrak 1, 1012 LG Amsterdam, Netherlands]\n", rows(t, R.id.location_suggestion_container).replaceAll("\\[\\]\n", ""));

        // Position 1 is the first suggestion, because position 0 is the list header.
        clickRow(list, 1);
        waitFor(t, UAFragWebshopElements.class);
        assertTrue(rows(t, R.id.webshop_element_list).contains("Pizza"));
        // Choosing a suggestion stores it as the cart's shipping address, postcode included.
        assertEquals("1012 LG", UAModelShoppingCart.getInstance(null, UNIT).getShippingAddress().getPostalCode());
    }

    @Test
    public void addressWithoutPostcodeGivesNoSuggestion() {
        AppDriver.tapDrawerEntry(t, "Shop");
        type(t, R.id.catalog_address_box, "Dam, Amsterdam");
        AppDriver.waitUntil("no result", () -> t.findViewById(R.id.webshop_location_noresult).getVisibility() == View.VISIBLE);
        // An address without a postcode yields no suggestion, so the adapter holds only its header
        // and footer.
        assertEquals("header and footer only", 2, ((ListView) t.findViewById(R.id.location_suggestion_container)).getAdapter().getCount());
        assertTrue(unit(t) instanceof UAFragWebshop);
    }

    @Test
    public void addressNoShopServesGetsNotice() {
        AppDriver.tapDrawerEntry(t, "Shop");
        type(t, R.id.catalog_address_box, "Coolsingel 40, 3011 AD");
        clickRow(oneSuggestion(t), 1);
        // When no shop serves the address, a notice appears and the address screen stays.
        AppDriver.waitUntil("the notice", () -> AppDriver.dialogTexts().contains("No results found."));
        assertTrue(AppDriver.dialogTexts().contains("Notice"));
        assertTrue(unit(t) instanceof UAFragWebshop);
    }

    @Test
    public void myLocationSuggestsTheAddressThereAndLoadsItsShop() {
        AppDriver.tapDrawerEntry(t, "Shop");
        t.findViewById(R.id.webshop_location_button_layout).performClick();
        // The location button fills in the suggestion for the current position, and choosing it
        // loads that shop.
        ListView list = oneSuggestion(t);
        assertEquals("[Prinsengracht 263, 1016 GV Amsterdam, Netherlands]\n", rows(t, R.id.location_suggestion_container).replaceAll("\\[\\]\n", ""));
        clickRow(list, 1);
        waitFor(t, UAFragWebshopElements.class);
        assertEquals("1016 GV", UAModelShoppingCart.getInstance(null, UNIT).getShippingAddress().getPostalCode());
    }

    @Test
    public void storedAddressWithSomeFieldsUnsetIsOffered() {
        // Even with only the city stored, the stored-address button is offered.
        UserModel.getInstance(t).setCity("Amsterdam");
        AppDriver.tapDrawerEntry(t, "Shop");
        assertEquals(View.VISIBLE, t.findViewById(R.id.webshop_address_button_layout).getVisibility());
    }

    @Test
    public void recycledItemRowShowsNothingOfThePreviousItem() throws Exception {
        openShop(t);
        View grid = t.findViewById(R.id.webshop_element_list);
        WebshopItemsAdapter adapter = new WebshopItemsAdapter(List.of(new UAModelItem(new JSONObject("{\"name\":\"Cola\"}")),
                new UAModelItem(new JSONObject())), t, R.layout.webshop_item_widget, null);
        // Position 1 is built in the view returned for the "Cola" item. An item without a name
        // must leave the title empty rather than keep "Cola".
        View row = adapter.getView(1, adapter.getView(0, null, (ViewGroup) grid), (ViewGroup) grid);
        assertEquals("", text(row, R.id.webshop_item_title));
    }

    @Test
    public void catalogueShowsCategoriesItemsFeeHeaderAndSearch() {
        openShop(t);
        assertEquals("Minimum order: \n€ 15.00", text(t, R.id.catalog_delivery_fee_minimum));
        assertEquals("Free delivery from: \n€ 30.00", text(t, R.id.catalog_delivery_fee_lowest));
        // The top level lists the categories, not their products.
        assertEquals("[Pizza]\n[Drinks]\n", rows(t, R.id.webshop_element_list));

        // The search looks through products of every category: an upper-case query still finds
        // Water, a partial word finds Margherita, no match shows the no-result view, and an empty
        // query restores the categories.
        type(t, R.id.webshop_search, "spicy");
        assertEquals("[Salami, spicy, Tomato, mozzarella and salami]\n", rows(t, R.id.webshop_element_list));
        type(t, R.id.webshop_search, "MINERAL");
        assertTrue(rows(t, R.id.webshop_element_list).startsWith("[Water"));
        type(t, R.id.webshop_search, "margh");
        assertTrue(rows(t, R.id.webshop_element_list).startsWith("[Margherita"));
        type(t, R.id.webshop_search, "zzz");
        assertEquals(View.VISIBLE, t.findViewById(R.id.webshop_element_search_noresult).getVisibility());
        type(t, R.id.webshop_search, "");

        tapElement(t, "Drinks");
        waitFor(t, UAFragWebshopElements.class);
        assertTrue(rows(t, R.id.webshop_element_list).contains("Cola"));
        // Inside a category the search box is hidden.
        assertEquals(View.GONE, t.findViewById(R.id.catalog_search_box_wrapper).getVisibility());
    }

    @Test
    public void productChoicesChangePriceAndAddPutsCopyInCart() throws Exception {
        openShop(t);
        openProduct(t, "Pizza", "Margherita");
        List<String> texts = AppDriver.texts(screen(t));
        assertTrue(texts.toString(), texts.containsAll(List.of("Margherita", "€ 7.50", "Details", "Information",
                "Extra cheese", "Extra basil")));
        // An option that is out of stock gets no checkbox, so optionBox finds nothing.
        assertNull("an option out of stock can't be chosen", optionBox(t, "Olives"));

        UASpinnerSelector size = (UASpinnerSelector) t.findViewById(R.id.webshop_variation_spinner);
        assertEquals("Medium", size.getSeletctedField());
        // Choosing Large adds 3.00 to the Margherita's price, and Extra cheese adds 1.00 more, so
        // the addition reads 4.00.
        choose(size, 1);
        assertEquals("Large", size.getSeletctedField());
        assertEquals("(+ € 3.00)", text(t, R.id.webshop_item_price_addition));
        optionBox(t, "Extra cheese").setChecked(true);
        assertEquals("(+ € 4.00)", text(t, R.id.webshop_item_price_addition));

        addToCart(t);
        assertTrue(AppDriver.texts(screen(t)).contains("The product was added to your basket."));
        assertEquals("1", badge(t));
        UAModelItem inCart = UAModelShoppingCart.getInstance(null, UNIT).getItems().get(0);
        // The basket keeps a copy priced at 7.50 + 3.00 + 1.00 = 11.50, while the shown item's
        // choices are reset.
        assertEquals("the shown item's choices were cleared, not the copy's", "11.50", inCart.getPrice());
    }

    @Test
    public void cartListsTotalDeletesAndRefusesOrderUnderMinimum() {
        openShop(t);
        openProduct(t, "Pizza", "Margherita");
        addToCart(t);
        tapBasket(t);
        // A basket row shows the delete mark, the price, then the name and the chosen variations.
        assertEquals("[✕, € 7.50, Margherita, Medium, Thin]\n", rows(t, R.id.webshop_cart_list));
        assertEquals("Total € 7.50", text(t, R.id.webshop_cart_price_label));

        // 7.50 is below the 15.00 minimum, so ordering is refused with a dialog, and OK returns to
        // the catalogue.
        t.findViewById(R.id.webshop_button_order).performClick();
        AppDriver.idleFor(200);
        assertTrue(AppDriver.dialogTexts().contains("Your order is below the minimum amount."));
        clickDialogButton("OK");
        waitFor(t, UAFragWebshopElements.class);
        tapElement(t, "Salami");
        waitFor(t, UAFragWebshopProductDetail.class);
        addToCart(t);
        tapBasket(t);
        // Adding a Salami gives 7.50 + 8.50 = 16.00; deleting the first row removes the Margherita
        // and leaves 8.50.
        assertEquals("Total € 16.00", text(t, R.id.webshop_cart_price_label));
        ListView list = (ListView) t.findViewById(R.id.webshop_cart_list);
        // A fresh row is built for position 0, and its delete button changes the cart itself.
        list.getAdapter().getView(0, null, list).findViewById(R.id.webshop_cart_item_delete).performClick();
        assertEquals("Total € 8.50", text(t, R.id.webshop_cart_price_label));
        assertEquals(1, UAModelShoppingCart.getInstance(null, UNIT).getItems().size());
    }

    @Test
    public void contactFormPrefillsChecksFieldsAndOffersToSaveDetails() {
        // An activated user gets a prefilled form without the client code box; the stored "Damrak
        // 1" appears as street and house number.
        UserModel user = setUser(true);
        toContactForm();
        assertEquals("Anna", text(t, R.id.webshop_edit_name));
        assertEquals("Damrak", text(t, R.id.webshop_shipping_street));
        assertEquals("1", text(t, R.id.webshop_shipping_housenumber));
        assertEquals(View.GONE, t.findViewById(R.id.webshop_clientcode_wrapper).getVisibility());

        // The checks run in a fixed order: first name, e-mail address ("anna@" is not accepted),
        // delivery time, payment method. Each failing check is dismissed before the next field is
        // fixed.
        type(t, R.id.webshop_edit_name, "");
        next();
        assertTrue(AppDriver.dialogTexts().contains("Please enter your first name."));
        AppDriver.shownDialog().dismiss();
        type(t, R.id.webshop_edit_name, "Anna");
        type(t, R.id.webshop_edit_email, "anna@");
        next();
        assertTrue(AppDriver.dialogTexts().contains("Please enter your e-mail address."));
        AppDriver.shownDialog().dismiss();
        type(t, R.id.webshop_edit_email, "anna@example.com");
        next();
        assertTrue(AppDriver.dialogTexts().contains("Please choose a delivery time."));
        AppDriver.shownDialog().dismiss();
        choose((UASpinnerSelector) t.findViewById(R.id.webshop_form_delivery_time), 1);
        next();
        assertTrue(AppDriver.dialogTexts().contains("Please choose a payment method."));
        AppDriver.shownDialog().dismiss();
        choose((UASpinnerSelector) t.findViewById(R.id.webshop_form_payment_options), 1);

        // A phone number that differs from the stored one brings up the offer to save the details,
        // and Yes stores the new number in the user.
        type(t, R.id.webshop_edit_telephone, "0687654321");
        next();
        assertTrue(AppDriver.dialogTexts().contains("Save these details for your next order?"));
        clickDialogButton("Yes");
        waitFor(t, UAFragWebshopContactDetailsOverview.class);
        assertEquals("0687654321", user.getPhone());
    }

    @Test
    public void contactFormOffersRegistrationAndClientCodeToNewUser() {
        setUser(false);
        toContactForm();
        // A user who is not activated sees the client code box, and an empty code is refused with
        // a dialog.
        assertEquals(View.VISIBLE, t.findViewById(R.id.webshop_clientcode_wrapper).getVisibility());
        t.findViewById(R.id.webshop_clientcode_button).performClick();
        assertTrue(AppDriver.dialogTexts().contains("Please enter your client code."));
        AppDriver.shownDialog().dismiss();

        chooseTimeAndPayment(1);
        type(t, R.id.webshop_edit_telephone, "0687654321");
        next();
        // Next offers this user registration with the entered address; Cancel still goes on to the
        // overview.
        assertTrue(AppDriver.dialogTexts().contains("Use this address for delivery?"));
        clickDialogButton("Cancel");
        waitFor(t, UAFragWebshopContactDetailsOverview.class);
    }

    @Test
    public void clientCodeActivationFillsUserFromServer() {
        UserModel user = setUser(false);
        toContactForm();
        type(t, R.id.webshop_clientcode_edit, "CC-9999");
        t.findViewById(R.id.webshop_clientcode_button).performClick();
        // An unknown code gives an alert, and the form stays.
        AppDriver.waitUntil("alert", () -> AppDriver.dialogTexts().contains("This client code is not valid."));
        AppDriver.shownDialog().dismiss();

        type(t, R.id.webshop_clientcode_edit, "CC-1001");
        t.findViewById(R.id.webshop_clientcode_button).performClick();
        // The condition idles on every poll, giving the server reply and the form rebuild time to
        // run before the name is compared.
        AppDriver.waitUntil("form again", () -> {
            AppDriver.idleFor(200);
            return "Jan".equals(text(t, R.id.webshop_edit_name));
        });
        assertEquals("jan@example.com", text(t, R.id.webshop_edit_email));
        // A valid code fills the form and the user with the server's data, activates the user and
        // hides the code box.
        assertEquals(View.GONE, t.findViewById(R.id.webshop_clientcode_wrapper).getVisibility());
        assertTrue(user.getActivated());
        assertEquals("user-jansen", user.getUserUid());
        assertEquals("Dorpsstraat 1", user.getStreet());
    }

    @Test
    public void acceptingRegistrationOfferRegistersUser() {
        UserModel user = setUser(false);
        toContactForm();
        chooseTimeAndPayment(1);
        type(t, R.id.webshop_edit_telephone, "0687654321");
        next();
        // Accepting the offer registers the user with ClientcardApi under the user's uid and
        // stores the client code the server gave.
        clickDialogButton("Use address");
        waitFor(t, UAFragWebshopContactDetailsOverview.class);
        assertTrue(user.getActivated());
        assertEquals("0687654321", user.getPhone());
        Map<String, Object> registered = ClientcardApi.users.get(user.getUserUid());
        assertEquals("anna@example.com", registered.get("email"));
        assertEquals(registered.get("clientcode"), user.getClientcode());
    }

    @Test
    public void overviewConfirmPaymentPageAndPaidOrderEmptiesCart() throws Exception {
        setUser(true);
        toContactForm();
        chooseTimeAndPayment(1);
        next();
        waitFor(t, UAFragWebshopContactDetailsOverview.class);
        List<String> texts = AppDriver.texts(screen(t));
        // Total is two Salami 17.00 plus delivery 2.50 plus the iDEAL fee 0.35, which makes 19.85.
        assertTrue(texts.toString(), texts.containsAll(List.of("Anna Jansen", "anna@example.com", "Damrak 1",
                "1012 LG Amsterdam", "Salami", "€ 8.50", "€ 2.50", "€ 0.35", "Total € 19.85", "iDEAL")));

        t.findViewById(R.id.webshop_form_order_button).performClick();
        waitFor(t, UAFragWebshopPaymentWebview.class);
        Map<String, Object> order = openOrder();
        assertEquals("19.85", order.get("total"));
        WebView web = (WebView) t.findViewById(R.id.webview_container);
        // Ordering creates an order for 19.85 and loads the payment page for that order's uid in
        // the web view.
        assertEquals(ApiServer.BASE_URL + "webshop/pay/" + order.get("uid"), shadowOf(web).getLastLoadedUrl());

        // The stored order is marked paid before the payment page's link is followed, so the app
        // finds it paid.
        order.put("status", "paid");
        followPaymentLink(t);
        waitFor(t, UAFragWebshopTransactionEnd.class);
        assertEquals("Order paid\nThank you, your order has been paid.", text(t, R.id.webshop_transaction_end_status));

        t.onBackPressed();
        waitFor(t, UAFragWebshopElements.class);
        // After a paid order the basket is empty and back shows the top-level categories.
        assertEquals("0", badge(t));
        assertEquals("[Pizza]\n[Drinks]\n", rows(t, R.id.webshop_element_list));
    }

    @Test
    public void openPaymentIsAskedAgainAndACancelledOneGoesBackToTheOverview() throws Exception {
        toOpenPayment();
        // While the payment is still open, the web view stays.
        assertTrue("an open payment is not shown as failed yet", unit(t) instanceof UAFragWebshopPaymentWebview);

        // Once the stored order turns cancelled, the app reaches the end screen without a further
        // tap, and back goes to the overview with both items kept.
        openOrder().put("status", "cancelled");
        waitFor(t, UAFragWebshopTransactionEnd.class);
        assertEquals("Payment cancelled\nThe payment was cancelled.", text(t, R.id.webshop_transaction_end_status));
        t.onBackPressed();
        waitFor(t, UAFragWebshopContactDetailsOverview.class);
        assertEquals("the basket is kept", 2, UAModelShoppingCart.getInstance(null, UNIT).getItems().size());
    }

    @Test
    public void leavingDuringTheStatusWaitStopsTheChecks() throws Exception {
        toOpenPayment();
        t.onBackPressed();
        waitFor(t, UAFragWebshopContactDetailsOverview.class);
        // After leaving the payment, eleven seconds of idle time must not move the app away from
        // the overview.
        AppDriver.idleFor(11000);
        AppDriver.settle();
        assertTrue(unit(t) instanceof UAFragWebshopContactDetailsOverview);
    }

    @Test
    public void methodWithoutListedFeeCostsNothingExtra() {
        setUser(true);
        toContactForm();
        chooseTimeAndPayment(1);
        // Without a fee entry for iDEAL, the total is 17.00 + 2.50 = 19.50.
        UAModelShopData.getInstance(null, UNIT).getPaymentFees().remove("iDEAL");
        next();
        waitFor(t, UAFragWebshopContactDetailsOverview.class);
        assertTrue(AppDriver.texts(screen(t)).contains("Total € 19.50"));
    }

    @Test
    public void confirmWithItemOutOfStockMarksItInCart() {
        setUser(true);
        toContactForm();
        chooseTimeAndPayment(2);
        next();
        waitFor(t, UAFragWebshopContactDetailsOverview.class);
        // Only one Salami is left in stock against two in the basket, so the order is refused, the
        // cart marks the item, and no order is stored.
        WebshopApi.setStock("p-salami", 1);
        t.findViewById(R.id.webshop_form_order_button).performClick();
        AppDriver.waitUntil("alert", () -> AppDriver.dialogTexts().contains("Some products in your basket are out of stock."));
        waitFor(t, UAFragWebshopShoppingCart.class);
        assertTrue(rows(t, R.id.webshop_cart_list).contains("Out of stock"));
        assertTrue(WebshopApi.orders().isEmpty());
    }

    @Test
    public void cashOrderNeedsNoPaymentPage() {
        setUser(true);
        toContactForm();
        chooseTimeAndPayment(2);
        next();
        waitFor(t, UAFragWebshopContactDetailsOverview.class);
        View confirm = t.findViewById(R.id.webshop_form_order_button);
        // The second tap must not create a second order; a cash order stays pending, yet the end
        // screen shows the paid text.
        confirm.performClick();
        confirm.performClick();
        waitFor(t, UAFragWebshopTransactionEnd.class);
        AppDriver.settle();
        assertEquals("Order paid\nThank you, your order has been paid.", text(t, R.id.webshop_transaction_end_status));
        assertEquals("one order for a double tap", 1, WebshopApi.orders().size());
        assertEquals("pending", WebshopApi.orders().values().iterator().next().get("status"));
    }

    // ---- steps ----

    private UserModel setUser(boolean activated) {
        UserModel user = UserModel.getInstance(t);
        user.setFirstname("Anna");
        user.setLastname("Jansen");
        user.setEmail("anna@example.com");
        user.setTelephone("0612345678");
        user.setStreet("Damrak 1");
        user.setPostalcode("1012 LG");
        user.setCity("Amsterdam");
        user.setCountry("Netherlands");
        // The activated flag decides between the prefilled flow and the client code and
        // registration offers.
        user.setActivated(activated);
        return user;
    }

    /** Two Salami (17.00) in the basket, then Order: the contact form. */
    private void toContactForm() {
        // The second Salami is added from its product page, reached by tapping its name.
        openShop(t);
        openProduct(t, "Pizza", "Salami");
        addToCart(t);
        tapElement(t, "Salami");
        waitFor(t, UAFragWebshopProductDetail.class);
        addToCart(t);
        tapBasket(t);
        t.findViewById(R.id.webshop_button_order).performClick();
        waitFor(t, UAFragWebshopContactDetailsForm.class);
    }

    /** As soon as possible, and the payment method at this spinner position (1 iDEAL, 2 cash). */
    private void chooseTimeAndPayment(int payment) {
        choose((UASpinnerSelector) t.findViewById(R.id.webshop_form_delivery_time), 1);
        choose((UASpinnerSelector) t.findViewById(R.id.webshop_form_payment_options), payment);
    }

    /** Orders by iDEAL and follows the payment page's link back while the payment is still open. */
    private void toOpenPayment() throws Exception {
        setUser(true);
        toContactForm();
        chooseTimeAndPayment(1);
        next();
        waitFor(t, UAFragWebshopContactDetailsOverview.class);
        t.findViewById(R.id.webshop_form_order_button).performClick();
        waitFor(t, UAFragWebshopPaymentWebview.class);
        followPaymentLink(t);
        AppDriver.settle();
    }

    /**
     * The contact form and the overview share this button id, so next and the order tap are the
     * same click.
     */
    private void next() {
        t.findViewById(R.id.webshop_form_order_button).performClick();
        AppDriver.idleFor(200);
    }

    /** The newest order. */
    private static Map<String, Object> openOrder() {
        // Keeps the order with the highest uid number; with no orders, the result is null.
        Map<String, Object> newest = null;
        for (Map<String, Object> order : WebshopApi.orders().values()) {
            if (newest == null || number(order) > number(newest)) {
                newest = order;
            }
        }
        return newest;
    }

    private static int number(Map<String, Object> order) {
        // All non-digits are stripped from the uid and the rest is parsed, so a uid ending in 10
        // counts as newer than one ending in 9, which plain string order would get wrong.
        return Integer.parseInt(String.valueOf(order.get("uid")).replaceAll("\\D", ""));
    }
}
