/*
 * Binds each basket item to a row of webshop_cart_item: the name, a comma-joined line of the
 * chosen variation values and options, the formatted price, and an out-of-stock mark. The
 * out-of-stock uids are read from the list given to the constructor at each bind, so later changes
 * to that list show on the next bind. Deleting is left to the listener, which gets the click with
 * the row's position.
 */
package nl.obbetix.units.webshop;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import nl.obbetix.ShellA4.R;
import nl.obbetix.adapters.AdapterMessageListener;
import nl.obbetix.custom.Fontastic;
import nl.obbetix.custom.UATextView;
import nl.obbetix.helpers.UACurrency;

/**
 * Rows of the basket: name, chosen variation and options, price, and a delete icon that reports
 * tag 0 (remove) with the row's position to the listener. Products the shop reported out of
 * stock are marked.
 */
public class WebshopCartAdapter extends ArrayAdapter<UAModelItem> {

    /**
     * Checked with contains at each bind; it may be null, and then no row is marked.
     */
    private final ArrayList<String> outOfStocks;
    private final AdapterMessageListener listener;

    public WebshopCartAdapter(ArrayList<UAModelItem> items, Context context, ArrayList<String> outOfStocks,
                              AdapterMessageListener listener) {
        super(context, R.layout.webshop_cart_item, items);
        this.outOfStocks = outOfStocks;
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Rows are recycled, so every piece of view state below (visibility, colour, click
        // listener) is set on each bind, not only when inflating.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.webshop_cart_item, parent, false);
        }
        UAModelItem item = getItem(position);

        UATextView name = (UATextView) view.findViewById(R.id.webshop_cart_item_name);
        name.setText(item.getName());
        name.setTextColor(getContext().getResources().getColor(R.color.text_primary));

        // Joins the value for each label of every selected variation, then each selected option
        // with a "+ " prefix: a variation value "L" and an option "Cheese" give "L, + Cheese".
        StringBuilder choices = new StringBuilder();
        for (ManagerItemVariation.Variation variation : item.getVariationManager().getSelectedVariations()) {
            for (String label : variation.getLabels()) {
                choices.append(choices.length() > 0 ? ", " : "").append(variation.getValueForLabel(label));
            }
        }
        for (ManagerItemOptions.Option option : item.getOptionManager().getSelectedOptions()) {
            choices.append(choices.length() > 0 ? ", " : "").append("+ ").append(option.getName());
        }
        UATextView details = (UATextView) view.findViewById(R.id.webshop_cart_item_details);
        details.setText(choices.toString());
        // With no choices the line is GONE, so it takes no room in the row.
        details.setVisibility(choices.length() > 0 ? View.VISIBLE : View.GONE);

        UATextView price = (UATextView) view.findViewById(R.id.webshop_cart_item_price);
        price.setText(UACurrency.getFormattedCurrency(getContext(), item.getPrice()));

        UATextView outOfStock = (UATextView) view.findViewById(R.id.webshop_cart_item_out_of_stock);
        // Matches by the item's uid, so every basket copy of a sold-out product is marked.
        boolean soldOut = outOfStocks != null && outOfStocks.contains(item.getUid());
        outOfStock.setVisibility(soldOut ? View.VISIBLE : View.GONE);
        name.setTextColor(soldOut ? Color.RED : getContext().getResources().getColor(R.color.text_primary));

        Fontastic delete = (Fontastic) view.findViewById(R.id.webshop_cart_item_delete);
        // The listener is replaced on each bind, so a recycled row reports the position it was
        // last bound to.
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.setMessage(v, position, UAFragWebshopShoppingCart.ADAPTER_REMOVE_TAG);
            }
        });
        return view;
    }
}
