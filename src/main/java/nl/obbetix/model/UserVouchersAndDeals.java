/*
 * Caches voucher and deal data fetched from the server as JSON text in a SecurePreferences store
 * and turns it back into item arrays on demand. requestServerUpdate fetches vouchers and stores
 * the "vouchers" object from the response, then fetches deals and stores the "deals" array, and
 * finally notifies the caller's handler. The getters read only that cache and never go to the
 * network. Vouchers are kept as one object holding "home" and "loyalty" arrays under the
 * "vouchers" key, and deals as a bare array under "deals".
 */
package nl.obbetix.model;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import nl.obbetix.ShellA4.R;
import nl.obbetix.custom.SecurePreferences;
import nl.obbetix.helpers.ApiRequest;
import nl.obbetix.helpers.ApiWithoutPostRequest;
import nl.obbetix.logging.UALogger;
import nl.obbetix.units.clientcard.DealItem;
import nl.obbetix.units.clientcard.DealVoucherItem;
import nl.obbetix.units.clientcard.LoyaltyVoucherItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class responsible for retrieving and storing user vouchers and deals.
 */
public class UserVouchersAndDeals {

    /**
     * The single shared instance, built from the application context by getInstance.
     */
    private static UserVouchersAndDeals instance;

    private static final String TAG = UserVouchersAndDeals.class.getName();
    private Context mContext;
    /**
     * Created once per instance from the store name UVND_MODEL and the arguments shown; later
     * getInstance calls keep the same store.
     */
    private SecurePreferences sPref;

    private static final String UVND_MODEL = "vouchers_model";

    /**
     * The preference key under which the vouchers object is cached, and also the field read from
     * the vouchers server response.
     */
    public static final String VOUCHERS_TAG = "vouchers";
    /**
     * Names of the two arrays inside the cached vouchers object, read by getJsonHomeVouchers and
     * getJsonLoyaltyVouchers.
     */
    public static final String VOUCHERS_HOME = "home";
    public static final String VOUCHERS_LOYALTY = "loyalty";
    public static final String DEALS_TAG = "deals";

    public static final String IMAGE_TAG = "image";
    
    /**
     * Field names read from each loyalty voucher object. Several share strings with the
     * home-voucher and deal names, for example "uid", which works because each group is read from
     * its own object.
     */
    public static final String VOUCHERS_LOYALTY_DEAL_UID = "deal_uid";
    public static final String VOUCHERS_LOYALTY_CREDITS = "credits";
    public static final String VOUCHERS_LOYALTY_EXPIRATION = "expiration";
    public static final String VOUCHERS_LOYALTY_UID = "uid";
    public static final String VOUCHERS_LOYALTY_NAME = "name";
    public static final String VOUCHERS_LOYALTY_DESCRIPTION = "description";
    public static final String VOUCHERS_LOYALTY_CODE = "code";
    public static final String VOUCHERS_LOYALTY_BARCODE = "barcode";
    
    public static final String VOUCHERS_HOME_UID = "uid";
    public static final String VOUCHERS_HOME_CODE = "code";
    public static final String VOUCHERS_HOME_DEAL_UID = "deal_uid";
    public static final String VOUCHERS_HOME_HOME_UID = "home_uid";
    public static final String VOUCHERS_HOME_NAME = "name";
    public static final String VOUCHERS_HOME_DESCRIPTION = "description";
    public static final String VOUCHERS_HOME_PRICE = "price";
    public static final String VOUCHERS_HOME_BARCODE = "barcode";
    public static final String VOUCHERS_HOME_IMAGE = "image";
    public static final String VOUCHERS_HOME_IMAGE_SOURCE = "source";
    public static final String VOUCHERS_HOME_IMAGE_THUMB = "thumb";
    
    /**
     * Field names read from each deal object in the deals array; start, end and expiration are
     * read as longs.
     */
    public static final String DEAL_UID = "uid";
    public static final String DEAL_START = "start";
    public static final String DEAL_END = "end";
    public static final String DEAL_EXPIRATION = "expiration";
    public static final String DEAL_NAME = "name";
    public static final String DEAL_DESCRIPTION = "description";
    public static final String DEAL_INSTRUCTIONS = "instructions";
    public static final String DEAL_DISCLAIMER = "disclaimer";
    public static final String DEAL_CREDITS = "credits";

    public static final String DEALS_LOYALTY = "deals";

    /**
     * Singleton.
     *
     * @param context
     */
    private UserVouchersAndDeals(Context context) {
        setContext(context);
        setSharedPreferences();
    }

    private void setContext(Context context) {
        mContext = context;
    }

    private void setSharedPreferences() {
        if (sPref == null) {
            sPref = new SecurePreferences(mContext, UVND_MODEL, "YOUR_SECURE_PREFERENCES_KEY", true);
        }
    }

    /**
     * The first call builds the instance. Later calls replace the context with the new application
     * context, while setSharedPreferences leaves the existing store in place.
     */
    public static UserVouchersAndDeals getInstance(Context context) {
        if (instance == null) {
            instance = new UserVouchersAndDeals(context.getApplicationContext());
        }else{
            instance.setContext(context.getApplicationContext());
            instance.setSharedPreferences();
        }
        return instance;
    }

    /**
     * Retrieve list of loyalty vouchers from User model
     *
     * @return - list of loyalty vouchers
     */
    public LoyaltyVoucherItem[] getLoyaltyVouchers() {
        //Retrieve the loyalty vouchers
        JSONArray loyalty_items = getJsonLoyaltyVouchers();
        //If vouchers are available...
        if (loyalty_items != null) {
            LoyaltyVoucherItem[] items;
            JSONObject loyalty_item;
            int loyalty_item_count = loyalty_items.length();
            // The array is sized to the JSON length up front, so if a parse error stops the loop
            // partway, the partly filled array is dropped.
            items = new LoyaltyVoucherItem[loyalty_item_count];
            try {
                //For every loyalty item...
                for (int i = 0; i < loyalty_item_count; i++) {
                    loyalty_item = loyalty_items.getJSONObject(i);
                    // Each text field turns JSON null into "", and expiration turns it into -1.
                    // Credits has no null check, so a null or missing credits value, like any
                    // missing key, throws JSONException and the whole method returns null. For
                    // example, three vouchers where the second lacks "code" give null, not one
                    // item.
                    items[i] = new LoyaltyVoucherItem(
                            (loyalty_item.get(VOUCHERS_LOYALTY_UID).equals(JSONObject.NULL)) ? "" : loyalty_item.getString(VOUCHERS_LOYALTY_UID),
                            (loyalty_item.get(VOUCHERS_LOYALTY_DEAL_UID).equals(JSONObject.NULL)) ? "" : loyalty_item.getString(VOUCHERS_LOYALTY_DEAL_UID),
                            (loyalty_item.get(VOUCHERS_LOYALTY_NAME).equals(JSONObject.NULL)) ? "" : loyalty_item.getString(VOUCHERS_LOYALTY_NAME),
                            (loyalty_item.get(VOUCHERS_LOYALTY_DESCRIPTION).equals(JSONObject.NULL)) ? "" : loyalty_item.getString(VOUCHERS_LOYALTY_DESCRIPTION),
                            (loyalty_item.get(VOUCHERS_LOYALTY_CODE).equals(JSONObject.NULL)) ? "" : loyalty_item.getString(VOUCHERS_LOYALTY_CODE),
                            (loyalty_item.get(VOUCHERS_LOYALTY_BARCODE).equals(JSONObject.NULL)) ? "" : loyalty_item.getString(VOUCHERS_LOYALTY_BARCODE),
                            loyalty_item.getInt(VOUCHERS_LOYALTY_CREDITS),
                            (loyalty_item.get(VOUCHERS_LOYALTY_EXPIRATION).equals(JSONObject.NULL)) ? -1 : loyalty_item.getLong(VOUCHERS_LOYALTY_EXPIRATION));
                }
                return items;
            } catch (JSONException e) {
                UALogger.logException(TAG, e);
            }
        }

        // Also reached when nothing is cached or when the cache has no "loyalty" array.
        return null;
    }

    /**
     * Retrieve list of deal (home) vouchers from User model
     *
     * @return - list of deal vouchers
     */
    public DealVoucherItem[] getDealVouchers() {
        //Retrieve the home vouchers
        JSONArray home_items = getJsonHomeVouchers();
        //If vouchers are available...
        if (home_items != null) {
            DealVoucherItem[] items;
            JSONObject home_item;
            JSONObject image;
            int home_item_count = home_items.length();
            items = new DealVoucherItem[home_item_count];
            try {
                //For every deal item...
                for (int i = 0; i < home_item_count; i++) {
                    home_item = home_items.getJSONObject(i);
                    // The price stays -1 when the value is neither an Integer nor a Double, for
                    // example JSON null, a Long or a quoted string.
                    double price = -1D;
                    Object priceObj = home_item.get(VOUCHERS_HOME_PRICE);

                    // US symbols force "." as the decimal separator, so Double.parseDouble can
                    // read the formatted text back under any device locale; with a comma separator
                    // parseDouble would throw NumberFormatException.
                    DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
                    if(priceObj != null){
                        if(priceObj instanceof Integer){
                            price = home_item.getInt(VOUCHERS_HOME_PRICE);
                            // An integer price 5 is formatted as "5.00" and parsed back as 5.0.
                            price = Double.parseDouble(df.format(price));
                        }else{
                            if(priceObj instanceof Double){
                                price = home_item.getDouble(VOUCHERS_HOME_PRICE);
                                // Rounds to two decimals by way of text: 4.567 becomes "4.57",
                                // which parses to 4.57.
                                price = Double.parseDouble(df.format(price));
                            }
                        }
                    }
                    // getJSONObject throws when "image" is missing or JSON null, so a single
                    // voucher without an image object makes the whole method return null.
                    image = home_item.getJSONObject(VOUCHERS_HOME_IMAGE);

                    // Text fields follow the same null-to-"" rule as loyalty vouchers; source and
                    // thumb come from the nested image object.
                    items[i] = new DealVoucherItem(
                            (home_item.get(VOUCHERS_HOME_UID).equals(JSONObject.NULL)) ? "" : home_item.getString(VOUCHERS_HOME_UID),
                            (home_item.get(VOUCHERS_HOME_CODE).equals(JSONObject.NULL)) ? "" : home_item.getString(VOUCHERS_HOME_CODE),
                            (home_item.get(VOUCHERS_HOME_DEAL_UID).equals(JSONObject.NULL)) ? "" : home_item.getString(VOUCHERS_HOME_DEAL_UID),
                            (home_item.get(VOUCHERS_HOME_HOME_UID).equals(JSONObject.NULL)) ? "" : home_item.getString(VOUCHERS_HOME_HOME_UID),
                            (home_item.get(VOUCHERS_HOME_NAME).equals(JSONObject.NULL)) ? "" : home_item.getString(VOUCHERS_HOME_NAME),
                            (home_item.get(VOUCHERS_HOME_DESCRIPTION).equals(JSONObject.NULL)) ? "" : home_item.getString(VOUCHERS_HOME_DESCRIPTION),
                            price,
                            (home_item.get(VOUCHERS_HOME_BARCODE).equals(JSONObject.NULL)) ? "" : home_item.getString(VOUCHERS_HOME_BARCODE),
                            (image.get(VOUCHERS_HOME_IMAGE_SOURCE).equals(JSONObject.NULL)) ? "" : image.getString(VOUCHERS_HOME_IMAGE_SOURCE),
                            (image.get(VOUCHERS_HOME_IMAGE_THUMB).equals(JSONObject.NULL)) ? "" : image.getString(VOUCHERS_HOME_IMAGE_THUMB));
                }
                return items;
            } catch (JSONException e) {
                UALogger.logException(TAG, e);
            }
        }

        return null;
    }

    /**
     * Retrieve list of loyalty deals from User model
     *
     * @return - list of loyalty deals
     */
    public DealItem[] getLoyaltyDeals() {
        //Retrieve loyalty deals
        JSONArray loyalty_items = getJsonLoyaltyDeals();
        //If deals are available...
        if (loyalty_items != null) {
            DealItem[] items;
            JSONObject deal_item;
            int loyalty_item_count = loyalty_items.length();
            UALogger.log(TAG, "deal items: " + loyalty_item_count);
            items = new DealItem[loyalty_item_count];
            try {
                //For every deal item...
                for (int i = 0; i < loyalty_item_count; i++) {
                    deal_item = loyalty_items.getJSONObject(i);
                    // Each name is logged before its item is built, so the log shows the last deal
                    // reached if a later field fails.
                    UALogger.log(TAG, "Deal name: " + ((deal_item.get(DEAL_NAME).equals(JSONObject.NULL)) ? "" : deal_item.getString(DEAL_NAME)));
                    // Null start, end, expiration and credits become -1, and null text fields
                    // become "". Any missing key throws JSONException, and the method returns null
                    // as the other parsers do.
                    items[i] = new DealItem(
                            (deal_item.get(DEAL_UID).equals(JSONObject.NULL)) ? "" : deal_item.getString(DEAL_UID),
                            (deal_item.get(DEAL_START).equals(JSONObject.NULL)) ? -1 : deal_item.getLong(DEAL_START),
                            (deal_item.get(DEAL_END).equals(JSONObject.NULL)) ? -1 : deal_item.getLong(DEAL_END),
                            (deal_item.get(DEAL_EXPIRATION).equals(JSONObject.NULL)) ? -1 : deal_item.getLong(DEAL_EXPIRATION),
                            (deal_item.get(DEAL_NAME).equals(JSONObject.NULL)) ? "" : deal_item.getString(DEAL_NAME),
                            (deal_item.get(DEAL_DESCRIPTION).equals(JSONObject.NULL)) ? "" : deal_item.getString(DEAL_DESCRIPTION),
                            (deal_item.get(DEAL_INSTRUCTIONS).equals(JSONObject.NULL)) ? "" : deal_item.getString(DEAL_INSTRUCTIONS),
                            (deal_item.get(DEAL_DISCLAIMER).equals(JSONObject.NULL)) ? "" : deal_item.getString(DEAL_DISCLAIMER),
                            (deal_item.get(DEAL_CREDITS).equals(JSONObject.NULL)) ? -1 : deal_item.getInt(DEAL_CREDITS));
                }
                return items;
            } catch (JSONException e) {
                UALogger.logException(TAG, e);
            }
        }

        return null;
    }

    /**
     * Retrieve list of all clientcard items from user model
     *
     * @return - List of all clientcard items
     */
    public Object[] getAllClientcardItems() {
        // Retrieve clientcard items available in cache
        ArrayList<Object> myObjects = new ArrayList<Object>();
        // Each getter is called twice, once for the null test and once for the loop, so the cache
        // is parsed twice per group. The result holds deal vouchers, then loyalty vouchers, then
        // deals. A group that fails to parse is skipped, and with nothing cached the result is an
        // empty array rather than null.
        if (this.getDealVouchers() != null) {
            for (DealVoucherItem o : this.getDealVouchers()) {
                myObjects.add(o);
            }
        }
        if (this.getLoyaltyVouchers() != null) {
            for (LoyaltyVoucherItem o : this.getLoyaltyVouchers()) {
                myObjects.add(o);
            }
        }
        if (this.getLoyaltyDeals() != null) {
            for (DealItem o : this.getLoyaltyDeals()) {
                myObjects.add(o);
            }
        }
        int i = 0;
        // Copies the collected items into a plain Object[] in list order.
        Object[] myVouchers = new Object[myObjects.size()];
        for (Object o : myObjects) {
            myVouchers[i] = o;
            i++;
        }

        return myVouchers;
    }

    /**
     * Retrieve the JSONArray with loyalty vouchers from their User model
     *
     * @return - loyalty vouchers JSONArray
     */
    private JSONArray getJsonLoyaltyVouchers() {
        //Retrieve the vouchers String from the cache
        String jsonVouchers = sPref.getString(VOUCHERS_TAG);
        //If the vouchers are available...
        if(jsonVouchers != null && !jsonVouchers.isEmpty()) {
            JSONObject vouchers;
            try {
                //Get the loyalty vouchers from the vouchers String
                vouchers = new JSONObject(jsonVouchers);
                // getJSONArray throws when "loyalty" is absent or is not an array. The broad catch
                // also covers malformed cached text, so each of these cases returns null.
                return vouchers.getJSONArray(VOUCHERS_LOYALTY);
            } catch (Exception e) {
                UALogger.logException(TAG, e);
            }
        }

        return null;
    }

    /**
     * Retrieve the JSONArray with home vouchers from their User model
     *
     * @return - home vouchers JSONArray
     */
    private JSONArray getJsonHomeVouchers() {
        //Retrieve the vouchers String from the cache
        String jsonVouchers = sPref.getString(VOUCHERS_TAG);
        //If the vouchers are available...
        if(jsonVouchers != null && !jsonVouchers.isEmpty()) {
            JSONObject vouchers;
            try {
                //Get the home vouchers from the vouchers String
                vouchers = new JSONObject(jsonVouchers);
                // Parses the same cached string as getJsonLoyaltyVouchers and takes only the
                // "home" array.
                return vouchers.getJSONArray(VOUCHERS_HOME);
            } catch (Exception e) {
                UALogger.logException(TAG, e);
            }
        }

        return null;
    }

    /**
     * Retrieve the JSONArray with loyalty deals from their User model
     *
     * @return - loyalty deals JSONArray
     */
    private JSONArray getJsonLoyaltyDeals() {
        //Retrieve the deals String from the cache
        String jsonDeals = sPref.getString(DEALS_TAG);
        //If the deals are available...
        if(jsonDeals != null && !jsonDeals.isEmpty()) {
            // Deals are cached as a top-level array, unlike vouchers, so the text is parsed
            // directly as a JSONArray.
            try {
                //Get the deals from the deals String
                return new JSONArray(jsonDeals);
            } catch (Exception e) {
                UALogger.logException(TAG, e);
            }
        }

        return null;
    }

    /**
     * Save the loyalty vouchers JSONObject to User model
     *
     * @param vouchers - the loyalty vouchers JSONObject
     */
    public void setVouchers(JSONObject vouchers) {
        // Overwrites the whole cached vouchers object, and a null argument throws
        // NullPointerException. The object has to hold "home" and "loyalty" arrays for the getters
        // to find any items.
        sPref.put(VOUCHERS_TAG, vouchers.toString());
    }

    /**
     * Save the loyalty deals JSONArray to User model
     *
     * @param deals - the loyalty deals JSONArray
     */
    public void setDeals(JSONArray deals) {
        // Overwrites the cached deals with the array's text, which getJsonLoyaltyDeals later
        // parses back as an array.
        sPref.put(DEALS_TAG, deals.toString());
    }

    /**
     * Request updates to the loyalty vouchers and deals from the server
     *
     * @param handler - the handler for the request
     */
    public void requestServerUpdate(final Handler handler, final String userUid, final String unitUid) {
        //Request vouchers from server
        reqVouchers(new Handler(){

            // arg1 == 1 marks a successful response, and obj is then read as a JSONObject holding
            // a "vouchers" object; for any other arg1 the old cache is kept. The deals request is
            // sent either way, so a failed voucher fetch does not stop the deals update. These
            // handlers are created without a Looper argument, so the thread calling
            // requestServerUpdate needs a Looper.
            @Override
            public void handleMessage(Message msg){
                //If the vouchers have been successfully retrieved...
                if(msg.arg1 == 1){
                    try {
                        //Save the vouchers to cache
                        setVouchers(((JSONObject) msg.obj).getJSONObject(UserVouchersAndDeals.VOUCHERS_TAG));
                    } catch (JSONException e){
                        UALogger.logException(TAG, e);
                    }
                }
                //Request deals from server
                reqDeals(new Handler(){

                    // The caller's handler is told only when the deals response succeeds; a failed
                    // deals fetch sends it no message. A JSONException while saving is logged, and
                    // the caller is still notified.
                    @Override
                    public void handleMessage(Message msg){
                        //If the deals have been successfully retrieved...
                        if(msg.arg1 == 1){
                            //Save the deals to cache
                            try {
                                setDeals(((JSONObject)msg.obj).getJSONArray(UserVouchersAndDeals.DEALS_TAG));
                            } catch (JSONException e) {
                                UALogger.logException(TAG, e);
                            }
                            // The empty Message carries no data, so the caller has to read the
                            // refreshed cache through the getters. dispatchMessage runs the
                            // caller's handler at once on this thread instead of queuing it.
                            Message handlerMessage = new Message();
                            handler.dispatchMessage(handlerMessage);
                        }
                    }
                }, userUid, unitUid);
            }
        }, userUid);
    }

    /**
     * Request credit update
     *
     * @param handler - the handler for the request
     */
    public void requestCreditsUpdate(final Handler handler) {

    }

    /**
     * Request deals from the server
     *
     * @param handler - the handler for the request
     */
    private void reqDeals(Handler handler, String userUid, String unitUid) {
        // The request body carries the user uid under "user_uid", the same key UserModel uses for
        // it. A put failure is logged, and the request is still sent with whatever the body holds.
        JSONObject json = new JSONObject();

        try {
            json.put(UserModel.UserDetail.USER_UID.key(), userUid);
        } catch (JSONException e) {
            UALogger.logException(TAG, e);
        }

        // The unit uid is appended directly to the URL text, with no separator or encoding added
        // here.
        final String url = mContext.getResources().getString(R.string.base_api_url) + mContext.getResources().getString(R.string.get_deals_url) + unitUid;

        ApiRequest.makeRequestForResponse(false, url, mContext, json, "basic", handler);
    }

    /**
     * Request vouchers from the server
     *
     * @param handler - the handler for the request
     */
    private void reqVouchers(Handler handler, String userUid) {
        // Vouchers are requested by appending the user uid to the vouchers URL; unlike reqDeals,
        // no request body is sent.
        final String url = mContext.getResources().getString(R.string.base_api_url) + mContext.getResources().getString(R.string.get_vouchers_url) + userUid;

        ApiWithoutPostRequest.makeRequestForResponse(false, url, mContext, "basic", handler);
    }
}
