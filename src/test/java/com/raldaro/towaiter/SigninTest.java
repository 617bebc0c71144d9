/*
 * Robolectric tests of sign-in against the backend: which home each user type lands on, a toast
 * with no navigation for each refused case, and sign-in again from saved credentials.
 */
package com.raldaro.towaiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.raldaro.towaiter.ui.activity.SigninActivity;
import com.raldaro.towaiter.ui.activity.customer.HomeActivity;
import com.raldaro.towaiter.ui.activity.driver.HomeDActivity;
import com.raldaro.towaiter.util.SharedPref;

import org.junit.Test;

public class SigninTest extends AppTestCase {

    @Test
    public void customerLandsOnCustomerHome() {
        Activity home = signInHome("carlos@example.com", "carlos123");
        assertTrue(home instanceof HomeActivity);
        assertEquals("carlos@example.com", SharedPref.with(home).getString("email", ""));
        // The password travels in the form body, and queries() records only URL queries, so it
        // must not appear there.
        assertFalse(backend.queries().toString().contains("password"));
    }

    @Test
    public void driverLandsOnDriverHome() {
        // Backend matches emails ignoring case, so the mixed-case address still finds the driver.
        assertTrue(signInHome("Jorge@Example.com", "jorge123") instanceof HomeDActivity);
        assertTrue(MyApp.getInstance().isDriver);
    }

    @Test
    public void refusedSignInsStayWithTheirToast() {
        // Ana (user 2) gets a stored device_id other than this phone's, so her sign-in is refused
        // as already signed in elsewhere.
        backend.user("2").addProperty("device_id", "another-phone");
        SigninActivity signin = launcher(new Intent());
        // Each row holds an email, a password and the expected toast; all rows run in turn on the
        // same SigninActivity.
        String[][] cases = {
                {"", "carlos123", "Please enter your email"},
                {"carlos@example.com", "", "Please enter your Password"},
                {"carlos@example.com", "wrong", "Invalid credential."},
                {"dan@example.com", "dan12345", "Your account has been disabled."},
                {"ana@example.com", "ana12345", "You already signed in on another device."}};
        for (String[] c : cases) {
            signIn(signin, c[0], c[1]);
            waitForToast(c[2]);
            assertNull(shadowOf(signin).getNextStartedActivity());
        }
    }

    @Test
    public void savedCredentialsSignInAgainOnResume() {
        SharedPref.with(MyApp.getInstance()).save("email", "jorge@example.com");
        SharedPref.with(MyApp.getInstance()).save("password", "jorge123");
        // When the launcher comes up with credentials saved, it signs in by itself and ends on the
        // driver home.
        assertTrue(next(launcher(new Intent())) instanceof HomeDActivity);
    }
}
