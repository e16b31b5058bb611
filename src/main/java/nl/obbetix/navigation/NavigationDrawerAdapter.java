/*
 * Binds each UnitItem to a drawer_row view showing its icon and name, colouring the row from the
 * colour scheme taken once at construction. The selection lives only in selectedPosition, and rows
 * show it when they are rebound. A tap does not change the selection itself; it only reports the
 * position to the callbacks, so the owner has to call selectPosition to move the highlight.
 */
package nl.obbetix.navigation;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import nl.obbetix.ShellA4.R;
import nl.obbetix.custom.Fontastic;
import nl.obbetix.custom.UATextView;
import nl.obbetix.model.ColorSchemeModel;
import nl.obbetix.model.UAModel;
import nl.obbetix.model.UnitItem;

/**
 * The drawer's rows: icon and name of each unit. A tap reports the row's position to the
 * callbacks; the selected row is drawn in the header colours.
 */
public class NavigationDrawerAdapter extends RecyclerView.Adapter<NavigationDrawerAdapter.ViewHolder> {

    private ArrayList<UnitItem> items;
    private ColorSchemeModel csModel;
    private NavigationDrawerCallbacks callbacks;
    /**
     * The first row shows as selected until selectPosition is called.
     */
    private int selectedPosition = 0;

    public NavigationDrawerAdapter(ArrayList<UnitItem> items, UAModel uaModel) {
        this.items = items;
        this.csModel = uaModel.getColorSchemeModel();
    }

    public void setNavigationDrawerCallbacks(NavigationDrawerCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void selectPosition(int position) {
        int previous = selectedPosition;
        selectedPosition = position;
        // Both the old and the new row are rebound so that only one shows the selected colours;
        // when the two positions are equal the same row is rebound twice.
        notifyItemChanged(previous);
        notifyItemChanged(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_row, parent, false);
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The position is the adapter position at bind time; the click listener below captures it,
        // and a row rebound elsewhere gets a new listener with its new position.
        UnitItem item = items.get(position);
        holder.icon.setText(item.getIcon());
        holder.name.setText(item.getName());

        boolean selected = position == selectedPosition;
        holder.itemView.setBackgroundColor(selected ? csModel.getHeaderBGColour() : csModel.getNavInacBGColour());
        int fg = selected ? csModel.getHeaderFGColour() : csModel.getNavInacFGColour();
        holder.icon.setTextColor(fg);
        holder.name.setTextColor(fg);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before setNavigationDrawerCallbacks has been called are ignored.
                if (callbacks != null) {
                    callbacks.onNavigationDrawerItemSelected(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows instead of failing.
        return items == null ? 0 : items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        Fontastic icon;
        UATextView name;

        ViewHolder(View itemView) {
            super(itemView);
            icon = (Fontastic) itemView.findViewById(R.id.drawer_row_icon);
            name = (UATextView) itemView.findViewById(R.id.drawer_row_name);
        }
    }
}
