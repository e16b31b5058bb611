package nl.obbetix.units.webshop;

import android.content.Context;

import java.util.HashMap;

import nl.obbetix.logging.UALogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shop that delivers to the chosen address, one instance per webshop unit uid: the "shop"
 * object of the products answer, the whole answer, and the flag of the last transaction (0 none,
 * 1 finished, -1 failed). Delivery fee tiers are {"min","fee"} objects: the fee applies from the
 * order amount "min" on.
 */
public class UAModelShopData {

    private static final String TAG = UAModelShopData.class.getName();
    private static final String UID_TAG = "uid";
    private static final String DELIVERY_FEES_TAG = "delivery_fees";
    private static final String DELIVERY_TIMES_TAG = "delivery_times";
    private static final String PAYMENT_OPTIONS_TAG = "payment_options";
    private static final String PAYMENT_FEES_TAG = "payment_fees";
    private static final String MIN_TAG = "min";
    private static final String FEE_TAG = "fee";

    private static final HashMap<String, UAModelShopData> instances = new HashMap<String, UAModelShopData>();

    private JSONObject shopdata;
    private JSONObject data;
    private int transactionFlag = 0;

    private UAModelShopData() {
    }

    public static synchronized UAModelShopData getInstance(Context context, String unitUid) {
        UAModelShopData instance = instances.get(unitUid);
        if (instance == null) {
            instance = new UAModelShopData();
            instances.put(unitUid, instance);
        }
        return instance;
    }

    public JSONObject getShopdata() {
        return shopdata;
    }

    public void setShopdata(JSONObject shopdata) {
        this.shopdata = shopdata;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public int getTransactionFlag() {
        return transactionFlag;
    }

    public void setTransactionFlag(int transactionFlag) {
        this.transactionFlag = transactionFlag;
    }

    public String getShopUid() {
        return shopdata == null ? null : shopdata.optString(UID_TAG, null);
    }

    /**
     * The tier with the lowest "min": the smallest order the shop takes. Null if the shop has no
     * tiers.
     */
    public JSONObject getMinimumAmount() {
        JSONObject lowest = null;
        for (JSONObject tier : getFeeTiers()) {
            if (lowest == null || amount(tier, MIN_TAG) < amount(lowest, MIN_TAG)) {
                lowest = tier;
            }
        }
        return lowest;
    }

    /**
     * The tier with the cheapest fee (of equal fees, the one with the lowest "min"). Null if the
     * shop has no tiers.
     */
    public JSONObject getLowestDeliveryFee() {
        JSONObject cheapest = null;
        for (JSONObject tier : getFeeTiers()) {
            if (cheapest == null || amount(tier, FEE_TAG) < amount(cheapest, FEE_TAG)
                    || (amount(tier, FEE_TAG) == amount(cheapest, FEE_TAG) && amount(tier, MIN_TAG) < amount(cheapest, MIN_TAG))) {
                cheapest = tier;
            }
        }
        return cheapest;
    }

    /**
     * The fee of the tier with the highest "min" not above the amount; below every tier, the fee
     * of the lowest tier; 0 without tiers.
     */
    public double calculateDeliveryFee(double orderAmount) {
        JSONObject applies = null;
        for (JSONObject tier : getFeeTiers()) {
            if (amount(tier, MIN_TAG) <= orderAmount && (applies == null || amount(tier, MIN_TAG) > amount(applies, MIN_TAG))) {
                applies = tier;
            }
        }
        if (applies == null) {
            applies = getMinimumAmount();
        }
        return applies == null ? 0 : amount(applies, FEE_TAG);
    }

    /** Delivery times in seconds since 1970. */
    public JSONArray getAllDeliveryTimes() {
        return shopArray(DELIVERY_TIMES_TAG);
    }

    /** Names of the payment methods. */
    public JSONArray getPaymentOptions() {
        return shopArray(PAYMENT_OPTIONS_TAG);
    }

    /** Payment method name to its fee; empty if the shop lists none. */
    public JSONObject getPaymentFees() {
        JSONObject fees = shopdata == null ? null : shopdata.optJSONObject(PAYMENT_FEES_TAG);
        return fees == null ? new JSONObject() : fees;
    }

    private JSONArray shopArray(String tag) {
        JSONArray array = shopdata == null ? null : shopdata.optJSONArray(tag);
        return array == null ? new JSONArray() : array;
    }

    private JSONObject[] getFeeTiers() {
        JSONArray tiers = shopArray(DELIVERY_FEES_TAG);
        JSONObject[] result = new JSONObject[tiers.length()];
        for (int i = 0; i < tiers.length(); i++) {
            try {
                result[i] = tiers.getJSONObject(i);
            } catch (JSONException e) {
                UALogger.logException(TAG, e);
                result[i] = new JSONObject();
            }
        }
        return result;
    }

    private static double amount(JSONObject tier, String tag) {
        try {
            return Double.parseDouble(tier.optString(tag, "0").replace(",", "."));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
