// Stand-in for Google Places (com.google.android.libraries.places.api.model): a place found by the stand-in search, with its position.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class Place implements Serializable {

    private final double latitude;
    private final double longitude;

    public Place(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    public enum Field {
        ID, NAME, LAT_LNG, ADDRESS_COMPONENTS, ADDRESS
    }
}
