/*
 * Gets the user's city and country for sign-up and passes them to the birth-date screen inside the
 * mapUser HashMap received from the previous screen. A location comes from one of two routes: a
 * device fix, requested from both the GPS and network providers once fine-location permission is
 * granted, or a place picked in the Places autocomplete screen. Both routes end in
 * displayLocation, which reverse-geocodes the coordinates, writes country, city, combined code and
 * coordinates into mapUser, then calls actionNext to advance. The isLocating flag is shared by
 * requestLocation, onPause and the listener so updates are registered once; onPause unregisters
 * them and onResume restarts them while no city is stored.
 */
package com.cybetia.kacylove.ui.Login.Inscription;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.cybetia.kacylove.R;
import com.cybetia.kacylove.tools.AppSingleton;
import com.cybetia.kacylove.tools.Divers.MyFunctions;
import com.cybetia.kacylove.tools.Firebase.FirebaseConstants;

import java.io.IOException;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class InscriptionLocationActivity extends AppCompatActivity {

    /**
     * Sign-up data passed from screen to screen under the "mapUser" extra. It must be present in
     * the intent, because actionNext and onResume call get on it without a null check.
     */
    HashMap<String, Object> mapUser;
    LocationManager locationManager;
    LocationListener locationListener;
    TextView tvSearch;
    private Location currentLocation;
    /**
     * True from the moment updates are registered until the first fix arrives or onPause removes
     * them. requestLocation returns early while it is set, so onCreate followed by onResume does
     * not register the listener twice.
     */
    private boolean isLocating = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inscription_location);

        // Places must be initialized before Autocomplete.IntentBuilder can build the search intent
        // used by buttonSearch.
        Places.initialize(getApplicationContext(), "YOUR_PLACES_API_KEY");

        mapUser = (HashMap<String, Object>) getIntent().getSerializableExtra("mapUser");

        Button buttonSearch = findViewById(R.id.buttonSearch);
        Button buttonPosition = findViewById(R.id.buttonPosition);
        tvSearch = findViewById(R.id.tvSearch);
        TextView tvPrecedent = findViewById(R.id.tvPrecedent);
        ImageButton imageButtonNext = findViewById(R.id.imageButtonNext);

        //region OnClickListener
        tvPrecedent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        imageButtonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionNext(v);
            }
        });
        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // LAT_LNG is the field displayLocation needs. Request code 78 is what
                // onActivityResult matches to read the chosen place.
                List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG, Place.Field.ADDRESS_COMPONENTS, Place.Field.ADDRESS);
                Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields).build(InscriptionLocationActivity.this);
                startActivityForResult(intent, 78);
            }
        });

        //endregion

        requestLocation();
    }


    /**
     * Has three outcomes. Without permission, it either shows a dialog leading to app settings
     * (request 33) or asks for the permission (request 23). With permission, it starts listening
     * on both providers and shows the loader.
     */
    public void requestLocation() {
        if (isLocating) {
            return;
        }
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // True after an earlier denial, so the user is sent to the app's settings page instead
            // of the system prompt being shown again. The cancel button passes a null listener.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                MyFunctions.mypopMessage(InscriptionLocationActivity.this,
                        "Veuillez autoriser l'accès à votre position dans les réglages de votre appareil",
                        "Autorisation requise",
                        "Acceder aux réglages",
                        "Annuler",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                // Code 33 makes onActivityResult call requestLocation again on
                                // return, which rechecks the permission.
                                startActivityForResult(intent, 33);
                            }
                        }, null, false);
            } else {
                ActivityCompat.requestPermissions(InscriptionLocationActivity.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        23);
            }
        } else {

            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locationListener = new MyLocationListener();

            //Afficher le loader
            ProgressBar myLoader = findViewById(R.id.progressBar2);
            myLoader.setVisibility(View.VISIBLE);
            isLocating = true;

            // Mises à jour depuis le GPS et le réseau, sans délai ni distance minimum
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);

        }
    }

    /**
     * Advances only when both CITY and COUNTRY are non-null, otherwise it shows an alert. It is
     * called by the next button and automatically at the end of displayLocation; the view is not
     * read, so null is accepted.
     */
    public void actionNext(View view) {
        if (mapUser.get(FirebaseConstants.DATABASE_USER_CITY) != null && mapUser.get(FirebaseConstants.DATABASE_USER_COUNTRY) != null) {
            Intent intent = new Intent(InscriptionLocationActivity.this, InscriptionDateNaissanceActivity.class);
            intent.putExtra("mapUser", mapUser);
            startActivity(intent);
        } else {
            MyFunctions.myAlertMessage(InscriptionLocationActivity.this, "Veuillez selectionner un lieu", "Erreur");
        }
    }

    /**
     * Restarts locating after permission is granted; the view argument is ignored, so
     * onRequestPermissionsResult passes null.
     */
    public void actionVotrePosition(View view) {
        requestLocation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Locating restarts only while no city is stored, so returning to a screen that already
        // has a location does not start a new fix.
        if (mapUser.get(FirebaseConstants.DATABASE_USER_CITY) == null) requestLocation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // locationManager is only set once permission was granted, so this is skipped otherwise.
        // isLocating is cleared here so that onResume can register updates again.
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(locationListener);
                isLocating = false;
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 23: {
                boolean permAllowed = false;
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    permAllowed = true;
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            permAllowed = false;
                            break;
                        }
                    }
                }
                if (permAllowed) {
                    actionVotrePosition(null);
                } else {
                    if (grantResults.length > 0) {
                        Toast.makeText(InscriptionLocationActivity.this, "Veuillez autoriser l’accès à la géolocalisation dans les réglages du téléphone", Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 33 is the return from the app settings screen opened by the rationale dialog.
        if (requestCode == 33) {
            //On vient juste de retourner dans les options de l'application, on reessaye
            requestLocation();
        } else if (requestCode == 78) {
            // Only a successful pick with data is read; place.getLatLng() has a value because
            // LAT_LNG was in the requested fields.
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    final Place place = Autocomplete.getPlaceFromIntent(data);
                    double latitutude = place.getLatLng().latitude;
                    double longitude = place.getLatLng().longitude;
                    // On affiche le nom de la ville
                    displayLocation(latitutude, longitude);
                }
            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                Status status = Autocomplete.getStatusFromIntent(data);
            }
            return;
        }
    }


    /**
     * Looks up at most one address for the coordinates with an English-locale Geocoder, so country
     * names come back in English. mapUser is changed only when that address has a country name.
     */
    private void displayLocation(double latitude, double longitude) {

        Geocoder geocoder;
        List<Address> addresses;
        geocoder = new Geocoder(InscriptionLocationActivity.this, Locale.ENGLISH);
        try {
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
            // No result, or a result without a country, shows the alert and returns before
            // anything is written into mapUser.
            if (addresses == null || addresses.isEmpty() || addresses.get(0).getCountryName() == null) {
                MyFunctions.myAlertMessage(InscriptionLocationActivity.this, "Lieu introuvable, veuillez selectionner un lieu", "Erreur");
                return;
            }
            String country = addresses.get(0).getCountryName();
            String city = addresses.get(0).getLocality();
            // NFD splits accented letters into a base letter plus a combining mark, and the regex
            // then removes every non-ASCII character. Example: "Côte d'Ivoire" becomes "Cote
            // d'Ivoire".
            country = Normalizer.normalize(country, Normalizer.Form.NFD);
            country = country.replaceAll("[^\\p{ASCII}]", "");
            mapUser.put(FirebaseConstants.DATABASE_USER_COUNTRY, country);
            // In debug builds only the COUNTRY key is overwritten; CODE_CITY and the displayed
            // text still use the geocoded country.
            if (AppSingleton.IS_DEBUG) {
                mapUser.put(FirebaseConstants.DATABASE_USER_COUNTRY, AppSingleton.COUNTRY_DEBUG);
            }
            // getLocality can return null. CITY is then stored as null and the final actionNext
            // shows the alert instead of advancing.
            mapUser.put(FirebaseConstants.DATABASE_USER_CITY, city);
            // Joins country and city with an underscore, for example "France" and "Paris" give
            // "France_Paris".
            mapUser.put(FirebaseConstants.DATABASE_USER_CODE_CITY, country + "_" + city);

            mapUser.put(FirebaseConstants.DATABASE_USER_LOCATION_LONGITUDE, longitude);
            mapUser.put(FirebaseConstants.DATABASE_USER_LOCATION_LATITUDE, latitude);

            findViewById(R.id.ll_display_position).setVisibility(View.VISIBLE);
            tvSearch.setTextColor(Color.BLACK);
            tvSearch.setText(city + ", " + country);
            tvSearch.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
            // Moves on as soon as a valid place is stored, without waiting for the next button.
            actionNext(null);

        } catch (IOException e) {
            e.printStackTrace();
            MyFunctions.myAlertMessage(InscriptionLocationActivity.this, "Lieu introuvable, veuillez selectionner un lieu", "Erreur");
        }


    }


    /**
     * Handles the fix from the GPS and network registrations made in requestLocation.
     */
    private class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            // The first fix ends locating: the flag is cleared, both provider registrations are
            // removed and the loader is hidden before geocoding.
            currentLocation = location;
            isLocating = false;
            locationManager.removeUpdates(this);
            ProgressBar myLoader = findViewById(R.id.progressBar2);
            myLoader.setVisibility(View.GONE);
            displayLocation(location.getLatitude(), location.getLongitude());
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Provider changes only hide the loader. The registrations and isLocating stay as they
            // are, and any exception from the lookup is ignored.
            try {
                ProgressBar myLoader = findViewById(R.id.progressBar2);
                myLoader.setVisibility(View.GONE);
            } catch (Exception e) {
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            try {
                ProgressBar myLoader = findViewById(R.id.progressBar2);
                myLoader.setVisibility(View.GONE);
            } catch (Exception e) {
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            try {
                ProgressBar myLoader = findViewById(R.id.progressBar2);
                myLoader.setVisibility(View.GONE);
            } catch (Exception e) {
            }
        }

    }
}
