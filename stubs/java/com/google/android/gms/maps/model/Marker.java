// Stands in for Google Play services' Marker.
package com.google.android.gms.maps.model;

public class Marker {
    private final String id;
    private final LatLng position;
    private final String title;

    public Marker(String id, LatLng position, String title) {
        this.id = id;
        this.position = position;
        this.title = title;
    }

    public String getId() { return id; }

    public LatLng getPosition() { return position; }

    public String getTitle() { return title; }
}
