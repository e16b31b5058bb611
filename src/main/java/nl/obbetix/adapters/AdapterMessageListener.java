package nl.obbetix.adapters;

import android.view.View;

/**
 * Lets an adapter report an action on one of its rows to its screen, e.g. tag 0 = remove.
 */
public interface AdapterMessageListener {

    void setMessage(View view, int position, int tag);
}
