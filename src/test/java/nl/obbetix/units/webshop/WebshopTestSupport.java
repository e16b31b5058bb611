package nl.obbetix.units.webshop;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import nl.obbetix.AppDriver;
import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.Template;

/** Helpers for the webshop tests: the user's steps through the shop, and reading the screen. */
final class WebshopTestSupport {

    static final String UNIT = "unit-webshop";

    private WebshopTestSupport() {
    }

    static View screen(Template t) {
        return t.getWindow().getDecorView();
    }

    static Object unit(Template t) {
        return AppDriver.currentUnit(t);
    }

    static void waitFor(Template t, Class<?> screen) {
        AppDriver.waitUntil(screen.getSimpleName(), () -> {
            AppDriver.idleFor(400);
            return screen.isInstance(unit(t));
        });
    }

    static void type(Template t, int id, String text) {
        ((EditText) t.findViewById(id)).setText(text);
        AppDriver.idleFor(100);
    }

    /** Types an address, waits for its suggestions and taps the first: the shop opens. */
    static void openShop(Template t) {
        AppDriver.tapDrawerEntry(t, "Shop");
        type(t, R.id.catalog_address_box, "Damrak 1");
        clickRow(oneSuggestion(t), 1);
        waitFor(t, UAFragWebshopElements.class);
    }

    /** Waits for the address finder to list one address (between its header and footer). */
    static ListView oneSuggestion(Template t) {
        ListView list = (ListView) t.findViewById(R.id.location_suggestion_container);
        AppDriver.waitUntil("suggestions", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        return list;
    }

    static void clickRow(AdapterView<?> list, int position) {
        list.performItemClick(null, position, 0);
        AppDriver.idleFor(400);
    }

    /** Taps the grid cell or list row showing the text. */
    static void tapElement(Template t, String text) {
        AdapterView<?> grid = (AdapterView<?>) t.findViewById(R.id.webshop_element_list);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, (ViewGroup) grid);
            if (AppDriver.texts(cell).contains(text)) {
                clickRow(grid, i);
                return;
            }
        }
        throw new AssertionError("no element " + text);
    }

    /** The texts of the rows of a list or grid. */
    static String rows(Template t, int id) {
        AdapterView<?> list = (AdapterView<?>) t.findViewById(id);
        StringBuilder out = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            out.append(AppDriver.texts(list.getAdapter().getView(i, null, (ViewGroup) list))).append('\n');
        }
        return out.toString();
    }

    static String text(Template t, int id) {
        return text(screen(t), id);
    }

    static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    /** Opens a product from the catalogue root: category, then item. */
    static void openProduct(Template t, String category, String item) {
        tapElement(t, category);
        waitFor(t, UAFragWebshopElements.class);
        tapElement(t, item);
        waitFor(t, UAFragWebshopProductDetail.class);
    }

    /** Taps the product's add button and waits for the catalogue. */
    static void addToCart(Template t) {
        t.findViewById(R.id.webshop_item_add_butt).performClick();
        waitFor(t, UAFragWebshopElements.class);
    }

    static CheckBox optionBox(Template t, String name) {
        View row = AppDriver.findText(screen(t), name);
        return row == null ? null : (CheckBox) ((View) row.getParent()).findViewById(R.id.option_checkbox);
    }

    /** The number on the basket icon of the toolbar. */
    static String badge(Template t) throws Exception {
        Toolbar bar = (Toolbar) t.findViewById(R.id.toolbar_actionbar);
        MenuItem basket = bar.getMenu().findItem(1);
        LayerDrawable icon = (LayerDrawable) basket.getIcon();
        Field text = icon.getDrawable(2).getClass().getDeclaredField("text");
        text.setAccessible(true);
        return (String) text.get(icon.getDrawable(2));
    }

    static void tapBasket(Template t) {
        Toolbar bar = (Toolbar) t.findViewById(R.id.toolbar_actionbar);
        bar.getMenu().performIdentifierAction(1, 0);
        waitFor(t, UAFragWebshopShoppingCart.class);
    }

    /** Chooses a spinner entry as the user's tap would (Robolectric lays out no spinner here). */
    static void choose(AdapterView<?> spinner, int position) {
        spinner.setSelection(position);
        if (spinner.getOnItemSelectedListener() != null) {
            spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
        }
        AppDriver.idleFor(100);
    }

    static void clickDialogButton(String text) {
        AppDriver.clickText(AppDriver.shownDialog().getWindow().getDecorView(), text);
        AppDriver.idleFor(400);
    }

    /** The payment page's link back to the app, as the user would tap it in the WebView. */
    static void followPaymentLink(Template t) throws Exception {
        WebView web = (WebView) t.findViewById(R.id.webview_container);
        String page;
        try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        if (!link.find()) {
            throw new AssertionError("no link on the payment page: " + page);
        }
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1));
    }
}
