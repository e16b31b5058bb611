/*
 * Holds one deal as read from the API; every value is set once in the constructor and read back
 * only through the getters.
 */
package nl.obbetix.units.clientcard;

/**
 * A deal of the client card ("deals"): a voucher the user can buy with credits.
 */
public class DealItem {

    private String uid;
    private long start;
    private long end;
    private long expiration;
    private String name;
    private String description;
    private String instructions;
    private String disclaimer;
    private int credits;

    /**
     * The numbers are -1 when the API gives none.
     */
    public DealItem(String uid, long start, long end, long expiration, String name, String description,
                    String instructions, String disclaimer, int credits) {
        this.uid = uid;
        this.start = start;
        this.end = end;
        this.expiration = expiration;
        this.name = name;
        this.description = description;
        this.instructions = instructions;
        this.disclaimer = disclaimer;
        this.credits = credits;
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

    public String getDisclaimer() {
        return disclaimer;
    }

    /**
     * The deal's end time, or -1 when the API gives none, so a caller comparing it with a time
     * must check for -1 first.
     */
    public long getEnd() {
        return end;
    }

    /**
     * The price of the deal in credits, also -1 when the API gives none.
     */
    public int getCredits() {
        return credits;
    }
}
