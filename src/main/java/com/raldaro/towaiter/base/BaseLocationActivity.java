/*
 * Tracks the device location for subclasses through the fused location client and asks for
 * location permission when fine location is missing. startLocationUpdates registers one callback
 * on the main looper, and each fix goes into MyApp.currentLocation before it reaches the listener
 * given to setLocationChangeListener. When permission is missing, the start waits until
 * onRequestPermissionsResult sees it granted, and only if stoplocationUpdate has not cleared the
 * request in between. The client is created in onCreate, so start and stop calls must come after
 * it, and onDestroy stops updates so the callback does not outlive the activity.
 */
package com.raldaro.towaiter.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.raldaro.towaiter.MyApp;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

/**
 * An activity that can follow the device's location and hand every update to one listener.
 */
public class BaseLocationActivity extends AppCompatActivity {

    /**
     * Called on the main thread, because updates are requested on the main looper, and only with a
     * non-null fix.
     */
    public interface LocationUpdateListener {
        void onLocationUpdated(Location location);
    }

    /**
     * Matched in onRequestPermissionsResult so other permission requests made by a subclass do not
     * start updates.
     */
    private static final int CODE_REQUEST_LOCATION = 101;

    private FusedLocationProviderClient fusedLocationClient;
    private LocationUpdateListener locationUpdateListener;
    /**
     * Updates are registered with the client.
     */
    private boolean updating = false;
    /**
     * Updates were asked for and not stopped since, so a permission granted later starts them.
     */
    private boolean wantUpdates = false;

    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // An empty result is skipped, so neither the app-wide location nor the listener ever
            // gets null.
            if (locationResult == null || locationResult.getLastLocation() == null) {
                return;
            }
            // Kept app-wide too: the driver's directions button reads it.
            MyApp.getInstance().currentLocation = locationResult.getLastLocation();
            // With no listener set the fix is still stored app-wide.
            if (locationUpdateListener != null) {
                locationUpdateListener.onLocationUpdated(locationResult.getLastLocation());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stoplocationUpdate();
    }

    public void setLocationChangeListener(LocationUpdateListener listener) {
        locationUpdateListener = listener;
    }

    /**
     * High-accuracy fixes about every 10 s, accepted as often as every 5 s.
     */
    private LocationRequest createLocationRequest() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(10 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return locationRequest;
    }

    /**
     * Without the fine location permission this asks for it first; the updates start once it is
     * granted. A second call while updates run does nothing.
     */
    @SuppressLint("MissingPermission")
    public void startLocationUpdates() {
        wantUpdates = true;
        // Only fine location is checked, so a grant of coarse location alone does not start
        // updates, although the dialog asks for both.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    CODE_REQUEST_LOCATION);
            return;
        }
        // Keeps the callback registered once, however many times start is called.
        if (updating) {
            return;
        }
        updating = true;
        fusedLocationClient.requestLocationUpdates(createLocationRequest(), locationCallback, Looper.getMainLooper());
    }

    /**
     * Safe to call when no updates run.
     */
    public void stoplocationUpdate() {
        // Cleared first so that a permission result arriving after a stop does not restart
        // updates.
        wantUpdates = false;
        if (!updating) {
            return;
        }
        updating = false;
        fusedLocationClient.removeLocationUpdates(locationCallback);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission is checked again rather than read from grantResults; startLocationUpdates
        // then passes its own check and registers the callback.
        if (requestCode == CODE_REQUEST_LOCATION && wantUpdates
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates();
        }
    }
}
