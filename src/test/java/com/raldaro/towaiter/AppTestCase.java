package com.raldaro.towaiter;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.raldaro.towaiter.ui.activity.SigninActivity;
import com.raldaro.towaiter.util.RestClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Backend;

/**
 * Runs the app as the launcher starts it, against a fresh backend stand-in on a free port, and
 * destroys every activity it started so that no listener outlives its test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected Backend backend;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startBackend() {
        backend = Backend.start(0);
        String host = "http://127.0.0.1:" + backend.port() + "/";
        RestClient.baseURL = host;
        RestClient.adminURL = host + "admin/";
        RestClient.geocodeURL = host;
        FirebaseDatabase.getInstance().getReference().setValue(null);
    }

    @After
    public void stopAll() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            try {
                controllers.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already destroyed by the app itself
            }
        }
        idle();
        backend.stop();
    }

    /** From now on every request to the backend answers 404, with no body; false undoes it. */
    protected void answerWithErrors(boolean on) {
        RestClient.baseURL = "http://127.0.0.1:" + backend.port() + (on ? "/gone/" : "/");
    }

    /** Runs the main looper until the condition holds, letting the backend answer meanwhile. */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets every request finish: its progress dialog (a plain Dialog) closes with the answer. */
    protected void settle() {
        waitFor("requests", () -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d.getClass() == Dialog.class && d.isShowing()));
    }

    /** A location fix that the platform reports. */
    protected void simulateFix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
        idle();
    }

    /** The value stored at a path of the Firebase stand-in. */
    protected Object firebase(String path) {
        Object[] value = new Object[1];
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child(path);
        ValueEventListener listener = ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        ref.removeEventListener(listener);
        return value[0];
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected <A extends Activity> A start(Class<A> type, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** Brings the activity back to the front, as when the one above it finishes. */
    protected void reenter(Activity activity) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == activity) {
                controller.pause().resume();
            }
        }
    }

    /** Starts the activity that the given one asked for, once it has asked. */
    protected Activity next(Activity from) {
        waitFor("an activity to start", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    protected SigninActivity launcher(Intent intent) {
        return start(SigninActivity.class, intent);
    }

    /** Fills the sign-in form and taps Sign in. */
    protected void signIn(SigninActivity signin, String email, String password) {
        type(signin.findViewById(R.id.etEmail), email);
        type(signin.findViewById(R.id.etPassword), password);
        signin.findViewById(R.id.btnSignin).performClick();
    }

    /** Signs in from the launcher and returns the home that opens. */
    protected Activity signInHome(String email, String password) {
        SigninActivity signin = launcher(new Intent());
        signIn(signin, email, password);
        return next(signin);
    }

    protected void type(View field, String text) {
        ((EditText) field).setText(text);
    }

    protected void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static <T> T notNull(T value) {
        assertNotNull(value);
        return value;
    }
}
