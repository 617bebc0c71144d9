/*
 * Shows one order, passed under "data", and keeps it current through a Firebase flag at
 * order_status/<customer id>/<order id>. When the view is built, the flag is set to "0", the order
 * is drawn, and 3 s later a value listener is attached. When the flag becomes "1", the order is
 * fetched again, redrawn and the flag reset. Accept or decline sends the new status to the server,
 * sets the driver's flag for the order to "1" and closes the screen through the back button.
 * onDestroyView clears MyApp's detail_id and openDetails, cancels an attach still waiting and
 * removes the listener.
 */
package com.raldaro.towaiter.ui.fragment.customer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.raldaro.towaiter.MyApp;
import com.raldaro.towaiter.R;
import com.raldaro.towaiter.model.OrderResponse;
import com.raldaro.towaiter.model.ProfileResponse;
import com.raldaro.towaiter.util.RestClient;
import com.raldaro.towaiter.util.SharedPref;
import com.bumptech.glide.Glide;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Customer-side view of one order. A quote ("2") can be accepted ("5") or declined ("4"), and a
 * completed order ("9") the customer has not rated yet leads to the rating screen.
 */
public class OrderDetailsFragment extends Fragment {

    /**
     * Also clicked from code by updateStatus, so a successful update closes the screen the same
     * way the user would.
     */
    private ImageView imgBack;
    private TextView tvTime, tvName, tvCompany, tvPrice, tvEta, tvStatus, tvPickup, tvDestination, tvServices, tvCarinfo, tvColor;
    /**
     * Root reference; every path used here is built under order_status.
     */
    private DatabaseReference mDatabase;

    private Button btnAction1, btnAction2;
    /**
     * Replaced by each successful reload, and every later click and redraw reads the new value.
     */
    private OrderResponse.OrderData orderData;
    private ImageView imgIcon;
    /**
     * The signed-in customer: id is the Firebase key under order_status, and id and utype go with
     * every request.
     */
    private ProfileResponse.UserData userData;

    private SimpleRatingBar simpleRatingBar;

    /**
     * Main-thread handler that delays attaching the listener.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Taken in the constructor, so the reference exists before any lifecycle method runs.
     */
    public OrderDetailsFragment() {
        // Required empty public constructor
        mDatabase = FirebaseDatabase.getInstance().getReference();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Opened with the order under "data".
            orderData = (OrderResponse.OrderData) getArguments().getSerializable("data");
        }
        // Read once per fragment instance, not again on reload.
        userData = SharedPref.with(getActivity()).getObject("profile", ProfileResponse.UserData.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_order_details, container, false);

        imgBack = v.findViewById(R.id.imgBack);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared so the host does not open details again; the pop then runs
                // onDestroyView, which clears detail_id as well.
                MyApp.getInstance().openDetails = false;
                // Pops the back stack entry that brought this fragment in, removing its view at
                // once.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        tvName = v.findViewById(R.id.tvName);
        tvCompany = v.findViewById(R.id.tvCompany);
        tvTime = v.findViewById(R.id.tvTime);
        tvPrice = v.findViewById(R.id.tvPrice);
        tvEta = v.findViewById(R.id.tvEta);
        tvStatus = v.findViewById(R.id.tvStatus);
        tvPickup = v.findViewById(R.id.tvPickup);
        tvDestination = v.findViewById(R.id.tvDestination);
        tvServices = v.findViewById(R.id.tvServices);
        tvCarinfo = v.findViewById(R.id.tvCarinfo);
        tvColor = v.findViewById(R.id.tvColor);
        simpleRatingBar = v.findViewById(R.id.simpleRatingBar);
        imgIcon = v.findViewById(R.id.imgIcon);

        btnAction1 = v.findViewById(R.id.btnAction1);
        btnAction1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // showData makes the buttons visible only for "2" and "9", but the status is read
                // again here because the same button means accept for one and rate for the other.
                if (orderData.status.equals("2")) {

                    // Accept the quote as it stands.
                    updateStatus("5", orderData.price, orderData.eta);

                } else if (orderData.status.equals("9")) {

                    // The rating screen gets the same order under "data" and replaces this one in
                    // R.id.frame; the back stack entry lets Back return here.
                    GiveRateFragment myFragment = new GiveRateFragment();
                    Bundle args = new Bundle();
                    args.putSerializable("data", orderData);
                    myFragment.setArguments(args);
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame, myFragment).addToBackStack(null).commit();
                }
            }
        });

        btnAction2 = v.findViewById(R.id.btnAction2);
        btnAction2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Declining sends "4" with the quoted price and ETA unchanged.
                if (orderData.status.equals("2")) {

                    updateStatus("4", orderData.price, orderData.eta);
                }
            }
        });

        // The flag is set to "0" before the listener is attached, because a ValueEventListener
        // fires once with the current value on attach and only "1" triggers a reload.
        markOrderRead();
        showData();

        // The attach runs 3 s later on the main thread; onDestroyView removes the runnable if the
        // view goes away first.
        handler.postDelayed(attachListener, 3000);

        return v;
    }

    private Runnable attachListener = new Runnable() {
        @Override
        public void run() {
            // The path uses the customer's id, the same node markOrderRead writes, and the single
            // listener field lets onDestroyView remove this exact object.
            mDatabase.child("order_status").child(userData.id).child(orderData.id).addValueEventListener(listener);
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // With detail_id empty, the Orders tab does not open this order again.
        MyApp.getInstance().detail_id = "";
        MyApp.getInstance().openDetails = false;

        // The listener may not be attached yet.
        handler.removeCallbacks(attachListener);
        mDatabase.child("order_status").child(userData.id).child(orderData.id).removeEventListener(listener);
    }

    /**
     * Runs on create and after every reload, so it resets the buttons before applying the status.
     */
    private void showData() {

        tvName.setText(orderData.firstname + " " + orderData.lastname);
        tvCompany.setText(orderData.company_name);

        // No price while a quote is requested ("1") or after the driver declined ("3").
        if (orderData.status.equals("1") || orderData.status.equals("3")) {

            tvPrice.setText("");
        } else {

            // The server's price string gets a "$" prefix, so "120" shows as "$120".
            tvPrice.setText("$" + orderData.price);
        }

        // An ETA of "15" shows as "15 mins"; null or empty leaves the field blank.
        if (orderData.eta == null || orderData.eta.isEmpty()) {

            tvEta.setText("");
        } else {

            tvEta.setText(orderData.eta + " mins");
        }

        // Rating value sent with the order, shown as is.
        simpleRatingBar.setRating(orderData.average_rating);

        // photo_url is relative to adminURL; the person icon shows while the image loads.
        Glide.with(getActivity()).load(RestClient.adminURL + orderData.photo_url).placeholder(R.drawable.icon_person).into(imgIcon);

        // dt is in UTC; the largest whole unit is shown, as in the orders list.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Parsing in GMT makes the difference to now correct whatever the device's time zone is.
        sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
        try {

            Date date = sdf.parse(orderData.dt);
            Date now = new Date();

            // Elapsed milliseconds, then shown in the largest unit that is at least one.
            long duration = now.getTime() - date.getTime();

            // Calculate difference in days
            long numOfDays = duration / (1000 * 60 * 60 * 24);

            // Example: 45 days gives 45 / 30 = 1, shown as "1 months ago"; 30 days stays "30 days
            // ago".
            if (numOfDays > 0) {

                if (numOfDays > 30) {

                    tvTime.setText(numOfDays / 30 + " months ago");
                } else {

                    tvTime.setText(numOfDays + " days ago");
                }

            } else {

                // Calculate difference in hours
                numOfDays = duration / (1000 * 60 * 60);
                // Example: 5,400,000 ms is 90 minutes, so the whole hours give "1 h ago".
                if (numOfDays > 0) {

                    tvTime.setText(numOfDays + " h ago");
                } else {

                    // Calculate difference in min
                    numOfDays = duration / (1000 * 60);
                    // Example: 150,000 ms gives "2 mins ago".
                    if (numOfDays > 0) {

                        tvTime.setText(numOfDays + " mins ago");
                    } else {

                        // Only exactly 0 ms gives "Just Now"; 500 ms falls through and shows "0 s
                        // ago".
                        if (duration == 0) {

                            tvTime.setText("Just Now");
                        } else {

                            // Calculate difference in sec
                            numOfDays = duration / 1000;

                            tvTime.setText(numOfDays + " s ago");
                        }
                    }
                }
            }

        } catch (ParseException e) {

            // A dt that does not fit the pattern leaves the time blank.
            tvTime.setText("");
            e.printStackTrace();
        }

        tvPickup.setText(orderData.pickup_addr);
        tvDestination.setText(orderData.destination);
        // Shown, for example, as "2015, Toyota, Camry".
        tvCarinfo.setText(orderData.car_year + ", " + orderData.car_make + ", " + orderData.car_model);
        tvColor.setText(orderData.color);
        tvServices.setText(orderData.service_str);

        // Only a quote or an unrated completed order offers an action.
        btnAction1.setVisibility(View.INVISIBLE);
        btnAction2.setVisibility(View.INVISIBLE);

        // A code with no case here leaves the status text as it was before.
        switch (orderData.status) {
            case "1":
                tvStatus.setText("Requested a quote");
                tvStatus.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
                break;
            case "2":
                tvStatus.setText("TowDriver quoted a price");
                tvStatus.setTextColor(getResources().getColor(android.R.color.holo_red_dark));

                btnAction1.setText("Accept");
                btnAction2.setText("Decline");
                btnAction1.setVisibility(View.VISIBLE);
                btnAction2.setVisibility(View.VISIBLE);
                break;
            case "3":
                tvStatus.setText("Driver Declined");
                tvStatus.setTextColor(getResources().getColor(android.R.color.black));
                break;
            case "4":
                tvStatus.setText("You Declined");
                tvStatus.setTextColor(getResources().getColor(android.R.color.black));
                break;
            case "5":
                tvStatus.setText("You accepted the order");
                tvStatus.setTextColor(getResources().getColor(R.color.colorMain));
                break;
            case "6":
                tvStatus.setText("On the way");
                tvStatus.setTextColor(getResources().getColor(R.color.colorMain));
                break;
            case "7":
                tvStatus.setText("Canceled");
                tvStatus.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                break;
            case "8":
                tvStatus.setText("Arrived at pickup location");
                tvStatus.setTextColor(getResources().getColor(R.color.colorMain));
                break;
            case "9":
                tvStatus.setText("Order Completed");
                tvStatus.setTextColor(getResources().getColor(R.color.colorMain));

                // rate_to_driver of 0 means the customer has not rated the driver yet.
                if (orderData.rate_to_driver == 0) {
                    btnAction1.setText("Rate the driver");
                    btnAction1.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Writes "0" to this customer's change flag for the order and drops the order from the
     * app-wide pending-update set.
     */
    private void markOrderRead() {

        // Overwrites the flag whatever it held; since updateOrderIDs holds each id only once, one
        // remove clears this order from it.
        mDatabase.child("order_status").child(userData.id).child(orderData.id).setValue("0");
        MyApp.getInstance().updateOrderIDs.remove(orderData.id);
    }

    /**
     * Any value other than the string "1" is ignored.
     */
    private ValueEventListener listener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {

            // Null when the node does not exist, which is ignored like any value other than "1".
            String str = (String) dataSnapshot.getValue();
            if (str != null && str.equals("1")) {

                loadCurrentOrderDetailsAgain();
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Prevents overlapping reloads while one request is in flight.
     */
    private boolean loadingCurrentOrderAgain = false;

    private void loadCurrentOrderDetailsAgain() {

        // Also skips the reload once the fragment is detached and has no activity.
        if (loadingCurrentOrderAgain || getActivity() == null) {

            return;
        }
        loadingCurrentOrderAgain = true;

        // The HUD and the request are started on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final KProgressHUD hud = KProgressHUD.create(getActivity());
                hud.setCancellable(false);
                hud.show();

                // user_id and utype identify the requester, and order_id selects the order to
                // fetch.
                RestClient.get().apiLoadOrderAgain(RestClient.baseURL + "iphone_setpost.php?action=get_order_from_id" +
                        "&verify_key=YOUR_VERIFY_KEY" +
                        "&user_id=" + userData.id +
                        "&utype=" + userData.utype +
                        "&order_id=" + orderData.id).enqueue(new Callback<List<OrderResponse>>() {
                    @Override
                    public void onResponse(Call<List<OrderResponse>> call, Response<List<OrderResponse>> response) {

                        hud.dismiss();
                        // Cleared before the view check, so a later change can still reload even
                        // if this reply is dropped.
                        loadingCurrentOrderAgain = false;

                        // The view may be gone by the time the reply arrives.
                        if (getView() == null) {
                            return;
                        }

                        // The first entry must report "success"; a successful reply with an empty
                        // data list brings neither a redraw nor a toast.
                        if (response.body() != null && !response.body().isEmpty() && response.body().get(0).status.equals("success")) {

                            if (response.body().get(0).data.size() > 0) {

                                orderData = response.body().get(0).data.get(0);
                                showData();

                                // Set back to "0", so the same change does not reload again.
                                markOrderRead();
                            }
                        } else {

                            // The old data stays on screen, and the flag stays "1" until the next
                            // successful reload.
                            Toast.makeText(getActivity(), "Can't load order details.", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<List<OrderResponse>> call, Throwable t) {

                        // On failure the flag stays "1" with no toast; only another change of the
                        // flag triggers a new attempt.
                        loadingCurrentOrderAgain = false;
                        hud.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Same request as the driver's details screen. On success the driver's change flag for this
     * order is set, and the screen closes.
     */
    private void updateStatus(final String status, String price, String eta) {

        // Not cancellable, so neither button can be pressed again until the reply.
        final KProgressHUD hud = KProgressHUD.create(getActivity());
        hud.setCancellable(false);
        hud.show();

        String name = userData.firstname + " " + userData.lastname;

        // Price and ETA go back as they are on the order, and player_id is the one stored on the
        // order.
        RestClient.get().apiUpdateOrderStatus(RestClient.baseURL + "iphone_setpost.php?action=update_order_status" +
                "&verify_key=YOUR_VERIFY_KEY" +
                "&user_id=" + userData.id +
                "&utype=" + userData.utype +
                "&order_id=" + orderData.id +
                "&status=" + status +
                "&price=" + price +
                "&eta=" + eta +
                "&player_id=" + orderData.player_id +
                "&myname=" + name +
                "&company_name=" + userData.company_name
        ).enqueue(new Callback<List<OrderResponse>>() {
            @Override
            public void onResponse(Call<List<OrderResponse>> call, Response<List<OrderResponse>> response) {

                hud.dismiss();

                if (response.body() != null && !response.body().isEmpty() && response.body().get(0).status.equals("success")) {

                    // Sets the driver's flag, under driver_id, so the driver's copy of this order
                    // is marked changed.
                    mDatabase.child("order_status").child(orderData.driver_id).child(orderData.id).setValue("1");
                    // Closing through the back button also clears openDetails before the pop.
                    imgBack.performClick();

                } else {

                    // The screen stays open with the same status, so the user can press again.
                    Toast.makeText(getActivity(), "Something went wrong.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<OrderResponse>> call, Throwable t) {

                hud.dismiss();
                Toast.makeText(getActivity(), "Something went wrong.", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
