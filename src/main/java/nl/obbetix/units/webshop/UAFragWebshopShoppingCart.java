/*
 * Lists the webshop cart's items with a total price, lets the list adapter remove items, and
 * checks a minimum order amount before moving on to the contact details form. onCreateView finds
 * the cart and shop data by the webshop uid and takes the cart's out-of-stock uid list, then
 * builds the list and the order button. The adapter reports actions through setMessage; a remove
 * tag deletes the item from the cart and from the out-of-stock list and rebuilds the list and
 * total.
 */
package nl.obbetix.units.webshop;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.adapters.AdapterMessageListener;
import nl.obbetix.custom.UAButton;
import nl.obbetix.custom.UATextView;
import nl.obbetix.helpers.UACurrency;
import nl.obbetix.helpers.UAMessage;
import nl.obbetix.logging.UALogger;
import nl.obbetix.model.UALanguage.UALang;
import nl.obbetix.units.OnBackPressedListener;
import nl.obbetix.units.Unit;

import org.json.JSONException;

public class UAFragWebshopShoppingCart extends Unit implements AdapterMessageListener{
    // messages
    public static final int ADAPTER_REMOVE_TAG = 0;
    /**
     * setMessage acts only on ADAPTER_REMOVE_TAG; this and any other tag fall to the default
     * branch.
     */
    public static final int ADAPTER_DETAIL_VIEW_TAG = 1;

    private static final String TAG = UAFragWebshopShoppingCart.class.getName();

    // views
    private ListView cartItemList;

    // item handling
    protected static final String ITEM_TAG = "item";
    public static final String OUT_OF_STOCKS = "out_of_stocks";
    /**
     * Uids of cart items that are out of stock; passed to the adapter and pruned when such an item
     * is removed.
     */
    private ArrayList<String> outOfStocks;

    //Shop related model
    private UAModelShopData shopModel;

    // Model
    private UAModelWebshop webshopModel;
    private UAModelShoppingCart shoppingCart;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        rootView = inflater.inflate(R.layout.webshop_cart, container, false);

        try {
            this.webshopModel = (UAModelWebshop) this.getUnitModel();
        } catch (ClassCastException e) {
            // Used when the unit's own model is not a UAModelWebshop and the cast above throws.
            this.webshopModel = (UAModelWebshop) this.getUnitModelManager().getUnitModelByType("webshop");
        }
        this.setNavigationParams();

        ((Template)getActivity()).setOnBackPressedListener(new OnBackPressedListener() {
            @Override
            public void doBack() {
                backPressed();
            }
        });

        //unit title
        this.setBackgroundColour(Color.WHITE);
        this.setUnitTitle(getLanguageString(UALang.catalog_order_basket_title));

        this.shoppingCart = UAModelShoppingCart.getInstance(getActivity(), this.webshopModel.getUid());
        this.shopModel = UAModelShopData.getInstance(getActivity(), this.webshopModel.getUid());

        // Get all out of stock items
        this.outOfStocks = shoppingCart.getOutOfStocks();

        // generate list
        makeCartList();

        // generate order butt
        setOrderButton();

        return rootView;
    }

    @Override
    protected void initUnit() { }


    /**
     * Runs on creation and again after every removal, creating a new adapter over the cart's
     * current items and refreshing the empty text and total.
     */
    private void makeCartList(){
        UATextView cartEmptyText = (UATextView) this.rootView.findViewById(R.id.webshop_cart_empty_text);
        final WebshopCartAdapter cartAdapter;
        cartItemList = (ListView) this.rootView.findViewById(R.id.webshop_cart_list);

        if(! shoppingCart.getItems().isEmpty()){
            cartEmptyText.setVisibility(View.GONE);

        }else{
            cartEmptyText.setText(this.getLanguageString(UALang.catalog_order_basket_empty));
            cartEmptyText.setVisibility(View.VISIBLE);
        }

        setPrice();
        //set item list

        cartAdapter = new WebshopCartAdapter(shoppingCart.getItems(), getActivity(), outOfStocks, this);
        cartItemList.setAdapter(cartAdapter);

    }

    private void setOrderButton(){
        UAButton orderButt = (UAButton) this.rootView.findViewById(R.id.webshop_button_order);
        orderButt.setText(getLanguageString(UALang.catalog_order_button_order));

        orderButt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Stays 0 when the shop's "min" value is missing or not a number, so any cart
                // total then passes the check.
                double minimumAmount = 0;
                if(shoppingCart.getItems().size() > 0){
                    try {
                        minimumAmount =  Double.parseDouble(shopModel.getMinimumAmount().getString("min"));
                    } catch (NumberFormatException e) {
                        UALogger.logException(TAG, e);
                    } catch (JSONException e) {
                        UALogger.logException(TAG, e);
                    }

                    // The cart price may use a comma as decimal separator. Example: "24,95"
                    // becomes 24.95; with min "25" the alert is shown instead of the form.
                    double cartAmount = Double.parseDouble(shoppingCart.getPrice().replace(",", "."));
                    if(cartAmount >= minimumAmount){
                        Bundle b = new Bundle();
                        // A temp_user argument given to this screen is passed on unchanged to the
                        // contact form.
                        if(getArguments().containsKey("temp_user")){
                            b.putString("temp_user", getArguments().getString("temp_user"));
                        }
                        navigateTo(new UAFragWebshopContactDetailsForm(), b, true, true);
                    }else if(cartAmount < minimumAmount){
                        // When the alert is confirmed its handler pops the back stack, leaving the
                        // cart screen.
                        UAMessage.showAlert(getActivity(),
                                getLanguageString(UALang.catalog_order_minimum_basket_alert_title),
                                getLanguageString(UALang.catalog_order_minimum_basket_alert_text),
                                getLanguageString(UALang.catalog_order_minimum_basket_alert_button_ok),
                                new Handler(new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message msg) {
                                        // Return to the previous screen
                                        getFragmentManager().popBackStack();
                                        return false;
                                    }
                                }));

                    }
                }else if(shoppingCart.getItems().size() == 0){
                    // An empty cart only gets a short toast; no alert and no navigation.
                    Toast.makeText(getActivity(),
                            getLanguageString(UALang.catalog_order_empty_basket_alert_text),
                            Toast.LENGTH_SHORT).show();

                }
            }
        });
    }

    private void setPrice(){
        UATextView priceText = (UATextView) this.rootView.findViewById(R.id.webshop_cart_price_label);
        priceText.setText(
                getLanguageString(UALang.catalog_order_label_price_total)+
                        " " + UACurrency.getFormattedCurrency(getActivity(), shoppingCart.getPrice())
        );
    }

    @Override
    public void setMessage(View view, int position, int tag) {
        switch (tag){
        case ADAPTER_REMOVE_TAG://delete
        {
            // Read before removal, because position refers to the list as it is now.
            UAModelItem item = shoppingCart.getItems().get(position);

            // Removing the uid keeps the out-of-stock list in step with the items left in the
            // cart.
            if (outOfStocks.contains(item.getUid())) {
                outOfStocks.remove(item.getUid());
            }

            shoppingCart.removeItem(position);
            // The list is rebuilt rather than notified, which also updates the empty text and the
            // total price.
            makeCartList();
        }
        break;
        default:
            break;
        }
    }
}
