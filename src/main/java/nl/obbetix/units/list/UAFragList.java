/*
 * Shows a list unit's items in a ListView with thumbnail, title and subtitle. onCreate resolves
 * the model and reads its items once. onCreateView inflates the layout and calls initUnit, which
 * sets the title, back handling, adapter and tap handling. A tap passes the adapter position to
 * openDetail, which bundles that item and navigates to UAFragListDetail. UAFragListMap extends
 * this class and reuses lModel, items and openDetail.
 */
package nl.obbetix.units.list;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.LinkedList;

import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.custom.UATextView;
import nl.obbetix.makeramen.RoundedImageView;
import nl.obbetix.model.UAImagePair;
import nl.obbetix.units.OnBackPressedListener;
import nl.obbetix.units.Unit;

/**
 * The list unit's root: its items in order, each with thumb, title and subtitle. A tap opens the
 * item's detail.
 */
public class UAFragList extends Unit {

    UAModelList lModel;
    LinkedList<UAListItem> items;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Same fallback as the detail when the stored model is not a UAModelList.
        try {
            this.lModel = (UAModelList) getUnitModel();
        } catch (ClassCastException e) {
            this.lModel = null;
        }
        if (this.lModel == null) {
            this.lModel = (UAModelList) getUnitModelManager().getUnitModelByType("list");
        }
        // getListItems builds a new list from the JSON on each call, so it is read once here. The
        // adapter and openDetail then share this one list, and a tapped position indexes the same
        // item that was shown.
        this.items = lModel.getListItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The root view is stored before initUnit runs, because initUnit finds the ListView
        // through rootView.
        this.rootView = inflater.inflate(R.layout.list_unit, container, false);
        setNavigationParams();
        this.rootView.setBackgroundColor(Color.WHITE);

        initUnit();

        ((Template) getActivity()).getUaNavigation().hideUnitLoader();

        return this.rootView;
    }

    @Override
    protected void initUnit() {

        setUnitTitle(lModel.getName());
        ((Template) getActivity()).setOnBackPressedListener(new OnBackPressedListener() {
            @Override
            public void doBack() {
                backPressed();
            }
        });

        ListView listView = (ListView) this.rootView.findViewById(R.id.list_unit_listview);
        // The rounded flag comes from the content's "rounded" value, which is false when the
        // content or the key is missing. It makes every thumbnail oval.
        listView.setAdapter(new ListItemAdapter(getActivity(), items, lModel.getListContent().isRounded()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter wraps the items list itself, so the adapter position is also the
                // index into items.
                openDetail(position);
            }
        });
    }

    void openDetail(int position) {
        Bundle bundle = new Bundle();
        bundle.putInt("list-position", position);
        // The item is parcelled as its JSON text, so the detail receives an item rebuilt from that
        // JSON rather than this instance.
        bundle.putParcelable("list-unit", items.get(position));
        bundle.putString("list-key", items.get(position).getTitle());

        navigateTo(new UAFragListDetail(), bundle, true, true);
    }

    /**
     * The class is static, so the adapter holds no reference to the fragment.
     */
    private static class ListItemAdapter extends ArrayAdapter<UAListItem> {

        private boolean rounded;

        ListItemAdapter(Context context, LinkedList<UAListItem> items, boolean rounded) {
            super(context, R.layout.list_unit_item, items);
            this.rounded = rounded;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every view in the row is set on each call and no value from an
            // earlier item survives.
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(getContext()).inflate(R.layout.list_unit_item, parent, false);
            }
            UAListItem item = getItem(position);

            RoundedImageView thumb = (RoundedImageView) row.findViewById(R.id.list_item_thumb);
            thumb.setOval(rounded);
            ArrayList<UAImagePair> images = item.getImageList();
            // The thumbnail comes from the first image only. With no images, or an empty thumb,
            // the error drawable is loaded instead.
            String url = images.isEmpty() ? null : images.get(0).getThumb();
            if (url != null && !url.isEmpty()) {
                // fit() and centerCrop() scale the image to the thumbnail's size. A failed load
                // shows image_error.
                Picasso.with(getContext()).load(url).error(R.drawable.image_error).fit().centerCrop().into(thumb);
            } else {
                Picasso.with(getContext()).load(R.drawable.image_error).into(thumb);
            }

            ((UATextView) row.findViewById(R.id.list_item_title)).setText(item.getTitle());

            // The subtitle can be the literal text "null", which counts as none.
            UATextView subtitle = (UATextView) row.findViewById(R.id.list_item_subtitle);
            if (item.getSubtitle() != null && !item.getSubtitle().equals("null")) {
                subtitle.setText(item.getSubtitle());
                subtitle.setVisibility(View.VISIBLE);
            } else {
                // Setting GONE here as well as VISIBLE above is needed for recycled rows. A
                // missing subtitle also reaches this branch, because getSubtitle falls back to
                // "null".
                subtitle.setVisibility(View.GONE);
            }
            return row;
        }
    }
}
