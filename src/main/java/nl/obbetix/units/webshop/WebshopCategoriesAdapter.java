/*
 * Fills grid cells with each category's name and picture, inflating the layout resource the caller
 * chooses; that layout must hold the webshop_category_name and webshop_category_image views.
 */
package nl.obbetix.units.webshop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import nl.obbetix.ShellA4.R;
import nl.obbetix.custom.UATextView;

/**
 * Grid adapter for webshop categories: each cell shows the category's image and name.
 */
public class WebshopCategoriesAdapter extends ArrayAdapter<UAModelCategory> {

    /**
     * Kept here because getView inflates it for new cells.
     */
    private final int resource;

    public WebshopCategoriesAdapter(Context context, int resource, ArrayList<UAModelCategory> categories) {
        super(context, resource, categories);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        UAModelCategory category = getItem(position);

        UATextView name = (UATextView) view.findViewById(R.id.webshop_category_name);
        name.setText(category.getName());

        ImageView image = (ImageView) view.findViewById(R.id.webshop_category_image);
        // Picasso shows the placeholder while loading and the error drawable if the load fails,
        // scaling the picture to fill the view. Without a URL the placeholder is set directly, so
        // a reused cell does not keep an earlier picture.
        if (category.getImage() != null && !category.getImage().isEmpty()) {
            Picasso.with(getContext())
                    .load(category.getImage())
                    .error(R.drawable.image_error)
                    .placeholder(R.drawable.image_placeholder)
                    .fit()
                    .centerCrop()
                    .into(image);
        } else {
            image.setImageResource(R.drawable.image_placeholder);
        }
        return view;
    }
}
