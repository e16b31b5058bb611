/*
 * Renders webshop items as list rows, each showing a name, tag, summary and a thumbnail with
 * rounded corners. getCount, getItem and getView read this adapter's own items field rather than
 * the superclass list, so setNewItemList changes what is shown. It does not notify observers
 * itself. Row views are reused when the list passes one back, and each bind rewrites the row's
 * text and thumbnail from the item at that index.
 */
package nl.obbetix.units.webshop;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;

import java.util.List;

import nl.obbetix.ShellA4.R;
import nl.obbetix.adapters.AdapterMessageListener;
import nl.obbetix.custom.UATextView;
import nl.obbetix.helpers.PicassoTransform;
import nl.obbetix.model.ColorSchemeModel;
import nl.obbetix.model.UAModel;

public class WebshopItemsAdapter extends ArrayAdapter<UAModelItem> {

    private List<UAModelItem> items;
    private Context context;
    private AdapterMessageListener listener;
    private ColorSchemeModel csModel;

    public WebshopItemsAdapter(List<UAModelItem> items, Context context, int resource, AdapterMessageListener listener) {
        super(context, resource, items);
        this.items = items;
        this.listener = listener;
        this.context = context;
        csModel = UAModel.getInstance(context).getColorSchemeModel();
    }

    /**
     * Replaces the list read by getCount, getItem and getView, and returns this so calls can be chained.
     * The list given to the superclass is not replaced.
     */
    public WebshopItemsAdapter setNewItemList(List<UAModelItem> items) {
        this.items = items;
        return this;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public UAModelItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell items apart.
        return 0;
    }

    @Override
    public View getView(int index, View view, ViewGroup parent) {
        // A recycled row is reused as is, so every field it shows has to be rebound below.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.webshop_item_widget, null);
        }

        final UAModelItem item = items.get(index);

        // When the name is null the title is cleared, so a reused row does not keep the previous
        // item's name.
        if (item.getName() != null) {
            final UATextView itemNameText = (UATextView) view.findViewById(R.id.webshop_item_title);
            itemNameText.setText(item.getName());
            itemNameText.setTextColor(context.getResources().getColor(R.color.text_primary));
        } else {
            ((UATextView) view.findViewById(R.id.webshop_item_title)).setText(null);
        }
        if (item.getTag() != null) {
            final UATextView itemTag = (UATextView) view.findViewById(R.id.webshop_item_tag);
            itemTag.setText(item.getTag());
            itemTag.setTextColor(context.getResources().getColor(R.color.text_primary));
        }
        if (item.getSummary() != null) {
            final UATextView shortDescription = (UATextView) view.findViewById(R.id.webshop_item_summary);
            shortDescription.setText(item.getSummary());
            shortDescription.setTextColor(context.getResources().getColor(R.color.text_secondary));
        }

        ImageView itemThumb = (ImageView) view.findViewById(R.id.webshop_item_thumb);
        RelativeLayout itemThumbnailWrapper = (RelativeLayout) view.findViewById(R.id.webshop_item_thumb_wrapper);
        // The same drawable resource can share state between views; mutate lets this row's stroke
        // change without affecting other users of it.
        GradientDrawable itemWrapperDrawable = (GradientDrawable) context.getResources().getDrawable(R.drawable.webshop_item_wrapper);
        itemWrapperDrawable.mutate();
        // A 2-pixel stroke in the separator colour, with 1 pixel of padding so the thumbnail sits
        // inside the border.
        itemWrapperDrawable.setStroke(2, context.getResources().getColor(R.color.seperator));
        itemThumbnailWrapper.setBackgroundDrawable(itemWrapperDrawable);
        itemThumbnailWrapper.setPadding(1, 1, 1, 1);
        // Shows the placeholder while loading and the error image if loading fails. fit and
        // centerCrop size the image to the ImageView's bounds, then a corner radius argument of 2
        // rounds it.
        Picasso.with(context).
                load(item.getThumbSrc()).
                error(R.drawable.image_error).
                placeholder(R.drawable.image_placeholder).
                fit().
                centerCrop().
                transform(new PicassoTransform.RoundedCornersTransformation(context, 2)).
                into(itemThumb);
        return view;
    }

}
