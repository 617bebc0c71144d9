/*
 * Checks the customer's Orders tab: the current and history lists, the flag on changed orders, and
 * the details screen with its Accept and rating actions. Flags are Firebase values at
 * order_status/<id of the user to notify>/<order id>, as order_status/5/3 for driver 5 and order 3
 * in CustomerRequestTest. Resulting order records are read back from the backend. Rows are found
 * by laying out the RecyclerView by hand and polling until the wanted status text appears, because
 * lists fill only when their request answers.
 */
package com.raldaro.towaiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.FirebaseDatabase;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.raldaro.towaiter.model.OrderResponse;
import com.raldaro.towaiter.ui.fragment.customer.GiveRateFragment;
import com.raldaro.towaiter.ui.fragment.customer.OrderDetailsFragment;
import com.raldaro.towaiter.ui.fragment.customer.OrderFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class CustomerOrdersTest extends AppTestCase {

    @Test
    public void ordersTabListsCurrentAndHistoryAndFlagsUpdatedOrder() {
        Activity home = signInHome("carlos@example.com", "carlos123");
        // Flags order 2 for user 1 while the list loads.
        FirebaseDatabase.getInstance().getReference().child("order_status/1/2").setValue("1");
        View row = openOrdersRow(home, "TowDriver quoted a price");
        // Order 2 is flagged, so its row shows the status icon and the Orders tab badge counts 1.
        assertEquals(View.VISIBLE, row.findViewById(R.id.imgStatus).getVisibility());
        TabLayout tabs = home.findViewById(R.id.tabs);
        assertEquals(1, tabs.getTabAt(1).getBadge().getNumber());

        // Lets the current list request answer before switching lists.
        settle();
        // btnPrivacy switches this list to history. Its first row is the completed order 1, which
        // is not flagged, so its icon is hidden.
        frame(home).getView().findViewById(R.id.btnPrivacy).performClick();
        row = row(home, 0, "Order Completed");
        assertEquals(View.GONE, row.findViewById(R.id.imgStatus).getVisibility());
        row.performClick();
        waitFor("order 1 details", () -> frame(home) instanceof OrderDetailsFragment);
        // The details fragment receives the tapped order as the Serializable argument data.
        assertEquals("1", shownOrder(home).id);
    }

    @Test
    public void customerAcceptsQuoteAndOpeningMarksItRead() {
        Activity home = signInHome("carlos@example.com", "carlos123");
        FirebaseDatabase.getInstance().getReference().child("order_status/1/2").setValue("1");
        // Opening can only clear a flag the app has already received, so the test first waits for
        // order 2 to reach updateOrderIDs.
        waitFor("order 2 flagged", () -> MyApp.getInstance().updateOrderIDs.contains("2"));
        openOrdersRow(home, "TowDriver quoted a price").performClick();
        waitFor("order 2 details", () -> frame(home) instanceof OrderDetailsFragment);
        // Opening the details wrote 0 back to the flag and dropped the id from the local set.
        assertEquals("0", firebase("order_status/1/2"));
        assertFalse(MyApp.getInstance().updateOrderIDs.contains("2"));

        // For a quoted order, the first action button reads Accept.
        Button accept = frame(home).getView().findViewById(R.id.btnAction1);
        assertEquals("Accept", accept.getText().toString());
        accept.performClick();
        waitFor("the details to close", () -> frame(home) instanceof OrderFragment);
        // Accepting stores status 5 on order 2, flags the order for user 4 and returns to the
        // list.
        assertEquals("5", backend.order("2").get("status").getAsString());
        assertEquals("1", firebase("order_status/4/2"));
    }

    @Test
    public void customerRatesDriverOfCompletedOrder() {
        Activity home = signInHome("carlos@example.com", "carlos123");
        openOrdersRow(home, "TowDriver quoted a price");
        settle();
        frame(home).getView().findViewById(R.id.btnPrivacy).performClick();
        row(home, 0, "Order Completed").performClick();
        waitFor("order 1 details", () -> frame(home) instanceof OrderDetailsFragment);
        Button rate = frame(home).getView().findViewById(R.id.btnAction1);
        // For a completed order, the same button offers the rating instead.
        assertEquals("Rate the driver", rate.getText().toString());
        rate.performClick();
        waitFor("the rating screen", () -> frame(home) instanceof GiveRateFragment);

        View screen = frame(home).getView();
        ((SimpleRatingBar) screen.findViewById(R.id.simpleRatingBar)).setRating(4);
        // The first submit gets a 404 and only shows a toast. The screen stays, so the same button
        // is tapped again once requests succeed.
        answerWithErrors(true);
        screen.findViewById(R.id.btnDone).performClick();
        waitForToast("Something went wrong. please try again");
        answerWithErrors(false);
        screen.findViewById(R.id.btnDone).performClick();
        // The progress dialog is the latest dialog here, and its closing means the rating request
        // answered.
        waitFor("the rating reply", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(4, backend.order("1").get("rate_to_driver").getAsInt());
        // The return to the list runs after a delay, and idle() runs only tasks already due, so
        // the looper clock is moved on by 200 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(frame(home) instanceof OrderFragment);
    }

    /** Taps the Orders tab and returns the first row once it shows the given status. */
    private View openOrdersRow(Activity home, String status) {
        TabLayout tabs = home.findViewById(R.id.tabs);
        // Clicks the tab's own view, as a user tap does, rather than calling select().
        tabs.getTabAt(1).view.performClick();
        waitFor("the Orders tab", () -> frame(home) instanceof OrderFragment && frame(home).getView() != null);
        return row(home, 0, status);
    }

    private View row(Activity home, int position, String status) {
        View[] row = new View[1];
        waitFor("a row with " + status, () -> {
            RecyclerView list = frame(home).getView().findViewById(R.id.recyclerView);
            // Robolectric does not lay views out, so the list is measured and laid out by hand.
            // Without this no view holder exists and the lookup returns null.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            row[0] = holder == null ? null : holder.itemView;
            // Polled because the adapter fills only when its request answers, and a row's text can
            // change when flags arrive.
            return row[0] != null && status.equals(((TextView) row[0].findViewById(R.id.tvStatus)).getText().toString());
        });
        return row[0];
    }

    private static Fragment frame(Activity home) {
        return ((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private static OrderResponse.OrderData shownOrder(Activity home) {
        return (OrderResponse.OrderData) frame(home).getArguments().getSerializable("data");
    }

}
