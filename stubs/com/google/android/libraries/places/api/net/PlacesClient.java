// Stand-in for Google Places (com.google.android.libraries.places.api.net): the Places client; the app calls none of its requests.
package com.google.android.libraries.places.api.net;

public interface PlacesClient {
}
