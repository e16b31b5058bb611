/*
 * Shows one level of a webshop catalog as a grid of either categories or items, taken from the
 * arguments bundle under "elements". onCreateView resolves the webshop model, gets the shop data
 * and shopping cart for the webshop uid, fills the delivery-fee header, builds the grid, and then
 * sets the title and search box depending on whether a category title was passed. Tapping a
 * category pushes a new instance of this screen with that category's next row. Tapping an item
 * opens the product detail. The items adapter calls back through setMessage, which opens detail
 * for variable-priced items and adds the rest straight to the cart. The search box only appears
 * when no category title is given, and it replaces the grid with a one-column list of matches.
 */
package nl.obbetix.units.webshop;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.adapters.AdapterMessageListener;
import nl.obbetix.custom.UAEditText;
import nl.obbetix.custom.UATextView;
import nl.obbetix.helpers.UACurrency;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UALanguage;
import nl.obbetix.units.OnBackPressedListener;
import nl.obbetix.units.Unit;

import org.json.JSONException;

public class UAFragWebshopElements extends Unit implements AdapterMessageListener {

    /**
     * Bundle keys shared between levels of this screen; a present CATEGORY_TITLE marks a
     * sub-level, an absent one the root.
     */
    protected static final String ELEMENT_LIST_TAG = "elements";
    protected static final String CATEGORY_TITLE = "category_name";
    /**
     * JSON field names read from the shop's minimum-amount and lowest-delivery-fee objects.
     */
    protected static final String MIN_TAG = "min";
    protected static final String FEE_TAG = "fee";

    private static final String TAG = UAFragWebshopElements.class.getName();

    private UAModelWebshop webshopModel;
    /**
     * Rows of this level; the type of the first row decides how the whole list is shown.
     */
    private ArrayList<UAModelElement> elements;
    /**
     * Kept arguments, so that later item navigation can forward the category title.
     */
    private Bundle bundle;

    private UATextView noResult;
    private LinearLayout searchBoxWrapper;
    private UAEditText searchBox;
    private UAModelShopData shopModel;
    private UAModelShoppingCart shoppingCart;
    private GridView elementList;






    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {

        rootView = inflater.inflate(R.layout.webshop_category_view, container, false);

        try{
            // If the unit model is of another class, the cast throws and the webshop model is
            // looked up by type instead.
            webshopModel = (UAModelWebshop)getUnitModel();
        }catch(ClassCastException e){
            webshopModel = (UAModelWebshop)getUnitModelManager().getUnitModelByType("webshop");
        }

        setNavigationParams();

        // Hides the soft keyboard whenever the navigation menu reports a press; the message
        // content is ignored.
        Handler hideKeyboard = new Handler(){
            public void handleMessage(Message msg) {
                hideSoftKeyboard();
            }
        };
        ((Template) getActivity()).getUaNavigation().registerMenuPressedListener(hideKeyboard);

        ((Template)getActivity()).setOnBackPressedListener(new OnBackPressedListener() {
            @Override
            public void doBack() {
                backPressed();
            }
        });

        setHasOptionsMenu(true);

        setBackgroundColour(Color.WHITE);

        bundle = getArguments();

        // Shop data and cart are fetched by the webshop uid, so every level of the same shop works
        // on the same data.
        shopModel = UAModelShopData.getInstance(getActivity(), webshopModel.getUid());
        shoppingCart = UAModelShoppingCart.getInstance(getActivity(), webshopModel.getUid());
        shoppingCart.clearOutOfStocks();

        // Without an "elements" list, nothing below runs and the layout stays as inflated.
        if(bundle.containsKey(ELEMENT_LIST_TAG)){


            elements = bundle.getParcelableArrayList(ELEMENT_LIST_TAG);
            // Clears variations and options on every item each time this level is built, so
            // earlier selections on these items are not carried over.
            for(UAModelElement element : elements){
                if( element instanceof  UAModelItem) {
                    ((UAModelItem)element).getVariationManager().clearAllVariations();
                    ((UAModelItem)element).getOptionManager().clearAllOptions();
                }
            }
            setDeliveryFeeHeader();

            makeElementsList();

            // A sub-level is titled with its category and has no search; the root uses the shop
            // name and enables search.
            if(bundle.containsKey(CATEGORY_TITLE)){
                setUnitTitle(bundle.getString(CATEGORY_TITLE));
                setSearchBox(false);
            }
            else{
                setUnitTitle(webshopModel.getName());
                setSearchBox(true);
            }
        }

        return rootView;
    }

    @Override
    protected void initUnit() {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item id 1 is the cart button that onOptionsItemSelected matches; its icon is drawn from
        // the current number of cart items.
        menu.add(Menu.NONE, 1, Menu.NONE, getUALanguage().getString(UALanguage.UALang.catalog_order_basket_title)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.getItem(0).setIcon(getWebshopIcon(shoppingCart.getItems().size()));

        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle presses on the action bar items
        switch (item.getItemId()) {

            // Id 1 is the cart button added in onCreateOptionsMenu.
            case 1:
                navigateTo(new UAFragWebshopShoppingCart(), null, true, true);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Method to set the minimum costs and lowest delivery fee options in the header of the catalog.
     */
    private void setDeliveryFeeHeader(){

        // Empty defaults mean that if the minimum amount is missing or the JSON read fails, the
        // texts below are formatted from empty strings.
        String minimumAmount = "";
        String lowestDeliveryFee = "";
        String lowestDeliveryFeeAmount = "";

        LinearLayout deliveryFeeWrapper = (LinearLayout) rootView.findViewById(R.id.catalog_delivery_fee_wrapper);
        UATextView minimumText = (UATextView) rootView.findViewById(R.id.catalog_delivery_fee_minimum);
        UATextView lowestFeeText = (UATextView) rootView.findViewById(R.id.catalog_delivery_fee_lowest);

        try {
            // Only a present minimum amount fills the values; otherwise the header wrapper is
            // hidden, though its texts are still set below.
            if(shopModel.getMinimumAmount() != null){
                minimumAmount = shopModel.getMinimumAmount().getString(MIN_TAG);
                // Both the threshold ("min") and the fee ("fee") come from the lowest-delivery-fee
                // object.
                lowestDeliveryFee = shopModel.getLowestDeliveryFee().getString(MIN_TAG);
                lowestDeliveryFeeAmount = shopModel.getLowestDeliveryFee().getString(FEE_TAG);
            }else{
                deliveryFeeWrapper.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }

        minimumText.setText(getLanguageString(UALanguage.UALang.catalog_order_shop_minimum_costs) + ": \n" + UACurrency.getFormattedCurrency(getActivity(), minimumAmount));
        minimumText.setTextColor(getResources().getColor(R.color.dark_grey));
        minimumText.setTextSize(10.0f);


        // Exact string comparison: fee "0.00" with min "25.00" shows the free-delivery text with
        // 25.00. Fee "2.50" shows the fee text with 2.50. A fee written as "0" takes the fee
        // branch.
        if(lowestDeliveryFeeAmount.equals("0.00")){
            lowestFeeText.setText(getLanguageString(UALanguage.UALang.catalog_order_shop_delivery_free_starting) + ": \n" + UACurrency.getFormattedCurrency(getActivity(), lowestDeliveryFee));
        }else{
            lowestFeeText.setText(getLanguageString(UALanguage.UALang.catalog_order_shop_delivery_fee) + ": \n" + UACurrency.getFormattedCurrency(getActivity(), lowestDeliveryFeeAmount));
        }
        lowestFeeText.setTextSize(10.0f);
        lowestFeeText.setTextColor(getResources().getColor(R.color.dark_grey));
    }

    private void makeElementsList(){

        final UATextView noItemsText = (UATextView) rootView.findViewById(R.id.webshop_element_empty_text);
        elementList = (GridView)rootView.findViewById(R.id.webshop_element_list);

        // The column count comes from resources here; updateItemsAdapter later forces a single
        // column.
        elementList.setNumColumns(getResources().getInteger(R.integer.webshop_category_columns));

        if(!elements.isEmpty()){
            noItemsText.setVisibility(View.GONE);
            // A first row typed "category" or "item" picks the adapter for all rows; any other
            // type sets no adapter and leaves the empty text hidden.
            if(elements.get(0).getType().equals("category")){
                setCategoriesAdapter(elements);
            }
            else if(elements.get(0).getType().equals("item")){
                ArrayList<UAModelItem> items = new ArrayList<>();
                for(UAModelElement element : elements){
                    items.add((UAModelItem)element);
                }
                updateItemsAdapter(items);
            }
        }
        else{

            noItemsText.setText(getLanguageString(UALanguage.UALang.catalog_order_no_items_label));
            noItemsText.setVisibility(View.VISIBLE);
        }
    }

    private void setCategoriesAdapter(ArrayList<UAModelElement> elements){

        // The click listener reads this list, so selectedIndex maps onto the same rows the adapter
        // shows.
        final ArrayList<UAModelCategory> cats = new ArrayList<UAModelCategory>();
        for(UAModelElement e:elements){
            cats.add((UAModelCategory)e);
        }

        elementList.setAdapter(new WebshopCategoriesAdapter(getActivity(), R.layout.webshop_category_item, cats));
        elementList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int selectedIndex, long arg3) {


                // The next level gets the category's next row and its name, so it shows that name
                // as its title and hides the search box.
                ArrayList<UAModelElement> nextElements = cats.get(selectedIndex).getNextRow();
                String categoryName = cats.get(selectedIndex).getName();

                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList(ELEMENT_LIST_TAG, nextElements);
                bundle.putString(CATEGORY_TITLE, categoryName);

                navigateTo(new UAFragWebshopElements(), bundle, true, true);
            }
        });

        // Categories use a transparent selector, while item rows use the webshop selector.
        elementList.setSelector(R.drawable.transparent_drawable);

    }

    private void setItemsAdapter(ArrayList<UAModelItem> elements){

        final ArrayList<UAModelItem> items = new ArrayList<UAModelItem>();
        for(UAModelElement e:elements){
            items.add((UAModelItem)e);
        }

        // This fragment is passed as the AdapterMessageListener, so the adapter's row actions
        // arrive in setMessage.
        elementList.setAdapter(new WebshopItemsAdapter(items, getActivity(), R.layout.webshop_item_widget, this));
        elementList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int selectedIndex, long arg3) {

                // The index refers to the items copy, which holds the same rows as the adapter.
                goToDetailsViewWithItem(items.get(selectedIndex));
            }
        });

        elementList.setSelector(R.drawable.webshop_selector);
    }

    /**
     * Callback from the items adapter; view and tag are not used. A variable-price item goes to
     * the product detail so its price can be chosen there, and any other item is added to the cart
     * with a short confirmation toast.
     */
    @Override
    public void setMessage(View view, int selectedIndex, int tag) {

            // The index is a row of the items adapter shown, which may list search suggestions.
            UAModelItem item = ((WebshopItemsAdapter) elementList.getAdapter()).getItem(selectedIndex);
            if(item.hasVariablePrice()){
                Bundle b = new Bundle();
                b.putParcelable("item", item);
                // At the root no category title was passed, so Bundle.getString puts null here.
                b.putString(CATEGORY_TITLE, bundle.getString(CATEGORY_TITLE));
                navigateTo(new UAFragWebshopProductDetail(), b, true, true);
            }
            else {
                shoppingCart.addItem(item);
                Toast.makeText(getActivity(), getString(R.string.webshop_item_added_to_cart), Toast.LENGTH_SHORT).show();
            }
    }

    private void setSearchBox(boolean isRootView){

        noResult = (UATextView) rootView.findViewById(R.id.webshop_element_search_noresult);
        noResult.setText(getLanguageString(UALanguage.UALang.catalog_order_search_alert_noresults));
        noResult.setVisibility(View.GONE);

        searchBox = (UAEditText) rootView.findViewById(R.id.webshop_search);
        searchBoxWrapper = (LinearLayout) rootView.findViewById(R.id.catalog_search_box_wrapper);
        searchBox.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Only the root level gets a visible search box with a hint and the suggestion watcher.
        if(isRootView){
            searchBoxWrapper.setVisibility(View.VISIBLE);
            searchBox.setHint(getLanguageString(UALanguage.UALang.catalog_order_label_search));
            handleItemSearchSuggestions(searchBox);
        }
        else{
            searchBoxWrapper.setVisibility(View.GONE);
        }
    }

    private void handleItemSearchSuggestions(UAEditText view){
        // The lookup map is built once from this level's elements when search is set up, and every
        // later query runs against it.
        final HashMap<String, UAModelItem> itemsMap = CatalogDataHandler.getItemsMapFromCategories(elements);

        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {

                ArrayList<UAModelItem> suggestions = new ArrayList<>();
                for(Map.Entry<String, UAModelItem> entry : itemsMap.entrySet()) {
                    // Matching is a case-insensitive substring test on the map key, the summary
                    // and the tag. For example, key "Green Tea" lowercases to "green tea" and
                    // matches the query "TEA".
                    String query = s.toString().toLowerCase();
                    String key = entry.getKey();
                    UAModelItem value = entry.getValue();
                    String keyToLower = key.toLowerCase();
                    String summary = value.getSummary().toLowerCase();
                    String tag = value.getTag().toLowerCase();
                    if (keyToLower.contains(query) || summary.contains(query) || tag.contains(query)) {
                        // Suggestion order follows HashMap iteration, not catalog order.
                        suggestions.add(itemsMap.get(key));
                    }
                }

                // Clearing the query rebuilds the category grid only when this level holds
                // categories; otherwise the last list shown stays in place.
                if(s.length() == 0){
                    if(elements != null && !elements.isEmpty() && elements.get(0).getType().equals("category")){
                        makeElementsList();
                        noResult.setVisibility(View.GONE);
                    }
                }
                else{
                    if(suggestions.size() > 0){
                        noResult.setVisibility(View.GONE);
                    }else{
                        // With no match, an empty list is still passed, so the grid empties and
                        // the no-result message shows.
                        suggestions.clear();
                        noResult.setVisibility(View.VISIBLE);
                    }
                    updateItemsAdapter(suggestions);
                }
            }
        });
    }

    private void updateItemsAdapter(ArrayList<UAModelItem> items){
        // Item rows, whether the full list or suggestions, are always shown in one column.
        elementList.setNumColumns(1);
        setItemsAdapter(items);
    }

    private void goToDetailsViewWithItem(UAModelItem item){

        Bundle b = new Bundle();
        b.putParcelable("item", item);
        b.putString(CATEGORY_TITLE, bundle.getString(CATEGORY_TITLE));
        navigateTo(new UAFragWebshopProductDetail(), b, true, true);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
