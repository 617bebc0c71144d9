/*
 * Robolectric tests of the driver side of the app. Each test signs in as the driver and drives the
 * HomeDActivity screens by clicking views. It then checks the outcome both on screen and in the
 * backend records, read through user() and order(). Order 2 is the shared fixture: open() rewrites
 * its status at the backend before opening it from the Orders tab, so one order can walk through
 * the quoting, serving and rating flows. Backend reads hold the backend's lock, the same monitor
 * Backend takes while handling a request, so a record is never read while a request changes it.
 */
package com.raldaro.towaiter;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.FirebaseDatabase;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.raldaro.towaiter.ui.activity.driver.HomeDActivity;
import com.raldaro.towaiter.ui.fragment.customer.GiveRateFragment;
import com.raldaro.towaiter.ui.fragment.driver.OrderDFragment;
import com.raldaro.towaiter.ui.fragment.driver.OrderDetailsDFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class DriverTest extends AppTestCase {

    /**
     * Set by signInDriver at the start of every test; every helper reaches views and fragments
     * through it.
     */
    private HomeDActivity home;

    @Test
    public void driverHomeSwitchesAvailabilityAndReportsLocation() {
        signInDriver();
        // The signed-in driver is user 4 at the backend, which the user("4", ...) reads below rely
        // on.
        assertEquals("Welcome Jorge Silva!", text(home.findViewById(R.id.tvWelcome)));
        assertEquals("Available", text(home.findViewById(R.id.tvStatus)));

        locate(25.80, -80.20);
        // Backend parses the sent latitude into a number and stores it as JSON, so reading it back
        // as text gives "25.8", not "25.80". Polling is needed because the request is answered on
        // a backend thread.
        waitFor("the location at the backend", () -> user("4", "lat").equals("25.8"));
        assertEquals("-80.2", user("4", "lon"));
        // A fix taken while available also goes out as one "LOCATION" broadcast; the count is a
        // running total for the whole test.
        assertEquals(1, locationBroadcasts());

        // btnUpdate2 makes the driver unavailable and btnUpdate available again, as the status
        // texts and is_available values checked below show.
        home.findViewById(R.id.btnUpdate2).performClick();
        waitFor("Unavailable", () -> "Unavailable".equals(text(home.findViewById(R.id.tvStatus))));
        assertEquals("0", user("4", "is_available"));
        locate(25.81, -80.21);
        // While unavailable the fix produces no broadcast, so the total stays at 1.
        assertEquals(1, locationBroadcasts());

        home.findViewById(R.id.btnUpdate).performClick();
        waitFor("Available", () -> "Available".equals(text(home.findViewById(R.id.tvStatus))));
        assertEquals("1", user("4", "is_available"));
        // Once available again, fixes reach the backend and the broadcast total rises to 2.
        locate(25.82, -80.22);
        waitFor("the next location at the backend", () -> user("4", "lat").equals("25.82"));
        assertEquals(2, locationBroadcasts());

        // With error replies switched on, the toggle fails: a toast appears and the status text
        // keeps its old value.
        answerWithErrors(true);
        home.findViewById(R.id.btnUpdate2).performClick();
        waitForToast("Failed to update. please try again");
        assertEquals("Available", text(home.findViewById(R.id.tvStatus)));
    }

    @Test
    public void driverOrdersListCurrentAndHistoryAndMarkFlaggedOnes() {
        signInDriver();
        // Tab 1 is the Orders tab; before any flag, the row's status icon is hidden.
        tabs().getTabAt(1).select();
        View row = row("You quoted a price");
        assertEquals(View.GONE, row.findViewById(R.id.imgStatus).getVisibility());

        // The Firebase flag for driver 4 and order 2 must make the row show imgStatus and put a
        // badge with the number 1 on the Orders tab.
        flag("2");
        waitFor("the flag marker", () -> row("You quoted a price").findViewById(R.id.imgStatus).getVisibility() == View.VISIBLE);
        BadgeDrawable badge = tabs().getTabAt(1).getBadge();
        assertTrue(badge.isVisible());
        assertEquals(1, badge.getNumber());

        settle();
        answerWithErrors(true);
        // In this fragment btnPrivacy switches to the history list and btnTerms back to the
        // current one, as the rows found after each click show. While error replies are on, the
        // history list stays empty.
        shown().getView().findViewById(R.id.btnPrivacy).performClick();
        settle();
        assertEquals(0, ((RecyclerView) shown().getView().findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        answerWithErrors(false);
        shown().getView().findViewById(R.id.btnTerms).performClick();
        // row() waits until the current list is back on screen before the switch to history.
        row("You quoted a price");
        settle();
        shown().getView().findViewById(R.id.btnPrivacy).performClick();
        // "Order Completed" is a history row; opening it shows the details screen asking the
        // driver to rate the customer.
        row("Order Completed").performClick();
        waitFor("the order details", () -> shown() instanceof OrderDetailsDFragment);
        assertEquals("Order Completed. Please rate the user.", text(shown().getView().findViewById(R.id.tvStatus)));
    }

    @Test
    public void driverQuotesAPriceOrDeclines() {
        signInDriver();
        // Status 1 is a customer's quote request.
        View v = open("1").getView();
        assertEquals("Customer Requested a quote", text(v.findViewById(R.id.tvStatus)));
        v.findViewById(R.id.btnAction1).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.clEstimation).getVisibility());
        // The quote form checks the price first, then the eta, and shows a separate toast for each
        // empty field.
        v.findViewById(R.id.btnOk).performClick();
        waitForToast("Please enter your quote");
        type(v.findViewById(R.id.etPrice), "95");
        v.findViewById(R.id.btnOk).performClick();
        waitForToast("Please enter your eta");
        type(v.findViewById(R.id.etEta), "25");
        v.findViewById(R.id.btnOk).performClick();
        // Sending the quote moves order 2 to status 2 with the typed price and eta. It also sets
        // the flag at order_status/1/2 for user 1, the order's customer.
        waitForOrders();
        assertEquals("2", order("2", "status"));
        assertEquals("95", order("2", "price"));
        assertEquals("25", order("2", "eta"));
        assertEquals("1", firebase("order_status/1/2"));

        // On a status 2 order, btnAction2 declines it: status 3, one of Backend's closed statuses
        // (3, 4, 7, 9).
        open("2").getView().findViewById(R.id.btnAction2).performClick();
        waitForOrders();
        assertEquals("3", order("2", "status"));
    }

    @Test
    public void driverServesAnAcceptedOrder() {
        signInDriver();
        // On a status 5 order, btnAction1 opens the estimate form already holding the stored eta
        // of 20.
        View v = open("5").getView();
        v.findViewById(R.id.btnAction1).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.clEstimation).getVisibility());
        assertEquals("20", text(v.findViewById(R.id.etEta)));
        type(v.findViewById(R.id.etEta), "15");
        v.findViewById(R.id.btnOk).performClick();
        waitForOrders();
        assertEquals("6", order("2", "status"));
        assertEquals("15", order("2", "eta"));

        // From 6, btnAction2 moves the order to 8 ("Arrived at pickup location", per the map test)
        // and resets the eta to 0.
        open("6").getView().findViewById(R.id.btnAction2).performClick();
        waitForOrders();
        assertEquals("8", order("2", "status"));
        assertEquals("0", order("2", "eta"));

        // From 5, btnAction2 closes the order with status 7 instead.
        open("5").getView().findViewById(R.id.btnAction2).performClick();
        waitForOrders();
        assertEquals("7", order("2", "status"));

        // From 8, btnAction1 sets status 9 and opens the rating screen.
        open("8").getView().findViewById(R.id.btnAction1).performClick();
        waitFor("the rating screen", () -> shown() instanceof GiveRateFragment);
        assertEquals("9", order("2", "status"));
    }

    @Test
    public void orderDetailsContactTheCustomerFollowTheMapAndReload() {
        signInDriver();
        OrderDetailsDFragment details = open("6");
        View v = details.getView();
        SupportMapFragment mapFragment = (SupportMapFragment) details.getChildFragmentManager().findFragmentById(R.id.map);
        GoogleMap map = mapFragment.getMap();
        // The map gets one marker at the order's pickup point, and the camera is centred on it.
        waitFor("the pickup marker", () -> map.getMarkers().size() == 1);
        assertAtPickup(map.getMarkers().get(0).getPosition());
        assertAtPickup(map.getCameraTarget());
        // After the map is cleared, a new location fix redraws it, and the first marker is again
        // at the pickup point.
        map.clear();
        locate(25.80, -80.20);
        assertAtPickup(map.getMarkers().get(0).getPosition());

        // With the customer's phone stored, call and SMS start dial and sms intents with that
        // number. The map icon starts driving directions from the driver's last fix, 25.8,-80.2,
        // to the pickup address.
        v.findViewById(R.id.imgCall).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:3055550101", intent.getDataString());
        v.findViewById(R.id.imgSms).performClick();
        assertEquals("sms:3055550101", shadowOf(home).getNextStartedActivity().getDataString());
        v.findViewById(R.id.imgMap).performClick();
        intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://maps.google.com/maps?saddr=25.8,-80.2&daddr=200 S Biscayne Blvd, Miami, FL 33131, USA"
                + "&directionsmode=driving", intent.getDataString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Under the backend lock, order 2 becomes status 8 and the customer loses the phone
        // number; the flag then makes the open details screen fetch the order again.
        synchronized (backend) {
            backend.order("2").addProperty("status", "8");
            backend.user("1").addProperty("phone", "");
        }
        flag("2");
        waitFor("the reloaded order", () -> "Arrived at pickup location".equals(text(v.findViewById(R.id.tvStatus))));
        v.findViewById(R.id.imgCall).performClick();
        v.findViewById(R.id.imgSms).performClick();
        // Both taps show the no-phone toast, and the count of 2 covers the whole test; neither tap
        // starts an activity.
        assertEquals("There is no phone number registered.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void driverRatesTheCustomer() {
        signInDriver();
        tabs().getTabAt(1).select();
        // As in the orders test, the current list is waited for and settled before the switch to
        // history.
        row("You quoted a price");
        settle();
        shown().getView().findViewById(R.id.btnPrivacy).performClick();
        row("Order Completed").performClick();
        waitFor("the order details", () -> shown() instanceof OrderDetailsDFragment);
        shown().getView().findViewById(R.id.btnAction1).performClick();
        waitFor("the rating screen", () -> shown() instanceof GiveRateFragment);
        View v = shown().getView();
        SimpleRatingBar stars = v.findViewById(R.id.simpleRatingBar);
        // Done with no stars shows a toast and leaves rate_to_user at 0 on order 1, the completed
        // order in the history list.
        v.findViewById(R.id.btnDone).performClick();
        waitForToast("Please rate this user");
        assertEquals("0", order("1", "rate_to_user"));

        stars.setRating(3f);
        v.findViewById(R.id.btnDone).performClick();
        waitFor("the orders tab", () -> {
            // Each poll also moves the main looper's clock 200 ms ahead, so tasks posted with a
            // delay get to run while waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return shown() instanceof OrderDFragment;
        });
        assertEquals("3", order("1", "rate_to_user"));
    }

    private void signInDriver() {
        // Location permission is granted before signing in, so it is already in place when the
        // driver home starts.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        home = (HomeDActivity) signInHome("jorge@example.com", "jorge123");
    }

    /** Opens order 2 from the Orders tab after setting its status at the backend. */
    private OrderDetailsDFragment open(String status) {
        // The status is changed before the Orders tab is selected, so the list shown afterwards
        // already carries it.
        synchronized (backend) {
            backend.order("2").addProperty("status", status);
        }
        tabs().getTabAt(1).select();
        row(null).performClick();
        waitFor("the order details", () -> shown() instanceof OrderDetailsDFragment);
        return (OrderDetailsDFragment) shown();
    }

    /** Row 0 of the Orders list once it shows (with the given status text, when not null). */
    private View row(String status) {
        // A one-slot array carries the row out of the lambda, which cannot assign a local
        // variable.
        View[] row = new View[1];
        waitFor("an order row " + status, () -> {
            if (!(shown() instanceof OrderDFragment) || shown().getView() == null) {
                return false;
            }
            RecyclerView list = shown().getView().findViewById(R.id.recyclerView);
            // Measuring and laying out the list at 1080x1920 makes it bind its rows, so position 0
            // has a view holder to read.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
            row[0] = holder == null ? null : holder.itemView;
            // With a null status any row 0 will do; otherwise its tvStatus text must match, so an
            // older list still on screen is not taken.
            return row[0] != null && (status == null || status.equals(text(row[0].findViewById(R.id.tvStatus))));
        });
        return row[0];
    }

    /** Waits until the details screen has handled the backend's answer and gone back. */
    private void waitForOrders() {
        waitFor("the orders list", () -> shown() instanceof OrderDFragment);
    }

    /** A location fix from the platform, 11 s after the last one. */
    private void locate(double lat, double lon) {
        // Moves the main looper's clock 11 s ahead, running whatever falls due, before the fix is
        // delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        simulateFix(lat, lon);
    }

    private long locationBroadcasts() {
        // Counts every "LOCATION" broadcast the application has sent since the test began, not
        // just new ones, so callers compare running totals.
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "LOCATION".equals(i.getAction())).count();
    }

    private void flag(String orderId) {
        // Writes "1" at order_status/<user>/<order> for user 4, the signed-in driver; this is the
        // same shape the quote test checks for customer 1.
        FirebaseDatabase.getInstance().getReference().child("order_status/4/" + orderId).setValue("1");
    }


    private TabLayout tabs() {
        return home.findViewById(R.id.tabs);
    }

    private Fragment shown() {
        return home.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private String user(String id, String key) {
        // getAsString turns stored numbers into text, for example 25.8 into "25.8". An unknown id
        // or key ends in a NullPointerException.
        synchronized (backend) {
            return backend.user(id).get(key).getAsString();
        }
    }

    private String order(String id, String key) {
        synchronized (backend) {
            return backend.order(id).get(key).getAsString();
        }
    }

    private static void assertAtPickup(LatLng at) {
        // A tolerance of 1e-5 degrees, about a metre, absorbs floating-point rounding of the
        // pickup point.
        assertEquals(25.7617, at.latitude, 1e-5);
        assertEquals(-80.1918, at.longitude, 1e-5);
    }

    private static String text(View view) {
        // Throws ClassCastException when the view is not a TextView.
        return ((TextView) view).getText().toString();
    }
}
