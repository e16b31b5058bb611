/*
 * Lists geocoded addresses as rows that show each address's formatted text. A fresh row is
 * inflated from the given layout on every call, and the separator is hidden on the first row. The
 * context must be an Activity, because its layout inflater is used.
 */
package nl.obbetix.units.webshop;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import nl.obbetix.ShellA4.R;
import nl.obbetix.geocoder.UAAddress;

public class WebshopLocationSearchAdapter extends ArrayAdapter<UAAddress> {

    private int resource;
    private List<UAAddress> addresses;
    private Context context;

    public WebshopLocationSearchAdapter(Context context, int resource, List<UAAddress> addresses) {
        super(context, resource, addresses);
        this.context = context;
        this.resource = resource;
        this.addresses = addresses;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The passed view is ignored, so each call inflates a new row.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View itemView = inflater.inflate(resource, parent, false);


        UAAddress currentAddress = addresses.get(position);
        LocationItemHolder holder = new LocationItemHolder(itemView);
        holder.setAddressText(currentAddress.getFormattedAddress());
        if (position == 0) {
            UAAddress firstAddressItem = addresses.get(0);
            // This is true when the superclass list still returns the same object at position 0 as
            // the held list; only then is the first row's separator hidden.
            if (firstAddressItem == this.getItem(position)) {
                holder.hideSeperator();
            }
        }

        return itemView;
    }

    /**
     * Finds the row's text and separator views once when it is built, and then sets them.
     */
    private class LocationItemHolder {
        private TextView addressTextview;
        private View seperator;

        public LocationItemHolder(View view) {
            addressTextview = ((TextView) view.findViewById(R.id.webshop_location_search_text));
            seperator = view.findViewById(R.id.webshop_location_search_item_seperator);
        }

        public void setAddressText(String text) {
            addressTextview.setText(text);
        }

        public void hideSeperator() {
            seperator.setVisibility(View.GONE);
        }
    }

}
