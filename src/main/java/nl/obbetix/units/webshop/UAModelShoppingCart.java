package nl.obbetix.units.webshop;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import nl.obbetix.geocoder.UAAddress;

import org.json.JSONArray;

/**
 * The basket of a webshop unit, one instance per unit uid: copies of the products added, the
 * delivery address the shop was chosen for, and the uids of products the shop reported out of
 * stock.
 */
public class UAModelShoppingCart {

    private static final HashMap<String, UAModelShoppingCart> instances = new HashMap<String, UAModelShoppingCart>();

    private final ArrayList<UAModelItem> items = new ArrayList<UAModelItem>();
    private final ArrayList<String> outOfStocks = new ArrayList<String>();
    private UAAddress shippingAddress;

    private UAModelShoppingCart() {
    }

    public static synchronized UAModelShoppingCart getInstance(Context context, String unitUid) {
        UAModelShoppingCart instance = instances.get(unitUid);
        if (instance == null) {
            instance = new UAModelShoppingCart();
            instances.put(unitUid, instance);
        }
        return instance;
    }

    public ArrayList<UAModelItem> getItems() {
        return items;
    }

    /** Adds a copy, so later choices on the shown product do not change the basket. */
    public void addItem(UAModelItem item) {
        items.add(item.copy());
    }

    public void removeItem(int position) {
        items.remove(position);
    }

    public void removeItems() {
        items.clear();
    }

    /** The sum of the items' prices, e.g. "17.50". */
    public String getPrice() {
        double total = 0;
        for (UAModelItem item : items) {
            total += UAModelItem.amount(item.getPrice());
        }
        return UAModelItem.format(total);
    }

    /** The live list of product uids out of stock. */
    public ArrayList<String> getOutOfStocks() {
        return outOfStocks;
    }

    public void setOutOfStocks(JSONArray uids) {
        outOfStocks.clear();
        for (int i = 0; uids != null && i < uids.length(); i++) {
            outOfStocks.add(uids.optString(i));
        }
    }

    /** Takes the products out of stock out of the basket and forgets them. */
    public void clearOutOfStocks() {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (outOfStocks.contains(items.get(i).getUid())) {
                items.remove(i);
            }
        }
        outOfStocks.clear();
    }

    /** The address the shop was chosen for; an empty one before any. */
    public UAAddress getShippingAddress() {
        return shippingAddress != null ? shippingAddress : new UAAddress(null);
    }

    public void setShippingAddress(UAAddress shippingAddress) {
        this.shippingAddress = shippingAddress;
    }
}
