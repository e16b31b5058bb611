/*
 * Holds one deal voucher of the user as read from the API; the values are set once in the
 * constructor and read back only through the getters.
 */
package nl.obbetix.units.clientcard;

/**
 * A deal voucher of the user ("vouchers.home"): a voucher with a price and an image.
 */
public class DealVoucherItem {

    private String uid;
    private String code;
    private String dealUid;
    private String homeUid;
    private String name;
    private String description;
    /**
     * A double, so the price may have a fractional part, unlike the whole-number credits of the
     * deals and loyalty vouchers.
     */
    private double price;
    private String barcode;
    private String imageSource;
    private String imageThumb;

    /**
     * @param price the price, or -1 when it is unknown.
     */
    public DealVoucherItem(String uid, String code, String dealUid, String homeUid, String name,
                           String description, double price, String barcode, String imageSource,
                           String imageThumb) {
        this.uid = uid;
        this.code = code;
        this.dealUid = dealUid;
        this.homeUid = homeUid;
        this.name = name;
        this.description = description;
        this.price = price;
        this.barcode = barcode;
        this.imageSource = imageSource;
        this.imageThumb = imageThumb;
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

    /**
     * Returns -1 for an unknown price, so a caller must test for a negative value before showing
     * it or adding it up.
     */
    public double getPrice() {
        return price;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getImageThumb() {
        return imageThumb;
    }
}
