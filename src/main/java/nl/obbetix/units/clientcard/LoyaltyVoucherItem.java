/*
 * Holds one loyalty voucher of the user as read from the API; the values are set once in the
 * constructor and read back only through the getters.
 */
package nl.obbetix.units.clientcard;

/**
 * A loyalty voucher of the user ("vouchers.loyalty"): bought with credits.
 */
public class LoyaltyVoucherItem {

    private String uid;
    private String dealUid;
    private String name;
    private String description;
    private String code;
    private String barcode;
    private int credits;
    private long expiration;

    /**
     * @param expiration the expiry time, or -1 when the voucher does not expire.
     */
    public LoyaltyVoucherItem(String uid, String dealUid, String name, String description, String code,
                              String barcode, int credits, long expiration) {
        this.uid = uid;
        this.dealUid = dealUid;
        this.name = name;
        this.description = description;
        this.code = code;
        this.barcode = barcode;
        this.credits = credits;
        this.expiration = expiration;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getBarcode() {
        return barcode;
    }

    /**
     * The number of credits the voucher was bought with.
     */
    public int getCredits() {
        return credits;
    }

    /**
     * Returns -1 for a voucher that never expires, so a caller must test for -1 before comparing
     * it with a time or showing a date.
     */
    public long getExpiration() {
        return expiration;
    }
}
