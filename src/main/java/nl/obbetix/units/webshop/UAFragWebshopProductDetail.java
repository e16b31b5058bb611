/*
 * Shows one webshop item taken from the fragment arguments under "item": a two-tab pager holds a
 * details page (name, price, variation spinners, option checkboxes, add-to-cart button) and an
 * information page with the description, above an image carousel. onCreateView builds these in a
 * fixed order: price view lookup, empty variation selectors, their first fill, options, button,
 * name, carousel, pager, then description. Every variation change or option toggle ends in
 * updatePrice, which compares the item's current price with the base price cached in itemPriceBase
 * and shows the difference. A menu icon opens the cart screen, and adding to the cart returns to
 * the previous screen.
 */
package nl.obbetix.units.webshop;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.nispok.snackbar.Snackbar.SnackbarDuration;

import java.util.ArrayList;
import java.util.HashMap;

import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.carousel.UACarousel;
import nl.obbetix.custom.CustomViewPager;
import nl.obbetix.custom.UAIconButton;
import nl.obbetix.custom.UASpinnerSelector;
import nl.obbetix.custom.UATextView;
import nl.obbetix.helpers.UACurrency;
import nl.obbetix.helpers.UAMessage;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UAImagePair;
import nl.obbetix.model.UALanguage.UALang;
import nl.obbetix.units.OnBackPressedListener;
import nl.obbetix.units.Unit;
import nl.obbetix.units.generic.UAFragImageViewer;
import nl.obbetix.units.webshop.ManagerItemOptions.Option;
import nl.obbetix.units.webshop.UAModelItem.CarouselItem;

public class UAFragWebshopProductDetail extends Unit{

    private static final String TAG = UAFragWebshopProductDetail.class.getName();

    /**
     * Item handling
     */
    protected static final String ITEM_TAG = "item";
    /**
     * Set from the arguments in onCreateView; every builder method below reads it, so none of them
     * may run before it is assigned.
     */
    private UAModelItem item;

    // Views
    private RelativeLayout detailsView;
    /**
     * Like detailsView, inflated without a parent; makeViewpager later hands both to the pager
     * adapter as pages 0 and 1.
     */
    private RelativeLayout informationView;
    private CustomViewPager detailsPager;
    /**
     * Shows the amount the current selections add to the base price; it must be looked up before
     * the first updatePrice call, which writes to it.
     */
    private TextView priceAddViewDetails;

    // UI
    private String itemPriceBase;

    // Model
    private UAModelWebshop webshopModel;
    /**
     * Looked up by the webshop uid; the cart screen does the same lookup with the same uid.
     */
    private UAModelShoppingCart shoppingCart;

    // On Select Listeners
    private ArrayList<RelativeLayout> variationSelectors;
    /**
     * Scratch reference reused by updateVariationsSelectors and setSelectionListeners; after
     * either loop it points at the last selector handled.
     */
    private UASpinnerSelector uaSelector;

    /**
     * Each onCreateView that gets an item replaces it, and the carousel posts to it.
     */
    private Handler imageHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        rootView = inflater.inflate(R.layout.webshop_detail_view, container, false);

        // Retrieve the model
        try {
            // If the unit's own model is not a UAModelWebshop the cast throws, and the model
            // registered under type "webshop" is used instead.
            this.webshopModel = (UAModelWebshop) this.getUnitModel();
        } catch (ClassCastException e) {
            this.webshopModel = (UAModelWebshop) this.getUnitModelManager().getUnitModelByType("webshop");
        }

        this.setNavigationParams();

        ((Template)getActivity()).setOnBackPressedListener(new OnBackPressedListener() {
            @Override
            public void doBack() {
                backPressed();
            }
        });

        // Both pages get a null parent here because the pager adapter attaches them later.
        detailsView = (RelativeLayout) View.inflate(getActivity(), R.layout.webshop_details_view, null);
        informationView = (RelativeLayout) View.inflate(getActivity(), R.layout.webshop_information_view, null);

        // Must be set before onCreateOptionsMenu reads the item count and before the add button
        // can be clicked.
        shoppingCart = UAModelShoppingCart.getInstance(getActivity(), this.webshopModel.getUid());

        this.setBackgroundColour(Color.WHITE);

        Bundle bundle = getArguments();

        // Without an item argument nothing can be built, so the screen goes back and returns no
        // view.
        if (bundle.containsKey(ITEM_TAG)) {
            item = bundle.getParcelable(ITEM_TAG);
            if (bundle.containsKey("category_name")) {
                this.setUnitTitle(bundle.getString("category_name"));
            }


            // Set the handler for image clicking
            imageHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // The carousel sends a Bundle as msg.obj; a null one is ignored, otherwise it
                    // becomes the image viewer's arguments.
                    Bundle bundle = (Bundle)msg.obj;
                    if (bundle != null) {
                        // Put the images in an image viewer
                        navigateTo(new UAFragImageViewer(), bundle, true, true);
                    }
                    // Returning false lets the Handler fall through to its own handleMessage,
                    // which does nothing for a plain Handler.
                    return false;
                }
            });

            // Found before the selectors are filled, because updateVariationsSelectors calls
            // updatePrice, which writes this view.
            priceAddViewDetails = (TextView) detailsView.findViewById(R.id.webshop_item_price_addition);

            // Without this, onCreateOptionsMenu is not called and the cart icon does not appear.
            setHasOptionsMenu(true);

            // Set variation selections
            makeVariationsSelectors();
            // The first fill uses the manager's map without a selection; later choices call the
            // same method with a selection map from the listeners.
            updateVariationsSelectors(item.getVariationManager().getUpdatedValuesMap());

            // Display options
            makeOptionCheckBoxes();

            // Add to cart button
            makeAddToCartButt();

            // General details
            setGeneralDetails();

            // carousel
            makeImageCarrousel();

            // viewpager
            makeViewpager();

            // Information view in the second tab
            setInformationView();

        } else {
            this.backPressed();
            return null;
        }

        return rootView;
    }

    @Override
    protected void initUnit() { }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuinfl) {
        // Id 1 is the value onOptionsItemSelected checks to open the cart.
        menu.add(Menu.NONE, 1, Menu.NONE, getUALanguage().getString(UALang.catalog_order_basket_title))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // The icon is built from the cart's item count as it is when the menu is created.
        menu.getItem(0).setIcon(getWebshopIcon(shoppingCart.getItems().size()));

        super.onCreateOptionsMenu(menu, menuinfl);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean handled = true;

        // Only id 1 is handled here; every other id goes to the superclass, whose result is
        // returned.
        if (id == 1) {
            this.navigateTo(new UAFragWebshopShoppingCart(), null, true, true);
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }


    /**
     * Init the base price
     */
    private void initBaseVariationPrice()
    {
        // Cached so updatePrice can tell whether selections moved the price away from the base;
        // onResume calls this again to refresh it and the shown price.
        this.itemPriceBase = item.getBasePrice();


        TextView priceViewDetails = (TextView) detailsView.findViewById(R.id.webshop_item_price);
        priceViewDetails.setText(UACurrency.getFormattedCurrency(getActivity(), this.itemPriceBase));
    }

    /**
     * Make the image carousel
     */
    private void makeImageCarrousel(){
        ArrayList<CarouselItem> carousels = item.getCarousel();
        ArrayList<UAImagePair> imageItems = new ArrayList<UAImagePair>();

        UACarousel imageCarousel = (UACarousel) rootView.findViewById(R.id.webshop_detail_carousel);

        imageCarousel.setHandler(imageHandler);


        // Each entry needs both a thumb and a source; an entry missing either hides the whole
        // carousel, but the loop goes on and the complete entries are still passed to addImages.
        if(carousels.size() >  0)
        {
            // Make an image pair for every image (with a thumbnail and a view)
            for (int i = 0 ; i < carousels.size() ; i++){
                CarouselItem carouItem = carousels.get(i);

                if (carouItem.getThumb() == null) {
                    imageCarousel.setVisibility(View.GONE);
                } else if (carouItem.getSource() == null) {
                    imageCarousel.setVisibility(View.GONE);
                } else {
                    UAImagePair image = new UAImagePair(null, carouItem.getThumb(), carouItem.getSource());
                    imageItems.add(image);
                }
            }
            imageCarousel.addImages(imageItems);
        } else {
            imageCarousel.setVisibility(View.GONE);
        }
    }


    private void setInformationView()
    {
        UATextView informationText = (UATextView) informationView.findViewById(R.id.webshop_item_information);
        informationText.setText(item.getDescription());

    }

    private void makeAddToCartButt(){
        UAIconButton addToCartButtonDetails = (UAIconButton) detailsView.findViewById(R.id.webshop_item_add_butt);
        // The left icon is a text glyph from a string resource, drawn at size 18.
        addToCartButtonDetails.getLeftIcon().setText(this.getResources().getString(R.string.ft_plus));
        addToCartButtonDetails.getLeftIcon().setTextSize(18);

        addToCartButtonDetails.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The item object as configured on this screen is passed to the cart, then a
                // snackbar confirms it and the screen goes back.
                shoppingCart.addItem(item);
                UALogger.log(TAG, "add to cart pressed");
                UAMessage.showSnackbar(getActivity(),
                        getLanguageString(UALang.catalog_order_alert_product_added_text),
                        SnackbarDuration.LENGTH_LONG.getDuration());
                backPressed();
            }
        });
    }

    /**
     * Option rows are inflated with a null parent and attached with addView, which is what the
     * lint suppression covers.
     */
    @SuppressLint("InflateParams")
    private void makeOptionCheckBoxes(){
        // Add a header
        UATextView optionsHeader = (UATextView) detailsView.findViewById(R.id.webshop_options_header);
        optionsHeader.setText(getLanguageString(UALang.catalog_order_options_label));

        LinearLayout optionsContainer = (LinearLayout) detailsView.findViewById(R.id.webshop_options_container);
        ManagerItemOptions optionsManager = item.getOptionManager();
        ArrayList<Option> options = optionsManager.getAllOptions();

        // With no options the header and container are hidden, and the loop below does nothing.
        if (options.size() == 0) {
            optionsContainer.setVisibility(View.GONE);
            optionsHeader.setVisibility(View.GONE);
        }

        for (final Option option : options) {
            // A stock of -1 is treated like positive stock, so such options are listed; zero or
            // other negative stock values are left out.
            if (option.getStock() > 0 || option.getStock() == -1) {
                final View optionView = LayoutInflater.from(getActivity()).
                        inflate(R.layout.webshop_item_option, null);

                UATextView checkName = (UATextView) optionView.findViewById(R.id.option_checkbox_name);
                checkName.setText(option.getName());

                UATextView priceText = (UATextView) optionView.findViewById(R.id.option_price_adjust);
                priceText.setText(UACurrency.getFormattedCurrency(getActivity(), option.getPriceAdjust()));

                optionsContainer.addView(optionView);
                CheckBox checkBox = (CheckBox) optionView.findViewById(R.id.option_checkbox);

                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The checkbox writes its state onto this Option object, then the shown
                        // price is recalculated.
                        option.setSelected(isChecked);
                        updatePrice();
                    }
                });
            }
        }
    }

    /**
     * Fills itemPriceBase on first use; the first call comes from updateVariationsSelectors during
     * onCreateView, before onResume.
     */
    private void updatePrice() {
        if (this.itemPriceBase == null) {
            this.initBaseVariationPrice();
        }

        String itemPriceTotal = item.getPrice();

        UALogger.log(TAG, "Item price base: " + itemPriceBase, UALogger.INFO);
        UALogger.log(TAG, "Item price total: " + itemPriceTotal, UALogger.INFO);

        // Only show the price addition when the total differs from the base price
        if(! this.itemPriceBase.equals(itemPriceTotal)){
            priceAddViewDetails.setVisibility(View.VISIBLE);
            UALogger.log(TAG, "price compare: '" + itemPriceBase + "' != '" + itemPriceTotal + "'");
        } else {
            priceAddViewDetails.setVisibility(View.INVISIBLE);
            UALogger.log(TAG, "price compare: '" + itemPriceBase + "' == '" + itemPriceTotal + "'");
        }

        // itemPriceTotal and itemPriceBase can be numbers with a comma, causing NumberFormatExceptions
        String tempPrice = item.getPrice().replace(",", ".");
        String tempBasePrice = this.itemPriceBase.replace(",", ".");

        // Example: total "12,50" and base "10,00" become 12.50 and 10.00, an addition of 2.5 shown
        // as "(+ " with the formatted amount and ")"; equal prices give 0, but the view is then
        // invisible.
        double additionPrice = Double.parseDouble(tempPrice) - Double.parseDouble(tempBasePrice);

        priceAddViewDetails.setText(
                "(" + "+ " + UACurrency.getFormattedCurrency(getActivity(), additionPrice) + ")");
        priceAddViewDetails.setTextColor(Color.RED);

    }

    /**
     * Inflates one empty layout per variation label; updateVariationsSelectors fills them by
     * index, so this list's order must match getAllVariationLabels.
     */
    @SuppressLint("InflateParams")
    private void makeVariationsSelectors() {
        variationSelectors = new ArrayList<RelativeLayout>();

        LinearLayout variationsContainer =
                (LinearLayout) detailsView.findViewById(R.id.webshop_variations_container);

        // Initialize all variation selectors
        for (int i = 0 ; i < item.getVariationManager().getAllVariationLabels().size() ; i++ ) {
            RelativeLayout variationLayout = (RelativeLayout) LayoutInflater.from(getActivity()).
                    inflate(R.layout.webshop_variation_layout, null);

            variationSelectors.add(variationLayout);

            // Add the spinner and label to items.
            variationsContainer.addView(variationLayout);
        }
    }

    /**
     * Rebuilds every spinner from a map of label to allowed values and recalculates the price. The
     * map must have exactly one entry per selector; when it is null or its size differs, the whole
     * variation block is hidden. With no labels, an empty map matches zero selectors and the empty
     * container is shown.
     */
    private void updateVariationsSelectors(HashMap<String, ArrayList<String>> updateValuesMap) {
        // Update the item price
        this.updatePrice();

        ArrayList<String> allLabels = item.getVariationManager().getAllVariationLabels();

        // Only the sizes are compared here; each label is then looked up in the map by the label
        // at the same index.
        if (updateValuesMap != null &&
                updateValuesMap.size() == variationSelectors.size()) {
            detailsView.findViewById(R.id.webshop_variations_container).setVisibility(View.VISIBLE);

            for (int i = 0 ; i < variationSelectors.size() ; i++) {
                // Select the required view
                RelativeLayout variationLayout = variationSelectors.get(i);
                UATextView variationHeader =
                        (UATextView) variationLayout.findViewById(R.id.webshop_variation_header);
                // Reassigns the shared field to this row's spinner before it is reset and
                // refilled.
                uaSelector =  (UASpinnerSelector) variationLayout.findViewById(R.id.webshop_variation_spinner);

                String label = allLabels.get(i);

                // Set the variation label
                variationHeader.setText(label);

                // Remove all selectable fields
                uaSelector.resetAllFields();

                // Add all available variations
                ArrayList<String> column = updateValuesMap.get(label);


                // Each value is stored with its label as tag, which the listener reads back
                // through getSeletctedTag to build the selection map.
                for (String value: column) {
                    uaSelector.addField(value, label);
                }
            }

            // Set the on item selected listeners again.
            this.setSelectionListeners();

        } else {
            detailsView.findViewById(R.id.webshop_variations_container).setVisibility(View.GONE);
        }
    }


    /**
     * Attaches a fresh listener to every selector; it runs after each refill in
     * updateVariationsSelectors.
     */
    private void setSelectionListeners() {
        for (int i = 0; i < variationSelectors.size() ; i++) {
            // Keep the index of this selector for use inside the listener
            final int selectorIndex = i;

            uaSelector =
                    (UASpinnerSelector) variationSelectors.get(i).findViewById(R.id.webshop_variation_spinner);

            uaSelector.onItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    // Selecting position 0 causes no update; any other position rebuilds the
                    // selectors from the chosen values.
                    if (arg2 != 0) {
                        // Retrieve all previous selections
                        HashMap<String, String> selectionMap = new HashMap<String, String>();

                        // Only the changed selector and the ones before it go into the map.
                        // Example: with three selectors, a change in the second (selectorIndex = 1)
                        // sends the first two labels, and the third is refilled from the result.
                        for (int j = 0; j <= selectorIndex; j++) {
                            // Retrieve the label
                            String label =(String) ((UASpinnerSelector)
                                    variationSelectors.get(j).findViewById(R.id.webshop_variation_spinner)).getSeletctedTag();
                            String value = ((UASpinnerSelector)
                                    variationSelectors.get(j).findViewById(R.id.webshop_variation_spinner)).getSeletctedField();

                            // The map is keyed by the stored label, so two selectors with the same
                            // label leave only the later value.
                            selectionMap.put(label, value);
                        }

                        // This resets and refills every spinner, attaches new listeners and
                        // recalculates the price, so the chosen values must come from the map
                        // rather than the old spinner state.
                        updateVariationsSelectors(item.getVariationManager().getUpdatedValuesMap(selectionMap));
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }
            });
        }
    }

    private void makeViewpager(){
        PagerSlidingTabStrip tabHost = (PagerSlidingTabStrip) rootView.findViewById(R.id.webshop_pager_tabs);
        // Tab indicator and background take the colour scheme's header foreground and background
        // colours.
        tabHost.setIndicatorColor(this.getColorSchemeModel().getHeaderFGColour());
        tabHost.setBackgroundColor(this.getColorSchemeModel().getHeaderBGColour());

        detailsPager = (CustomViewPager) rootView.findViewById(R.id.webshop_item_detail_pager);

        SparseArray<RelativeLayout> detailViews = new SparseArray<RelativeLayout>();

        // Key 0 is the details tab and key 1 the information tab; the tab strip follows this
        // order.
        detailViews.put(0, detailsView);
        detailViews.put(1, informationView);

        WebshopItemDetailAdapter detailsAdapter =
                new WebshopItemDetailAdapter(getActivity(), detailViews);

        detailsPager.setAdapter(detailsAdapter);

        tabHost.setViewPager(detailsPager);
    }


    private void setGeneralDetails() {
        TextView detailsProductName = (TextView) detailsView.findViewById(R.id.webshop_item_name);
        detailsProductName.setText(item.getName());

        // Shows the price again after the name; the base price is already cached by the earlier
        // call during the selector fill.
        this.updatePrice();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Re-reads the base price and writes it to the price view each time the screen resumes.
        super.onResume();

        // Re-initialize the base price
        this.initBaseVariationPrice();
    }

}
