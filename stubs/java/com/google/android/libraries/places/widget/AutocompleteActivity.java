// Stand-in for the Google Places SDK: the place search screen. The typed text is looked up with
// the platform's Geocoder; the first match comes back as the result (see Autocomplete).
package com.google.android.libraries.places.widget;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.List;

public class AutocompleteActivity extends AppCompatActivity {

    public static final int RESULT_ERROR = 2;

    private EditText query;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        query = new EditText(this);
        query.setHint("Search for an address");
        query.setSingleLine(true);
        layout.addView(query, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button search = new Button(this);
        search.setText("Search");
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(query.getText().toString().trim());
            }
        });
        layout.addView(search, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(layout);
    }

    @SuppressWarnings("deprecation")
    private void search(String text) {
        List<Address> found;
        try {
            found = new Geocoder(this).getFromLocationName(text, 1);
        } catch (IOException | IllegalArgumentException e) {
            finishWithError("Lookup failed: " + e.getMessage());
            return;
        }
        if (found == null || found.isEmpty()) {
            finishWithError("No place found for \"" + text + "\"");
            return;
        }

        Address address = found.get(0);
        String line = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null;
        Intent data = new Intent();
        data.putExtra(Autocomplete.EXTRA_ADDRESS, line != null && !line.isEmpty() ? line : text);
        boolean withLatLng = getIntent().getBooleanExtra(Autocomplete.EXTRA_WANTS_LAT_LNG, false)
                && address.hasLatitude() && address.hasLongitude();
        data.putExtra(Autocomplete.EXTRA_HAS_LAT_LNG, withLatLng);
        if (withLatLng) {
            data.putExtra(Autocomplete.EXTRA_LATITUDE, address.getLatitude());
            data.putExtra(Autocomplete.EXTRA_LONGITUDE, address.getLongitude());
        }
        setResult(RESULT_OK, data);
        finish();
    }

    private void finishWithError(String message) {
        Intent data = new Intent();
        data.putExtra(Autocomplete.EXTRA_STATUS_MESSAGE, message);
        setResult(RESULT_ERROR, data);
        finish();
    }
}
