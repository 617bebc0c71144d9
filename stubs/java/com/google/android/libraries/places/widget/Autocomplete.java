// Stand-in for the Google Places SDK: builds the intent for the place search screen
// (AutocompleteActivity) and reads the place or error status out of its result. The place travels
// as plain extras.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

/**
 * Unlike the SDK's builder, this stub ignores the mode and honours only Place.Field.LAT_LNG.
 */
public final class Autocomplete {

    static final String EXTRA_WANTS_LAT_LNG = "places.wants_lat_lng";
    static final String EXTRA_ADDRESS = "places.address";
    static final String EXTRA_HAS_LAT_LNG = "places.has_lat_lng";
    static final String EXTRA_LATITUDE = "places.latitude";
    static final String EXTRA_LONGITUDE = "places.longitude";
    static final String EXTRA_STATUS_MESSAGE = "places.status_message";

    private Autocomplete() {
    }

    public static class IntentBuilder {

        private final List<Place.Field> fields;

        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
            this.fields = fields;
        }

        public Intent build(Context context) {
            Intent intent = new Intent(context, AutocompleteActivity.class);
            intent.putExtra(EXTRA_WANTS_LAT_LNG, fields.contains(Place.Field.LAT_LNG));
            return intent;
        }
    }

    public static Place getPlaceFromIntent(Intent intent) {
        LatLng latLng = null;
        if (intent.getBooleanExtra(EXTRA_HAS_LAT_LNG, false)) {
            latLng = new LatLng(intent.getDoubleExtra(EXTRA_LATITUDE, 0), intent.getDoubleExtra(EXTRA_LONGITUDE, 0));
        }
        return new Place(intent.getStringExtra(EXTRA_ADDRESS), latLng);
    }

    /**
     * Always CommonStatusCodes.ERROR here; the SDK returns the Status the search screen put in the
     * intent.
     */
    public static Status getStatusFromIntent(Intent intent) {
        String message = intent == null ? null : intent.getStringExtra(EXTRA_STATUS_MESSAGE);
        return new Status(CommonStatusCodes.ERROR, message);
    }
}
