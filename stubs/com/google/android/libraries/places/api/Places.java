// Stand-in for Google Places (com.google.android.libraries.places.api): the SDK entry point; the stand-in needs no API key.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

public class Places {

    private Places() {
    }

    public static void initialize(Context context, String apiKey) {
        // Nothing to set up: the stand-in search uses the device's Geocoder, not the Places service.
    }

    public static PlacesClient createClient(Context context) {
        return new PlacesClient() {
        };
    }
}
