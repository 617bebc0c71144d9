// Stand-in for the Google Places SDK: a place picked on the search screen (address and, when
// asked for, its coordinates).
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public class Place {

    public enum Field {
        ID, NAME, LAT_LNG, ADDRESS, ADDRESS_COMPONENTS
    }

    private final String address;
    private final LatLng latLng;

    public Place(String address, LatLng latLng) {
        this.address = address;
        this.latLng = latLng;
    }

    public String getAddress() {
        return address;
    }

    /** null unless Field.LAT_LNG was asked for and the place has coordinates. */
    public LatLng getLatLng() {
        return latLng;
    }
}
