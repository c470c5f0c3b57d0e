// Stand-in for Google Places (com.google.android.libraries.places.widget): a search screen where the typed place is found by the device's Geocoder.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.model.Place;

import java.io.IOException;
import java.util.List;

public class AutocompleteActivity extends Activity {

    public static final int RESULT_ERROR = RESULT_FIRST_USER + 1;

    private EditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        editText = new EditText(this);
        editText.setHint("Ville, adresse…");
        editText.setSingleLine(true);

        Button button = new Button(this);
        button.setText("Rechercher");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(editText);
        layout.addView(button);
        setContentView(layout);
    }

    private void search() {
        String text = editText.getText().toString();
        Intent data = new Intent();
        try {
            // Runs a blocking Geocoder lookup on the main thread and keeps only the first match,
            // where the Places widget shows predictions for the user to pick from.
            List<Address> addresses = new Geocoder(this).getFromLocationName(text, 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                data.putExtra(Autocomplete.EXTRA_PLACE, new Place(address.getLatitude(), address.getLongitude()));
                setResult(RESULT_OK, data);
            } else {
                data.putExtra(Autocomplete.EXTRA_STATUS, new Status(CommonStatusCodes.ERROR, "No place found for \"" + text + "\"."));
                setResult(RESULT_ERROR, data);
            }
        } catch (IOException e) {
            data.putExtra(Autocomplete.EXTRA_STATUS, new Status(CommonStatusCodes.NETWORK_ERROR, e.getLocalizedMessage()));
            setResult(RESULT_ERROR, data);
        }
        finish();
    }
}
