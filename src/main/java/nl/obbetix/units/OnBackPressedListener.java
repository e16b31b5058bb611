package nl.obbetix.units;

/**
 * Set on Template by a unit screen that handles the back key itself.
 */
public interface OnBackPressedListener {
    void doBack();
}
