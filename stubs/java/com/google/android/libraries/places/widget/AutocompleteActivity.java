// Stand-in for the Google Places SDK: the place search screen. The typed text is looked up in the
// geocoding service at the app's RestClient.geocodeURL (address=); the first match comes back as
// the result (see Autocomplete).
package com.google.android.libraries.places.widget;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.raldaro.towaiter.util.RestClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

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

    /** Looks the text up off the main thread, then finishes with the first match or an error. */
    private void search(final String text) {
        final boolean withLatLng = getIntent().getBooleanExtra(Autocomplete.EXTRA_WANTS_LAT_LNG, false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Intent data = new Intent();
                int code = RESULT_ERROR;
                try {
                    JSONObject reply = fetch(RestClient.geocodeURL + "maps/api/geocode/json?address=" + Uri.encode(text));
                    if ("OK".equals(reply.getString("status"))) {
                        JSONObject first = reply.getJSONArray("results").getJSONObject(0);
                        // The result holds only the address and, when asked for, coordinates; the
                        // SDK also fills in the other requested fields, such as ID and name.
                        data.putExtra(Autocomplete.EXTRA_ADDRESS, first.getString("formatted_address"));
                        data.putExtra(Autocomplete.EXTRA_HAS_LAT_LNG, withLatLng);
                        if (withLatLng) {
                            JSONObject location = first.getJSONObject("geometry").getJSONObject("location");
                            data.putExtra(Autocomplete.EXTRA_LATITUDE, location.getDouble("lat"));
                            data.putExtra(Autocomplete.EXTRA_LONGITUDE, location.getDouble("lng"));
                        }
                        code = RESULT_OK;
                    } else {
                        // Any reply status but OK, including no match, ends the screen with
                        // RESULT_ERROR and a plain message; the SDK instead reports errors as a
                        // Status carrying a status code.
                        data.putExtra(Autocomplete.EXTRA_STATUS_MESSAGE, "No place found for \"" + text + "\"");
                    }
                } catch (IOException | JSONException e) {
                    data.putExtra(Autocomplete.EXTRA_STATUS_MESSAGE, "Lookup failed: " + e);
                }
                final int resultCode = code;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setResult(resultCode, data);
                        finish();
                    }
                });
            }
        }).start();
    }

    private static JSONObject fetch(String url) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (Scanner body = new Scanner(connection.getInputStream(), "UTF-8")) {
            return new JSONObject(body.useDelimiter("\\A").next());
        } finally {
            connection.disconnect();
        }
    }
}
