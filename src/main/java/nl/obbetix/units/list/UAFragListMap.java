package nl.obbetix.units.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;

import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.units.OnBackPressedListener;

/**
 * The list items on a map. As the root of a list unit in "map" mode it shows every item with a
 * location, and a tap on a marker opens that item's detail. Opened from a detail (argument
 * "UAFragListMap:REQUEST_RETURN") it shows the one item under "listItems", titled "listTitle",
 * and a tap on the marker returns to that detail. The items and the detail come as in UAFragList.
 */
public class UAFragListMap extends UAFragList {

    public static final String REQUEST_RETURN = "UAFragListMap:REQUEST_RETURN";
    public static final String LIST_ITEMS = "listItems";
    public static final String LIST_TITLE = "listTitle";

    private boolean requestReturn;

    /** Marker id to the item's position in the list (-1 for the single item from a detail). */
    private HashMap<String, Integer> markerItems = new HashMap<String, Integer>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        this.requestReturn = bundle != null && bundle.getBoolean(REQUEST_RETURN, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.rootView = inflater.inflate(R.layout.list_map, container, false);
        setNavigationParams();

        initUnit();

        ((Template) getActivity()).getUaNavigation().hideUnitLoader();

        return this.rootView;
    }

    @Override
    protected void initUnit() {

        ((Template) getActivity()).setOnBackPressedListener(new OnBackPressedListener() {
            @Override
            public void doBack() {
                backPressed();
            }
        });

        MapView mapView = (MapView) this.rootView.findViewById(R.id.list_map);
        GoogleMap map = mapView.getMap();
        markerItems.clear();

        if (requestReturn) {
            setUnitTitle(getArguments().getString(LIST_TITLE));
            UAListItem item = getArguments().getParcelable(LIST_ITEMS);
            if (item != null) {
                addMarker(map, item, -1);
            }
        } else {
            setUnitTitle(lModel.getName());
            for (int i = 0; i < items.size(); i++) {
                UAListItem item = items.get(i);
                if (item.getLatitude() != 0.0 && item.getLongitude() != 0.0) {
                    addMarker(map, item, i);
                }
            }
        }

        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                Integer position = markerItems.get(marker.getId());
                if (position == null) {
                    return;
                }
                if (requestReturn) {
                    // the detail this map came from is the item's detail
                    backPressed();
                } else {
                    openDetail(position);
                }
            }
        });
    }

    private void addMarker(GoogleMap map, UAListItem item, int position) {
        MarkerOptions options = new MarkerOptions()
                .position(new LatLng(item.getLatitude(), item.getLongitude()))
                .title(item.getTitle());
        if (!item.getSubtitle().equals("null")) {
            options.snippet(item.getSubtitle());
        }
        Marker marker = map.addMarker(options);
        markerItems.put(marker.getId(), position);
    }
}
