/*
 * Stand-in for the Google Maps Android API (a host service this machine lacks, and a renderer): a
 * plain view that places each marker as a labelled dot, scaled to the markers' bounds, on a flat
 * background. A tap on a marker reaches the map's listener.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

/**
 * Places the labels linearly within the markers' own bounds (x across 10–70% of the width, y
 * across 10–90% of the height), not through the library's map projection.
 */
public class MapView extends FrameLayout {

    private final GoogleMap map = new GoogleMap(this);
    private final List<Marker> markers = new ArrayList<>();
    private final List<TextView> labels = new ArrayList<>();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(200, 230, 201));
    }

    public GoogleMap getMap() {
        return map;
    }

    void show(final Marker marker) {
        TextView label = new TextView(getContext());
        label.setText("\u25CF " + marker.getTitle());
        label.setTextColor(Color.rgb(183, 28, 28));
        // A tap on the label reaches the info-window listener directly; the library needs a tap on
        // the opened info window.
        label.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                map.tapped(marker);
            }
        });
        markers.add(marker);
        labels.add(label);
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
        double minLng = Double.MAX_VALUE, maxLng = -Double.MAX_VALUE;
        for (Marker m : markers) {
            minLat = Math.min(minLat, m.getPosition().latitude);
            maxLat = Math.max(maxLat, m.getPosition().latitude);
            minLng = Math.min(minLng, m.getPosition().longitude);
            maxLng = Math.max(maxLng, m.getPosition().longitude);
        }
        int width = right - left;
        int height = bottom - top;
        for (int i = 0; i < markers.size(); i++) {
            TextView label = labels.get(i);
            double x = maxLng > minLng ? (markers.get(i).getPosition().longitude - minLng) / (maxLng - minLng) : 0.5;
            double y = maxLat > minLat ? (maxLat - markers.get(i).getPosition().latitude) / (maxLat - minLat) : 0.5;
            int cx = (int) (width * (0.1 + 0.6 * x));
            int cy = (int) (height * (0.1 + 0.8 * y));
            label.layout(cx, cy, cx + label.getMeasuredWidth(), cy + label.getMeasuredHeight());
        }
    }
}
