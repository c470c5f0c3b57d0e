package com.cybetia.kacylove;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The device's geocoder in tests: every position is at the address set with placeAt, or at none
 * while address is null (Robolectric's own is set per Geocoder, and the app makes a new one for
 * each fix).
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {

    static Address address;

    static void placeAt(String city, String country) {
        address = new Address(Locale.ENGLISH);
        address.setLocality(city);
        address.setCountryName(country);
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return address == null ? Collections.<Address>emptyList() : Collections.singletonList(address);
    }
}
