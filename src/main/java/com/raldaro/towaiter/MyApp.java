package com.raldaro.towaiter;

import android.app.Application;
import android.content.Intent;
import android.location.Location;

import com.raldaro.towaiter.model.MakeModelResponse;
import com.raldaro.towaiter.model.ProfileResponse;
import com.raldaro.towaiter.ui.activity.SigninActivity;
import com.raldaro.towaiter.util.SharedPref;
import com.google.android.gms.maps.model.LatLng;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class MyApp extends Application {

    private static MyApp instance;

    public boolean isDriver;
    /**
     * Order to open once the Orders tab shows; "" when none.
     */
    public String detail_id = "";
    public boolean openDetails;
    /**
     * Orders flagged "1" in Firebase. The listeners add the same id on every change, so a repeated
     * add is ignored; one remove then clears the id.
     */
    public List<String> updateOrderIDs = new ArrayList<String>() {
        @Override
        public boolean add(String id) {
            return !contains(id) && super.add(id);
        }
    };
    public List<MakeModelResponse.MakeData> makeArray = new ArrayList<>();
    public List<MakeModelResponse.ModelData> modelArray = new ArrayList<>();
    public boolean tap;
    /**
     * colors and colorsInt share their positions.
     */
    public String[] colors = {"White", "Black", "Silver", "Gray", "Red", "Blue", "Green", "Yellow", "Brown", "Orange", "Beige", "Gold", "Purple"};
    public int[] colorsInt = {0xFFFFFFFF, 0xFF000000, 0xFFC0C0C0, 0xFF808080, 0xFFFF0000, 0xFF0000FF, 0xFF008000, 0xFFFFFF00, 0xFF8B4513, 0xFFFFA500, 0xFFF5F5DC, 0xFFFFD700, 0xFF800080};
    public List<String> selectedServices = new ArrayList<>();
    public LatLng pickupLocation;
    public Location currentLocation;
    public String pickup_address = "";
    public String destination = "";
    public boolean shouldUpdatePlayerID;
    public String player_id;

    public static MyApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // A tapped notification opens the launcher; sign-in then shows the order it names.
        OneSignal.startInit(this)
                .setNotificationOpenedHandler(new OneSignal.NotificationOpenedHandler() {
                    @Override
                    public void notificationOpened(OSNotificationOpenResult result) {
                        JSONObject data = result.notification.payload.additionalData;
                        detail_id = data == null ? "" : data.optString("detail_id");
                        Intent intent = new Intent(MyApp.this, SigninActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("detail_id", detail_id);
                        startActivity(intent);
                    }
                })
                .init();

        player_id = OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserId();

        // A signed-in user whose saved push id is not this device's current one gets it sent again
        // by the home screens.
        ProfileResponse.UserData profile = SharedPref.with(this).getObject("profile", ProfileResponse.UserData.class);
        shouldUpdatePlayerID = profile != null && player_id != null && !player_id.equals(profile.player_id);
    }
}
