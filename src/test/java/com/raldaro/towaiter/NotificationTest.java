/*
 * Robolectric tests of how the app reaches order 2's details, for both the customer and the
 * driver. The order is reached from a tapped push notification, and also from a pending detail_id
 * when the user leaves the Orders tab before the backend answers. Both routes end in
 * assertShowsOrder2, which waits for the expected details fragment and checks its tab and order. A
 * further test checks that a player id changed since sign-in is sent again when the home returns
 * after a restart.
 */
package com.raldaro.towaiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;
import com.onesignal.OneSignal;
import com.raldaro.towaiter.model.OrderResponse;
import com.raldaro.towaiter.model.ProfileResponse;
import com.raldaro.towaiter.ui.activity.SigninActivity;
import com.raldaro.towaiter.ui.activity.customer.HomeActivity;
import com.raldaro.towaiter.ui.fragment.customer.OrderDetailsFragment;
import com.raldaro.towaiter.ui.fragment.driver.OrderDetailsDFragment;
import com.raldaro.towaiter.util.SharedPref;

import org.json.JSONObject;
import org.junit.Test;

public class NotificationTest extends AppTestCase {

    @Test
    public void notificationOpensOrderDetailsForCustomer() throws Exception {
        assertShowsOrder2(openFromNotification("carlos@example.com", "carlos123"), OrderDetailsFragment.class);
    }

    @Test
    public void notificationOpensOrderDetailsForDriver() throws Exception {
        // The driver's details map shows the driver's own location, which needs the permission.
        shadowOf(MyApp.getInstance()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertShowsOrder2(openFromNotification("jorge@example.com", "jorge123"), OrderDetailsDFragment.class);
    }

    @Test
    public void orderWaitsForTheOrdersTabWhenLeftBeforeItsAnswer() {
        assertShowsOrder2(leaveOrdersBeforeTheAnswer("carlos@example.com", "carlos123"), OrderDetailsFragment.class);
    }

    @Test
    public void driverOrderWaitsForTheOrdersTabWhenLeftBeforeItsAnswer() {
        shadowOf(MyApp.getInstance()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertShowsOrder2(leaveOrdersBeforeTheAnswer("jorge@example.com", "jorge123"), OrderDetailsDFragment.class);
    }

    @Test
    public void homeSendsChangedPushIdOfSavedProfile() {
        signInHome("carlos@example.com", "carlos123");
        // As left by a sign-in under an older push id; then the process restarts and Android
        // brings back the home screen.
        SharedPref prefs = SharedPref.with(MyApp.getInstance());
        ProfileResponse.UserData profile = prefs.getObject("profile", ProfileResponse.UserData.class);
        profile.player_id = "old-push-id";
        prefs.save("profile", profile);
        synchronized (backend) {
            backend.user("1").addProperty("player_id", "old-push-id");
        }
        // onCreate runs again as in a new process. Because the saved profile holds an id that
        // differs from the current one, shouldUpdatePlayerID must come out true.
        MyApp.getInstance().onCreate();
        assertTrue(MyApp.getInstance().shouldUpdatePlayerID);

        start(HomeActivity.class, new Intent());
        // The home sends the current id and the flag clears once the answer is handled. Afterwards
        // the backend and the saved profile must both hold the id that MyApp now has.
        waitFor("the push id update", () -> !MyApp.getInstance().shouldUpdatePlayerID);
        String current = MyApp.getInstance().player_id;
        assertEquals(current, backend.user("1").get("player_id").getAsString());
        assertEquals(current, prefs.getObject("profile", ProfileResponse.UserData.class).player_id);
    }

    /** With the user's credentials saved, a notification about order 2 is tapped. */
    private Activity openFromNotification(String email, String password) throws Exception {
        // Saved credentials let SigninActivity sign in without typing, as SigninTest's resume case
        // shows.
        SharedPref.with(MyApp.getInstance()).save("email", email);
        SharedPref.with(MyApp.getInstance()).save("password", password);
        // Tapping a notification whose data holds detail_id 2 must start SigninActivity. The test
        // then starts it from that intent and follows it to the home it opens.
        OneSignal.openNotification(new JSONObject().put("detail_id", "2"));
        idle();
        Intent intent = shadowOf(MyApp.getInstance()).getNextStartedActivity();
        assertEquals(SigninActivity.class.getName(), intent.getComponent().getClassName());
        return next(start(SigninActivity.class, intent));
    }

    /** Signs in for order 2 and goes to the Home tab before the backend answers for that order. */
    private Activity leaveOrdersBeforeTheAnswer(String email, String password) {
        // A detail_id already set on MyApp marks order 2 as waiting to be opened.
        MyApp.getInstance().detail_id = "2";
        SigninActivity signin = launcher(new Intent());
        signIn(signin, email, password);
        waitFor("the home", () -> shadowOf(signin).peekNextStartedActivity() != null);
        Activity home;
        // Holding the backend lock keeps the HTTP handler, which takes the same lock, from
        // answering while the home is created and the Home tab (0) is selected. The order's answer
        // therefore cannot arrive before the user leaves the Orders tab.
        synchronized (backend) {
            home = next(signin);
            ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(0).select();
            idle();
        }
        // The backend may answer now. detail_id still being "2" shows the order was kept rather
        // than dropped, and selecting the Orders tab (1) should then open it.
        settle();
        assertEquals("2", MyApp.getInstance().detail_id);
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(1).select();
        return home;
    }

    private void assertShowsOrder2(Activity home, Class<? extends Fragment> details) {
        // Waits for the expected details fragment in the home frame, then checks that the Orders
        // tab is selected and that the fragment's data argument is order 2.
        waitFor("order details", () -> details.isInstance(frame(home)));
        assertEquals(1, ((TabLayout) home.findViewById(R.id.tabs)).getSelectedTabPosition());
        assertEquals("2", ((OrderResponse.OrderData) frame(home).getArguments().getSerializable("data")).id);
    }

    private static Fragment frame(Activity home) {
        return ((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.frame);
    }
}
