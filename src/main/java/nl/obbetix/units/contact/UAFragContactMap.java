package nl.obbetix.units.contact;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import nl.obbetix.ShellA4.R;
import nl.obbetix.ShellA4.Template;
import nl.obbetix.units.OnBackPressedListener;
import nl.obbetix.units.Unit;

/**
 * The contact map: shows the contact given under "contactItems" as a marker with its name and
 * address. Back returns to the contact list.
 */
public class UAFragContactMap extends Unit {
    public static final String CONTACT_ITEMS_TAG = "contactItems";

    private MapView mapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.contact_map, container, false);
        setNavigationParams();
        mapView = (MapView) rootView.findViewById(R.id.contactMap);
        initUnit();

        ((Template) getActivity()).getUaNavigation().hideUnitLoader();

        return rootView;
    }

    @Override
    protected void initUnit() {
        Bundle arguments = getArguments();
        UAContactItem contact = arguments != null ? (UAContactItem) arguments.getParcelable(CONTACT_ITEMS_TAG) : null;
        GoogleMap map = mapView.getMap();
        if (contact != null && contact.hasMap()) {
            map.addMarker(new MarkerOptions()
                    .position(new LatLng(contact.getLatitude(), contact.getLongitude()))
                    .title(contact.getName())
                    .snippet(contact.getAddreesLine()));
        }

        // The list's back listener still refers to the list's views; here back just leaves the map.
        ((Template) getActivity()).setOnBackPressedListener(new OnBackPressedListener() {
            @Override
            public void doBack() {
                backPressed();
            }
        });
    }
}
