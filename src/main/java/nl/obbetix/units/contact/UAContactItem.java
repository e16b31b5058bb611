/*
 * Builds a contact from one JSON object of the contact unit's content and carries it between
 * screens as a Parcelable; the map screen receives it under "contactItems". The JSON constructor
 * turns every text into a non-null string and fixes hasMap from whether both coordinates are
 * numbers. The Parcel constructor reads the nine texts, the two coordinates and the hasMap byte in
 * the order writeToParcel writes them.
 */
package nl.obbetix.units.contact;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One contact of the contact unit: name, address, phone numbers, e-mail, a comment and, when the
 * API gives both coordinates, its place on a map.
 */
public class UAContactItem implements Parcelable {

    private String name;
    private String addressLine;
    private String postalcode;
    private String city;
    private String country;
    private String phone;
    private String mobile;
    private String email;
    private String comment;
    private double latitude;
    private double longitude;
    private boolean hasMap;

    /**
     * Reads a contact of the unit content; missing or null texts become "".
     */
    public UAContactItem(JSONObject json) {
        // json must be non-null, as every field read calls a method on it.
        name = text(json, "name");
        addressLine = text(json, "address");
        postalcode = text(json, "postalcode");
        city = text(json, "city");
        country = text(json, "country");
        phone = text(json, "phone");
        mobile = text(json, "mobile");
        email = text(json, "email");
        comment = text(json, "comment");
        // optDouble gives NaN for a missing, null or non-numeric coordinate.
        latitude = json.optDouble("latitude");
        longitude = json.optDouble("longitude");
        // For example, a latitude of 52.09 with no longitude gives NaN for the longitude, so
        // hasMap is false and the map screen places no marker.
        hasMap = !Double.isNaN(latitude) && !Double.isNaN(longitude);
    }

    /**
     * Changing the order here or in writeToParcel alone shifts every later field.
     */
    protected UAContactItem(Parcel in) {
        name = in.readString();
        addressLine = in.readString();
        postalcode = in.readString();
        city = in.readString();
        country = in.readString();
        phone = in.readString();
        mobile = in.readString();
        email = in.readString();
        comment = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        hasMap = in.readByte() != 0;
    }

    /**
     * isNull is true for a missing key and for JSON null; it is checked first because optString
     * turns a JSON null into the text "null" instead of the fallback.
     */
    private static String text(JSONObject json, String key) {
        return json.isNull(key) ? "" : json.optString(key, "");
    }

    public String getName() {
        return name;
    }

    public String getAddreesLine() {
        return addressLine;
    }

    public String getPostalcode() {
        return postalcode;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getPhone() {
        return phone;
    }

    public String getMobile() {
        return mobile;
    }

    public String getEmail() {
        return email;
    }

    public String getComment() {
        return comment;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean hasMap() {
        return hasMap;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(addressLine);
        dest.writeString(postalcode);
        dest.writeString(city);
        dest.writeString(country);
        dest.writeString(phone);
        dest.writeString(mobile);
        dest.writeString(email);
        dest.writeString(comment);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        // The boolean goes out as byte 1 or 0, which the Parcel constructor turns back with != 0.
        dest.writeByte((byte) (hasMap ? 1 : 0));
    }

    /**
     * Android uses this creator to rebuild contacts from a Parcel, such as the one getParcelable
     * returns in the map screen.
     */
    public static final Parcelable.Creator<UAContactItem> CREATOR = new Parcelable.Creator<UAContactItem>() {
        @Override
        public UAContactItem createFromParcel(Parcel in) {
            return new UAContactItem(in);
        }

        @Override
        public UAContactItem[] newArray(int size) {
            return new UAContactItem[size];
        }
    };
}
