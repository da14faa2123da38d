// Stand-in for Google Maps' Marker (Google Play services can't be had here).
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private LatLng position;
    private final String title;
    private final List<Marker> map;

    // map: the markers of the map that shows this one
    public Marker(MarkerOptions options, List<Marker> map) {
        position = options.getPosition();
        title = options.getTitle();
        this.map = map;
    }

    public void remove() {
        map.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }
}
