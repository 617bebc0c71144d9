// Stand-in for the Google Maps SDK: the state of a map (camera and markers) with
// no tiles drawn. Taps on the SupportMapFragment's view come to the map-click listener.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final Context context;
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 2f;
    private final List<Marker> markers = new ArrayList<Marker>();
    private OnMapClickListener onMapClickListener;

    GoogleMap(Context context) {
        this.context = context;
    }

    /** Removes all markers. */
    public void clear() {
        markers.clear();
    }

    /** Moves the camera at once (there is nothing to animate). */
    public void animateCamera(CameraUpdate update) {
        cameraTarget = update.target;
        cameraZoom = update.zoom;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition());
        markers.add(marker);
        return marker;
    }

    /** Like the real map, needs a location permission to turn the layer on. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled
                && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(markers));
    }

    /**
     * A tap at (x, y) on a view of width x height px: a plain linear projection around the
     * camera target, 360 / (256 * 2^zoom) degrees per px, north up.
     */
    void tap(float x, float y, int width, int height) {
        double degreesPerPx = 360.0 / (256.0 * Math.pow(2, cameraZoom));
        LatLng centre = cameraTarget != null ? cameraTarget : new LatLng(0, 0);
        LatLng latLng = new LatLng(centre.latitude - (y - height / 2f) * degreesPerPx,
                centre.longitude + (x - width / 2f) * degreesPerPx);
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(latLng);
        }
    }
}
