/*
 * Keeps the signed-in user's profile fields in one private SharedPreferences file, with one key
 * per UserDetail constant, behind a single process-wide instance. getInstance builds that instance
 * from the application context and binds the preferences and one shared Editor a single time. Each
 * setter writes through that Editor and commits before returning, so a getter called afterwards
 * sees the value. Getters check contains first, so an absent key can be told apart from a stored
 * one. The address-style getters further map the stored text to "", null or the raw value.
 * override clears every key the enum lists.
 */
package nl.obbetix.model;

import android.content.Context;
import android.content.SharedPreferences;

public class UserModel {
    /**
     * The shared instance holds the application context and never an Activity, because getInstance
     * always passes getApplicationContext().
     */
    private static UserModel usrModel;
    private SharedPreferences sPref;
    private Context mContext;
    /**
     * One Editor is reused by every setter and by override; each of them commits before returning,
     * so no staged change is left waiting between calls.
     */
    private SharedPreferences.Editor editor;
    public final static String USER_KEY_TAG = "user";
    private static final String TAG = "UserModel.class";
    private static final String SHARED_PREFERENCES = "usermodel_spref";

    private UserModel(Context context) {
        setContext(context);
        setSharedPreferences();
    }

    /**
     * The first call builds the instance. Later calls only swap in the new application context,
     * and setSharedPreferences then does nothing because sPref is already set, so the preferences
     * file and Editor stay those bound on the first call.
     */
    public static UserModel getInstance(Context context) {
        if(usrModel == null) {
            usrModel = new UserModel(context.getApplicationContext());
        } else {
            usrModel.setContext(context.getApplicationContext());
            usrModel.setSharedPreferences();
        }
        return usrModel;
    }

    private void setContext(Context context) {
        mContext = context;
    }

    /**
     * Guarded so the file is opened and the Editor created only once per instance, keeping sPref
     * and editor paired.
     */
    private void setSharedPreferences() {
        if (sPref == null) {
            sPref = mContext.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
            editor = sPref.edit();
        }
    }

    /**
     * Removes every key named in UserDetail, including HOUSENUMBER, which this class only reads,
     * and ADDRESS, which no method here touches, then commits synchronously. Afterwards each
     * getter gives its absent-key result: "" for most, null for preposition, removed and the four
     * address getters, 0 for credits and false for activated.
     */
    public void override() {
        for(UserDetail detail : UserDetail.values()) {
            editor.remove(detail.key());
        }
        editor.commit();
    }

    public String getUserUid() {
        // A missing key gives "" instead of null.
        return sPref.contains(UserDetail.USER_UID.key()) ?  sPref.getString(UserDetail.USER_UID.key(),"") : "";
    }

    /**
     * null is stored as "" rather than removing the key, so after setUserUid(null) contains() is
     * true and getUserUid() returns "". commit() writes synchronously before returning, the same
     * pattern every setter below follows.
     */
    public void setUserUid(String userUid) {
        if (userUid != null) {
            editor.putString(UserDetail.USER_UID.key(), userUid);
        } else {
            editor.putString(UserDetail.USER_UID.key(), "");
        }
        editor.commit();

    }

    /**
     * Get firstname
     * @return
     */
    public String getFirstname() {
        return sPref.contains(UserDetail.FIRST_NAME.key()) ?  sPref.getString(UserDetail.FIRST_NAME.key(),"") : "";
    }

    /**
     * Set firstname
     * @param firstname
     */
    public void setFirstname(String firstname) {
        if (firstname != null) {
            editor.putString(UserDetail.FIRST_NAME.key(), firstname);
        } else {
            editor.putString(UserDetail.FIRST_NAME.key(), "");
        }
        editor.commit();
    }

    /**
     * Get lastname
     * @return
     */
    public String getLastname() {
        return sPref.contains(UserDetail.LAST_NAME.key()) ?  sPref.getString(UserDetail.LAST_NAME.key(),"") : "";
    }

    /**
     * Set lastname
     * @param lastname
     */
    public void setLastname(String lastname) {
        if (lastname != null) {
            editor.putString(UserDetail.LAST_NAME.key(), lastname);
        } else {
            editor.putString(UserDetail.LAST_NAME.key(), "");
        }
        editor.commit();
    }

    /**
     * Get email
     * @return
     */
    public String getEmail() {
        return sPref.contains(UserDetail.EMAIL.key()) ?  sPref.getString(UserDetail.EMAIL.key(),"") : "";
    }

    /**
     * Set email
     * @param email
     */
    public void setEmail(String email) {
        if (email != null) {
            editor.putString(UserDetail.EMAIL.key(), email);
        } else {
            editor.putString(UserDetail.EMAIL.key(), "");
        }
        editor.commit();
    }

    /**
     * Get client code
     * @return
     */
    public String getClientcode() {
        return sPref.contains(UserDetail.CLIENT_CODE.key()) ?  sPref.getString(UserDetail.CLIENT_CODE.key(),"") : "";
    }

    /**
     * Set client code
     * @param code
     */
    public void setClientcode(String code) {
        if (code != null) {
            editor.putString(UserDetail.CLIENT_CODE.key(), code);
        } else {
            editor.putString(UserDetail.CLIENT_CODE.key(), "");
        }
        editor.commit();
    }

    /**
     * Get user image
     * @return
     */
    public String getUserImage() {
        return sPref.contains(UserDetail.USER_IMAGE.key()) ? sPref.getString(UserDetail.USER_IMAGE.key(), "") : "";
    }

    /**
     * Set user image path
     * @param photoPath
     */
    public void setUserImage(String photoPath) {
        if (photoPath != null) {
            editor.putString(UserDetail.USER_IMAGE.key(), photoPath);
        } else {
            editor.putString(UserDetail.USER_IMAGE.key(), "");
        }
        editor.commit();
    }

    /**
     * Get user image thumb
     * @return
     */
    public String getUserThumb() {
        return sPref.contains(UserDetail.USER_THUMB.key()) ? sPref.getString(UserDetail.USER_THUMB.key(), "") : "";
    }

    /**
     * Set user image thumb
     * @param thumb
     */
    public void setUserThumb(String thumb) {
        // Both null and "" end up stored as "", so the extra isEmpty test gives the same outcome
        // as the plain null check the other setters use.
        if (thumb != null && !thumb.isEmpty()) {
            editor.putString(UserDetail.USER_THUMB.key(), thumb);
        } else {
            editor.putString(UserDetail.USER_THUMB.key(), "");
        }
        editor.commit();
    }

    /**
     * Get telephone
     * @return
     */
    public String getPhone() {
        // Three outcomes: an absent key gives "", the literal text "null" gives a real null, and
        // anything else is returned as stored, including the "" written by setTelephone(null).
        return sPref.contains(UserDetail.PHONE.key()) ? (sPref.getString(UserDetail.PHONE.key(), "").equals("null") ? null : sPref.getString(UserDetail.PHONE.key(), "")) : "";

    }

    /**
     * Set telephone
     * @param telephone
     */
    public void setTelephone(String telephone) {
        // Writes the same PHONE key that getPhone reads; a null argument becomes "", which
        // getPhone returns as "" rather than null.
        if (telephone != null) {
            editor.putString(UserDetail.PHONE.key(), telephone);
        } else {
            editor.putString(UserDetail.PHONE.key(), "");
        }
        editor.commit();
    }

    /**
     * Get street
     * @return
     */
    public String getStreet() {

        // Starts as null, so an absent key returns null, unlike most getters here, which return
        // "".
        String value = null;
        if(sPref.contains(UserDetail.STREET.key())) {
            value = sPref.getString(UserDetail.STREET.key(), "");
            // The literal text "null" maps to "", while an empty or whitespace-only value maps to
            // null. For example "null" gives "", "   " gives null, and " Main " is returned
            // untrimmed. So setStreet(null), which stores "", reads back as null.
            if(value.equals("null")){
                value = "";
            } else{
                if(value.trim().equals("")){
                    value = null;
                }
            }
        }
        return value;
    }

    /**
     * Set street
     * @param street
     */
    public void setStreet(String street) {
        if (street != null) {
            editor.putString(UserDetail.STREET.key(), street);
        } else {
            editor.putString(UserDetail.STREET.key(), "");
        }
        editor.commit();
    }

    /**
     * Get city
     * @return
     */
    public String getCity() {
        // Same mapping as getStreet: an absent or blank value gives null, the text "null" gives
        // "", and anything else is returned untrimmed.
        String value = null;
        if(sPref.contains(UserDetail.CITY.key())) {
            value = sPref.getString(UserDetail.CITY.key(), "");
            if(value.equals("null")){
                value = "";
            } else{
                if(value.trim().equals("")){
                    value = null;
                }
            }
        }
        return value;
    }

    /**
     * Set city
     * @param city
     */
    public void setCity(String city) {
        if (city != null) {
            editor.putString(UserDetail.CITY.key(), city);
        } else {
            editor.putString(UserDetail.CITY.key(), "");
        }
        editor.commit();
    }

    /**
     * Get postalcode
     * @return
     */
    public String getPostalcode() {
        // Same three-way mapping as getStreet, applied to the postal code key.
        String value = null;
        if(sPref.contains(UserDetail.POSTALCODE.key())) {
            value = sPref.getString(UserDetail.POSTALCODE.key(), "");
            if(value.equals("null")){
                value = "";
            } else{
                if(value.trim().equals("")){
                    value = null;
                }
            }
        }
        return value;
    }

    public String getHousenumber() {
        // An absent key gives "", and the stored value is returned without the "null" or blank
        // handling that the street and city getters apply.
        return sPref.contains(UserDetail.HOUSENUMBER.key()) ? sPref.getString(UserDetail.HOUSENUMBER.key(), "") : "";
    }

    /**
     * Set postalcode
     * @param postalcode
     */
    public void setPostalcode(String postalcode) {
        if (postalcode != null) {
            editor.putString(UserDetail.POSTALCODE.key(), postalcode);
        } else {
            editor.putString(UserDetail.POSTALCODE.key(), "");
        }
        editor.commit();
    }

    /**
     * Get country
     * @return
     */
    public String getCountry() {
        // Same three-way mapping as getStreet, applied to the country key.
        String value = null;
        if(sPref.contains(UserDetail.COUNTRY.key())) {
            value = sPref.getString(UserDetail.COUNTRY.key(), "");
            if(value.equals("null")){
                value = "";
            } else{
                if(value.trim().equals("")){
                    value = null;
                }
            }
        }
        return value;
    }

    /**
     * Set country
     * @param country
     */
    public void setCountry(String country) {
            if (country != null) {
                editor.putString(UserDetail.COUNTRY.key(), country);
        } else {
            editor.putString(UserDetail.COUNTRY.key(), "");
        }
        editor.commit();
    }

    /**
     * Get prepostion
     * @return
     */
    public String getPreposition() {
        // An absent key gives null rather than "", but setPreposition(null) stores "", so callers
        // may see either null or "" when there is no preposition.
        return sPref.contains(UserDetail.PREPOSITION.key()) ? sPref.getString(UserDetail.PREPOSITION.key(), "") : null;
    }

    /**
     * Set preposition
     * @param preposition
     */
    public void setPreposition(String preposition) {
        if (preposition != null) {
            editor.putString(UserDetail.PREPOSITION.key(), preposition);
        } else {
            editor.putString(UserDetail.PREPOSITION.key(), "");
        }
        editor.commit();
    }

    /**
     * Get barcode
     */
    public String getBarcode() {
        return sPref.contains(UserDetail.BARCODE.key()) ? sPref.getString(UserDetail.BARCODE.key(),"") : "";
    }

    /**
     * Set barcode path
     */
    public void setBarcode(String barcodePath) {
        if (barcodePath != null) {
            editor.putString(UserDetail.BARCODE.key(), barcodePath);
        } else {
            editor.putString(UserDetail.BARCODE.key(), "");
        }
        editor.commit();
    }

    /**
     * Get user id
     * @return
     */
    public String getUserId() {
        return sPref.contains(UserDetail.USER_ID.key()) ? sPref.getString(UserDetail.USER_ID.key(),"") : "";
    }

    /**
     * Set user ID
     * @param userId
     */
    public void setUserId(String userId) {
        if (userId != null) {
            editor.putString(UserDetail.USER_ID.key(), userId);
        } else {
            editor.putString(UserDetail.USER_ID.key(), "");
        }
        editor.commit();
    }

    /**
     * Get created date
     * @return
     */
    public String getCreated() {
        return sPref.contains(UserDetail.CREATED.key()) ? sPref.getString(UserDetail.CREATED.key(),"") : "";
    }

    /**
     * Set created date
     * @param created
     */
    public void setCreated(String created) {
        if (created != null) {
            editor.putString(UserDetail.CREATED.key(), created);
        } else {
            editor.putString(UserDetail.CREATED.key(), "");
        }
        editor.commit();
    }

    /**
     * Get updated date
     * @return
     */
    public String getUpdated() {
        return sPref.contains(UserDetail.UPDATED.key()) ? sPref.getString(UserDetail.UPDATED.key(),"") : "";
    }

    /**
     * Set updated date
     * @param updated
     */
    public void setUpdated(String updated) {
        if (updated != null) {
            editor.putString(UserDetail.UPDATED.key(), updated);
        } else {
            editor.putString(UserDetail.UPDATED.key(), "");
        }
        editor.commit();
    }

    /**
     * Get removed
     * @return
     */
    public String getRemoved() {
        // As with getPreposition, an absent key gives null, while a value cleared through
        // setRemoved(null) reads back as "".
        return sPref.contains(UserDetail.REMOVED.key()) ? sPref.getString(UserDetail.REMOVED.key(),"") : null;
    }

    /**
     * Set removed
     * @param removed
     */
    public void setRemoved(String removed) {
        if (removed != null) {
            editor.putString(UserDetail.REMOVED.key(), removed);
        } else {
            editor.putString(UserDetail.REMOVED.key(), "");
        }
        editor.commit();
    }

    /**
     * Get credits
     * @return
     */
    public int getCredits() {
        // An absent key gives 0. setCredits never stores a negative value, so a value written
        // through this class reads back as 0 or more.
        return sPref.contains(UserDetail.CREDITS.key()) ? sPref.getInt(UserDetail.CREDITS.key(),0) : 0;
    }

    /**
     * Set credits
     * @param credits
     */
    public void setCredits(int credits) {
        // Negative input is clamped: setCredits(-5) stores 0, and getCredits() then returns 0.
        // There is no upper bound.
        if(credits < 0){ credits = 0; }
        editor.putInt(UserDetail.CREDITS.key(), credits);
        editor.commit();
    }

    public void setActivated(boolean activated) {
        // Stored as a boolean, so it has to be read with getBoolean, as getActivated does;
        // SharedPreferences throws ClassCastException if a boolean key is read with getString.
        editor.putBoolean(UserDetail.ACTIVATED.key(), activated);
        editor.commit();
    }

    public boolean getActivated() {
        return sPref.contains(UserDetail.ACTIVATED.key()) ? sPref.getBoolean(UserDetail.ACTIVATED.key(),false) : false;
    }

    /**
     * Each constant pairs with the preference key string it uses. override iterates values(), so a
     * constant added here is also cleared by override. USER_UID's key also names the user field in
     * the request body built by UserVouchersAndDeals.reqDeals.
     */
    public enum UserDetail {
        FIRST_NAME ("firstname"), LAST_NAME ("lastname"), BARCODE ("barcode"),
        EMAIL ("email"), USER_UID ("user_uid"), USER_ID ("id"), CREATED ("created"),
        UPDATED ("updated"), REMOVED ("removed"), CLIENT_CODE ("clientcode"),
        USER_IMAGE ("image"), USER_THUMB ("thumb"), ACTIVATED ("activated"), PHONE("phone"), PREPOSITION("preposition"),
        ADDRESS("address"), STREET("street"), HOUSENUMBER("housenumber"), CITY("city"), POSTALCODE("postalcode"), CREDITS("credits"), COUNTRY("country");

        String mKey;

        UserDetail(String key) {
            mKey = key;
        }

        public String key() {
            return mKey;
        }
    }
}
