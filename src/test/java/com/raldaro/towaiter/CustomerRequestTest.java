/*
 * Walks the customer's request flow on the home screen, from choosing the car to pinging a driver,
 * which creates an order. The car is year, make, model and colour; services come next. Pickup and
 * destination are set by map tap, place search, current location or nearby shop. Each step is a
 * click followed by settle, so every request and its progress dialog finish before the next check,
 * and validation is read from the latest toast after Continue. State is checked where the app
 * keeps it: SharedPref holds the saved car; MyApp holds services, addresses and the pickup point;
 * the backend and Firebase hold the order and its flag.
 */
package com.raldaro.towaiter;

import static android.view.View.GONE;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.contrarywind.view.WheelView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.raldaro.towaiter.model.MakeModelResponse;
import com.raldaro.towaiter.ui.activity.SigninActivity;
import com.raldaro.towaiter.ui.activity.customer.HomeActivity;
import com.raldaro.towaiter.ui.fragment.customer.AvailabledriversFragment;
import com.raldaro.towaiter.ui.fragment.customer.HomeFragment;
import com.raldaro.towaiter.ui.fragment.customer.LocationFragment;
import com.raldaro.towaiter.ui.fragment.customer.OrderFragment;
import com.raldaro.towaiter.ui.fragment.customer.SelectServiceFragment;
import com.raldaro.towaiter.util.SharedPref;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CustomerRequestTest extends AppTestCase {
    /**
     * Addresses the backend returns for the fixes, searches and shop rows used below. The pickup
     * and destination fields are compared against them.
     */
    private static final String BISCAYNE = "200 S Biscayne Blvd, Miami, FL 33131, USA";
    private static final String LINCOLN = "1111 Lincoln Rd, Miami Beach, FL 33139, USA";
    private static final String PONCE = "2800 Ponce de Leon Blvd, Coral Gables, FL 33134, USA";
    private static final String BRICKELL = "1100 SW 8th St, Miami, FL 33130, USA";

    /**
     * Set by open(), or directly from next in carPickersWithoutListsChangeNothing, and read by
     * every helper.
     */
    private HomeActivity home;

    @Test
    public void carIsCheckedInOrderThenSavedAndServicesOpen() {
        open();
        View intro = view(R.id.clFirst);
        assertEquals(VISIBLE, intro.getVisibility());
        tap(R.id.btnTap);
        // The intro panel must be dismissed with its button before the car fields can be used.
        assertEquals(GONE, intro.getVisibility());

        // The model picker does not open while no make is chosen.
        tap(R.id.cl3); // no make confirmed yet
        assertEquals(GONE, view(R.id.clSelect).getVisibility());
        // Continue checks the fields in the order year, make, model, colour, and names the first
        // one missing.
        continueSays("Please select the year");
        pick(R.id.cl1, 5);
        // Index 5 of the year wheel gives 2015, and chooseCar's index 0 gives 2020, so the years
        // run down by one per step.
        assertEquals("2015", text(R.id.tv1));
        continueSays("Please select a Make");
        pick(R.id.cl2, 2);
        pick(R.id.cl3, 1); // Ford Focus, then another make clears the model
        tap(R.id.cl2);
        // The make list is Toyota, Honda, Ford, so index 2 above was Ford. Switching to Honda at
        // index 1 clears the chosen model, and Continue asks for it again.
        assertArrayEquals(new String[] {"Toyota", "Honda", "Ford"}, wheel().getDisplayedValues());
        wheel().setValue(1);
        tap(R.id.btnDone);
        continueSays("Please select a Model");
        tap(R.id.cl3);
        assertEquals(VISIBLE, view(R.id.clSelect).getVisibility());
        // The model wheel now lists only Honda's models.
        assertArrayEquals(new String[] {"Civic", "Accord"}, wheel().getDisplayedValues());
        wheel().setValue(1);
        tap(R.id.btnDone);
        continueSays("Please select a Color");

        row(1).performClick();
        tap(R.id.btnContinue);
        SharedPref prefs = SharedPref.with(home);
        // The car is saved as strings, with the colour stored as its row index, 1 here.
        assertEquals(Arrays.asList("2015", "Honda", "Accord", 1), Arrays.asList(prefs.getString("year", ""),
                prefs.getString("make", ""), prefs.getString("model", ""), prefs.getInt("color_index", -1)));
        assertTrue(frame() instanceof SelectServiceFragment);
    }

    @Test
    public void carPickersWithoutListsChangeNothing() {
        SigninActivity signin = launcher(new Intent());
        signIn(signin, "carlos@example.com", "carlos123");
        // Waits until sign-in has asked for the home, so sign-in itself succeeded. Errors are then
        // turned on before the home starts and loads the car lists.
        waitFor("the home", () -> shadowOf(signin).peekNextStartedActivity() != null);
        answerWithErrors(true);
        home = (HomeActivity) next(signin);
        settle();
        assertEquals("Can not get basic car information.", ShadowToast.getTextOfLatestToast());
        // With an empty make list, confirming the picker leaves the placeholder text.
        pick(R.id.cl2, 0);
        assertEquals("Select Make", text(R.id.tv2));

        MakeModelResponse.MakeData make = new MakeModelResponse.MakeData();
        make.id = "9";
        make.name = "Lada";
        // makeArray is the list the make picker reads. This entry has no models, so choosing it
        // fills the make while the model field keeps its placeholder.
        MyApp.getInstance().makeArray.add(make); // a make with no models
        pick(R.id.cl2, 0);
        pick(R.id.cl3, 0);
        assertEquals(Arrays.asList("Lada", "Select Model"), Arrays.asList(text(R.id.tv2), text(R.id.tv3)));
    }

    @Test
    public void servicesNeedOneAndBackClearsThem() {
        open();
        chooseCar();
        // With the car saved, Continue now stops at services, which need at least one.
        continueSays("Please select the services you want.");
        row(6).performClick();
        // Row 6 is Tow.
        assertEquals(Arrays.asList("Tow"), MyApp.getInstance().selectedServices);
        tap(R.id.imgBack);
        // Going back empties the chosen services.
        assertTrue(MyApp.getInstance().selectedServices.isEmpty());
        assertTrue(frame() instanceof HomeFragment);

        tap(R.id.btnContinue); // the saved car is shown again and passes
        row(0).performClick();
        tap(R.id.btnContinue);
        assertTrue(frame() instanceof LocationFragment);
    }

    @Test
    public void pickupAndDestinationComeFromMapLocationSearchAndShops() {
        // Permission is granted and a fix is reported before the home opens, so the map starts
        // from that fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        simulateFix(25.7617, -80.1918); // last known fix: the map opens there
        open();
        chooseCar();
        row(6).performClick(); // Tow
        tap(R.id.btnContinue);
        continueSays("Please enter your pickup location.");
        Location fix = MyApp.getInstance().currentLocation;
        MyApp.getInstance().currentLocation = null; // no fix yet: no shops
        tap(R.id.button);
        assertEquals("Can't get current location from your phone. Please check your location setting for this app",
                ShadowToast.getTextOfLatestToast());
        MyApp.getInstance().currentLocation = fix;
        // With the backend failing, the shop search leaves the list empty.
        answerWithErrors(true);
        tap(R.id.button);
        assertEquals(0, ((RecyclerView) view(R.id.recyclerView)).getAdapter().getItemCount());
        answerWithErrors(false);
        tap(R.id.imgBack1);

        SupportMapFragment mapFragment = (SupportMapFragment) frame().getChildFragmentManager().findFragmentById(R.id.map);
        // The map opens at the fix, so tapping its centre puts the pickup there and
        // reverse-geocodes it to BISCAYNE.
        tapCentre(mapFragment.getView());
        GoogleMap map = mapFragment.getMap();
        assertPickup(map, BISCAYNE, 25.7617, -80.1918);

        tap(R.id.etPickup);
        search("nowhere street"); // no match: the pickup stays
        assertPickup(map, BISCAYNE, 25.7617, -80.1918);
        tap(R.id.etPickup);
        search("lincoln rd");
        assertPickup(map, LINCOLN, 25.7907, -80.1397);

        // btnUsecurrent takes the newest fix, not the one the map opened at.
        simulateFix(25.7489, -80.2587); // the phone moves
        tap(R.id.btnUsecurrent);
        assertPickup(map, PONCE, 25.7489, -80.2587);

        // Tow needs a destination, so Continue refuses until one is set.
        continueSays("Please select your destination.");
        tap(R.id.etDestination);
        search("miami ave");
        assertEquals("3401 N Miami Ave, Miami, FL 33127, USA", text(R.id.etDestination));

        // Nearby shops are requested around the phone's fix, and their panel opens.
        tap(R.id.button); // nearby shops, from where the phone is
        assertEquals(VISIBLE, view(R.id.clShop).getVisibility());
        assertEquals(Arrays.asList("Gables Body Works", "Brickell Auto Service", "Wynwood Tire Center"), names(R.id.tvAuthor));
        // Choosing a shop puts its address into the destination and hides the panel.
        row(1).performClick();
        assertEquals(BRICKELL, text(R.id.etDestination));
        assertEquals(GONE, view(R.id.clShop).getVisibility());

        tap(R.id.btnContinue);
        assertTrue(frame() instanceof AvailabledriversFragment);
        MyApp app = MyApp.getInstance();
        // MyApp keeps the pickup address, the destination and the pickup point taken from the
        // current fix.
        assertEquals(Arrays.asList(PONCE, BRICKELL, new LatLng(25.7489, -80.2587)),
                Arrays.asList(app.pickup_address, app.destination, app.pickupLocation));
    }

    @Test
    public void nearestDriverIsPingedAndTheOrderOpensInOrders() {
        open();
        chooseCar();
        row(0).performClick();
        row(1).performClick(); // Gas, Tire Change: no destination needed
        tap(R.id.btnContinue);
        tap(R.id.etPickup);
        search("ponce");
        tap(R.id.btnContinue);
        // Two drivers are offered for the searched pickup, in this order.
        assertEquals(Arrays.asList("Maria Perez", "Jorge Silva"), names(R.id.tvName));
        answerWithErrors(true);
        row(0).performClick();
        // Each ping is first confirmed in a dialog. With errors on, the ping fails and only shows
        // a toast.
        okDialog();
        assertEquals("Failed to ping to this driver. please try again.", ShadowToast.getTextOfLatestToast());

        tap(R.id.imgGo); // close the flow, then come back through it
        // Closing the flow asks for confirmation, then returns to the car screen.
        okDialog();
        assertTrue(frame() instanceof HomeFragment);
        // The car, services and pickup are still set, so three Continues reach the driver list
        // again.
        tap(R.id.btnContinue);
        tap(R.id.btnContinue);
        tap(R.id.btnContinue);
        assertTrue(frame() instanceof AvailabledriversFragment);
        // The driver request fails as well, leaving the list empty. Going back and on again
        // reloads the list once requests succeed.
        assertEquals(0, ((RecyclerView) view(R.id.recyclerView)).getAdapter().getItemCount());
        answerWithErrors(false);
        tap(R.id.imgBack);
        tap(R.id.btnContinue);

        row(0).performClick();
        okDialog();
        // Pinging creates order 3 with status 1 for driver 5 and user 1. Its details record the
        // car from chooseCar and the searched pickup.
        JsonObject order = notNull(backend.order("3"));
        assertEquals(Arrays.asList("1", "5", "1"), fields(order, "status", "driver_id", "user_id"));
        // Services are joined with a bare comma, and plat holds the pickup latitude as a string.
        assertEquals(Arrays.asList("2020", "Toyota", "Camry", "White", "Gas,Tire Change", PONCE, "25.7489"),
                fields(backend.orderDetail(order.get("detail_id").getAsString()),
                        "car_year", "car_make", "car_model", "color", "service_str", "pickup_addr", "plat"));
        // Driver 5 is flagged for order 3, and the pickup point is cleared for the next request.
        assertEquals("1", firebase("order_status/5/3"));
        assertNull(MyApp.getInstance().pickupLocation);

        // Confirming the dialog after the order leads, after a delay, to the Orders tab with its
        // list loaded.
        okDialog();
        // idle() runs only tasks already due, so the looper clock is moved on for the delayed
        // switch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        settle();
        assertTrue(frame() instanceof OrderFragment);
        assertEquals(1, ((TabLayout) home.findViewById(R.id.tabs)).getSelectedTabPosition());
    }

    // ---- helpers ----

    private void open() {
        // Waits for the home's startup requests, including the car lists, to finish.
        home = (HomeActivity) signInHome("carlos@example.com", "carlos123");
        settle();
    }

    private void chooseCar() {
        // Takes the first entry of each wheel (2020, Toyota, Camry) and the first colour, White,
        // then continues to services.
        pick(R.id.cl1, 0);
        pick(R.id.cl2, 0);
        pick(R.id.cl3, 0);
        row(0).performClick();
        tap(R.id.btnContinue);
    }


    private Fragment frame() {
        return home.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private <V extends View> V view(int id) {
        // requireView throws if the fragment in the frame has no view yet.
        return frame().requireView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void tap(int id) {
        view(id).performClick();
        // Every tap waits for the requests it started, so the assertions see their answers.
        settle();
    }

    private void continueSays(String toast) {
        tap(R.id.btnContinue);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private WheelView wheel() {
        return view(R.id.wheelview);
    }

    private void pick(int field, int index) {
        tap(field);
        // The wheel value is set directly, and btnDone then commits it to the field.
        wheel().setValue(index);
        tap(R.id.btnDone);
    }

    private View row(int i) {
        RecyclerView list = view(R.id.recyclerView);
        // The list is sized by hand at 2000 by 2000, enough for every row the tests use. A row
        // that was not laid out has no holder, and the lookup then throws.
        list.measure(makeMeasureSpec(2000, EXACTLY), makeMeasureSpec(2000, EXACTLY));
        list.layout(0, 0, 2000, 2000);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    private List<String> names(int id) {
        List<String> names = new ArrayList<>();
        RecyclerView list = view(R.id.recyclerView);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(i).findViewById(id)).getText().toString());
        }
        return names;
    }

    private static List<String> fields(JsonObject record, String... keys) {
        List<String> values = new ArrayList<>();
        for (String key : keys) {
            // A missing key makes get return null, so this throws a NullPointerException rather
            // than adding a null entry.
            values.add(record.get(key).getAsString());
        }
        return values;
    }


    private void okDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private void tapCentre(View map) {
        float x = map.getWidth() / 2f;
        float y = map.getHeight() / 2f;
        // A down and an up at the same point, 10 ms apart, make a tap at the view's centre.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** Searches on the place screen that the fragment opened and hands its result back. */
    private void search(String text) {
        // The fragment's request for the place screen is recorded on its host activity. It is
        // taken from there and run as a real activity.
        Intent asked = shadowOf(home).getNextStartedActivityForResult().intent;
        Activity screen = start(AutocompleteActivity.class, asked);
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // The place screen's content holds a text field first and a search button second.
        type(layout.getChildAt(0), text);
        layout.getChildAt(1).performClick();
        waitFor("the search result", screen::isFinishing);
        // The result is handed back through the home, which dispatches it to the fragment that
        // asked.
        shadowOf(home).receiveResult(asked, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        settle();
    }

    private void assertPickup(GoogleMap map, String address, double lat, double lon) {
        assertEquals(address, text(R.id.etPickup));
        List<LatLng> markers = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            markers.add(marker.getPosition());
        }
        // Exactly one marker must remain, at the pickup point.
        assertEquals(Arrays.asList(new LatLng(lat, lon)), markers);
    }
}
