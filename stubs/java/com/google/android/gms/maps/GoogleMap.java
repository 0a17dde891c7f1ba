// Stands in for Google Play services' GoogleMap: nothing is drawn; each marker shows as a small
// clickable view with its title (tag: the marker's id) in the map fragment's view, and a click on it
// calls the marker click listener. As on a real map, a marker added at the spot of another covers it:
// the spot keeps one view, which then stands for the newer marker.
package com.google.android.gms.maps;

import android.view.ViewGroup;
import android.widget.TextView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final Map<String, TextView> spots = new HashMap<>();
    private ViewGroup pins;
    private OnMarkerClickListener listener;

    public void setMapType(int type) { }

    public void setTrafficEnabled(boolean enabled) { }

    public void setIndoorEnabled(boolean enabled) { }

    public void setBuildingsEnabled(boolean enabled) { }

    public void setMyLocationEnabled(boolean enabled) { }

    public UiSettings getUiSettings() { return uiSettings; }

    public void animateCamera(CameraUpdate update) { }

    public void clear() {
        markers.clear();
        spots.clear();
        if (pins != null) pins.removeAllViews();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { this.listener = listener; }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker("m" + markers.size(), options.getPosition(), options.getTitle());
        markers.add(m);
        if (pins != null) pin(m);
        return m;
    }

    // The fragment's view, once it exists: markers added before then are shown now.
    void show(ViewGroup view) {
        pins = view;
        spots.clear();
        for (Marker m : markers) pin(m);
    }

    private void pin(Marker m) {
        LatLng p = m.getPosition();
        String spot = p.latitude + "," + p.longitude;
        TextView t = spots.get(spot);
        if (t == null) {
            t = new TextView(pins.getContext());
            t.setPadding(16, 16, 16, 16);
            pins.addView(t);
            spots.put(spot, t);
        }
        t.setText(m.getTitle());
        t.setTag(m.getId());
        t.setOnClickListener(v -> {
            if (listener != null) listener.onMarkerClick(m);
        });
    }
}
