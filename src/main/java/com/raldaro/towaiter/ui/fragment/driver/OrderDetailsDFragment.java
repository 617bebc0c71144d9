/*
 * Shows one order to the driver and lets them move it through numeric status codes by calling the
 * server, while a Firebase flag keeps the screen in step with changes made elsewhere. onCreate
 * reads the order from the arguments and the profile from SharedPref. onCreateView binds the views
 * and wires the buttons, writes "0" to the order's flag, renders the order with showData, and
 * attaches a flag listener 3 seconds later. When the flag turns "1", the order is fetched again,
 * redrawn and marked read. Each status change goes through updateStatus, which on success sets the
 * customer's flag to "1" and then either opens the rating screen or leaves. The map shows a pickup
 * marker and is redrawn on every "LOCATION" broadcast.
 */
package com.raldaro.towaiter.ui.fragment.driver;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.raldaro.towaiter.MyApp;
import com.raldaro.towaiter.R;
import com.raldaro.towaiter.base.MapFragment;
import com.raldaro.towaiter.model.OrderResponse;
import com.raldaro.towaiter.model.ProfileResponse;
import com.raldaro.towaiter.ui.activity.driver.HomeDActivity;
import com.raldaro.towaiter.ui.fragment.customer.GiveRateFragment;
import com.raldaro.towaiter.util.RestClient;
import com.raldaro.towaiter.util.SharedPref;
import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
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
 * Driver-side order screen; as an OnMapReadyCallback it receives the child map's GoogleMap in
 * onMapReady.
 */
public class OrderDetailsDFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Stays null until onMapReady runs, and showMap does nothing until then.
     */
    private GoogleMap googleMap;
    private ImageView imgBack;
    private TextView tvTime, tvName, tvPrice, tvStatus, tvPickup, tvDestination, tvServices, tvCarinfo, tvColor, tvPriceLabel;
    /**
     * Root reference from the constructor; every flag read, write and listener here sits under
     * order_status/<user id>/<order id>.
     */
    private DatabaseReference mDatabase;

    private Button btnAction1, btnAction2;
    /**
     * The order currently shown. It is set from the "data" argument and replaced on each reload,
     * and its status string picks every button branch and every showData case, so it must be
     * present before the view is created.
     */
    private OrderResponse.OrderData orderData;
    private ImageView imgIcon;
    /**
     * Profile read once in onCreate and used only to build the listener path in onDestroyView;
     * other methods read the profile from SharedPref again on each use.
     */
    private ProfileResponse.UserData userData;

    private SimpleRatingBar simpleRatingBar;
    private ScrollView scrollView;
    RelativeLayout rlPrice;
    private ConstraintLayout clEstimation;
    private EditText etPrice, etEta;
    /**
     * Holds the delayed listener attach so onDestroyView can drop it with
     * removeCallbacksAndMessages(null) if it has not run.
     */
    private final Handler handler = new Handler();

    public OrderDetailsDFragment() {
        // Required empty public constructor
        mDatabase = FirebaseDatabase.getInstance().getReference();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            orderData = (OrderResponse.OrderData) getArguments().getSerializable("data");

        }
        // The profile is stored under the "profile" key as a ProfileResponse.UserData.
        userData = SharedPref.with(getActivity()).getObject("profile", ProfileResponse.UserData.class);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_order_details_d, container, false);

        // Registered here and unregistered in onDestroyView, so the receiver lives as long as the
        // view; each "LOCATION" action triggers showMap.
        IntentFilter filter = new IntentFilter();
        filter.addAction("LOCATION");
        getActivity().registerReceiver(receiver, filter);

        // Panel with the quote and ETA inputs; btnAction1 opens it and btnCancel hides it.
        clEstimation = v.findViewById(R.id.clEstimation);
        etPrice = v.findViewById(R.id.etPrice);
        etEta = v.findViewById(R.id.etEta);

        Button btnOk = v.findViewById(R.id.btnOk);
        // Status "1" needs both a quote and an ETA and sends "2" with them. Status "5" or "6"
        // needs only an ETA and sends "6" with an empty price, e.g. status "5" with ETA "15" calls
        // updateStatus("6", "", "15"). In any other status nothing is sent after the checks pass.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The quote is required only for status "1", because only that branch sends a
                // price.
                if (orderData.status.equals("1") && etPrice.getText().toString().isEmpty()) {
                    Toast.makeText(getActivity(), "Please enter your quote", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (etEta.getText().toString().isEmpty()) {
                    Toast.makeText(getActivity(), "Please enter your eta", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (orderData.status.equals("1")) {
                    updateStatus("2", etPrice.getText().toString(), etEta.getText().toString());

                } else if (orderData.status.equals("5") || orderData.status.equals("6")) {

                    updateStatus("6", "", etEta.getText().toString());
                }

            }
        });

        // Closes the panel and overlay without sending anything; the cast means this fragment must
        // be hosted by HomeDActivity.
        Button btnCancel = v.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                clEstimation.setVisibility(View.GONE);
                ((HomeDActivity)getActivity()).showOverlay(false);
            }
        });

        // The layout's map fragment is used here as a SupportMapFragment and later cast to
        // MapFragment in onMapReady, so it must satisfy both types.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        imgBack = v.findViewById(R.id.imgBack);
        // Clears the app-wide openDetails flag before popping. updateStatus also leaves the screen
        // through this handler with performClick.
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MyApp.getInstance().openDetails = false;
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        // The price label and its container are hidden by showData once the status is 5 or higher.
        tvPriceLabel = v.findViewById(R.id.textView32);
        rlPrice = v.findViewById(R.id.r1);

        tvName = v.findViewById(R.id.tvName);
        tvTime = v.findViewById(R.id.tvTime);
        tvPrice = v.findViewById(R.id.tvPrice);
        tvStatus = v.findViewById(R.id.tvStatus);
        tvPickup = v.findViewById(R.id.tvPickup);
        tvDestination = v.findViewById(R.id.tvDestination);
        tvServices = v.findViewById(R.id.tvServices);
        tvCarinfo = v.findViewById(R.id.tvCarinfo);
        tvColor = v.findViewById(R.id.tvColor);
        simpleRatingBar = v.findViewById(R.id.simpleRatingBar);
        imgIcon = v.findViewById(R.id.imgIcon);
        btnAction1 = v.findViewById(R.id.btnAction1);
        // The action depends on the status: "1" opens the quote panel, "5" and "6" open the panel
        // for an ETA that OK sends as "6", "8" sends "9" to complete the order, and "9" opens the
        // rating screen. showData shows this button for "9" only when no rating has been given.
        btnAction1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (orderData.status.equals("1")) {


                    clEstimation.setVisibility(View.VISIBLE);
                    ((HomeDActivity)getActivity()).showOverlay(true);
                }

                // The status must be a numeric string, since Integer.valueOf throws
                // NumberFormatException otherwise. For example, status "6" with eta "20" pre-fills
                // "20" so the driver edits the current ETA.
                if (Integer.valueOf(orderData.status) >= 5) {

                    etEta.setText(orderData.eta);
                }

                if (orderData.status.equals("5") || orderData.status.equals("6")) {

                    clEstimation.setVisibility(View.VISIBLE);
                    ((HomeDActivity)getActivity()).showOverlay(true);


                } else if (orderData.status.equals("8")) {

                    updateStatus("9", "", "");

                } else if (orderData.status.equals("9")) {

                    // The rating screen receives the same order under "data" and replaces
                    // R.id.frame; the back stack entry lets back return here.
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

                // Per status: "1" or "2" becomes declined "3", on-the-way "6" becomes arrived "8"
                // with an ETA of "0", and accepted "5" or arrived "8" becomes cancelled "7".
                if (orderData.status.equals("1") || orderData.status.equals("2")) {

                    updateStatus("3", "", "");



                } else if (orderData.status.equals("6")) {

                    updateStatus("8", "", "0");


                } else if (orderData.status.equals("5") || orderData.status.equals("8")) {

                    updateStatus("7", "", "");
                }
            }
        });

        ImageView imgCall = v.findViewById(R.id.imgCall);
        imgCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (orderData.phone.isEmpty()) {

                    Toast.makeText(getActivity(), "There is no phone number registered.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Keeps only digits for the tel: URI, e.g. "(555) 123-4567" becomes "5551234567".
                String phoneDigits = orderData.phone.replaceAll("[^0-9]", "");


                // ACTION_DIAL opens the dialer with the number filled in without placing the call.
                Intent in = new Intent(Intent.ACTION_DIAL);
                in.setData(Uri.parse("tel:" + phoneDigits));
                startActivity(in);
            }
        });

        ImageView imgSms = v.findViewById(R.id.imgSms);
        imgSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (orderData.phone.isEmpty()) {

                    Toast.makeText(getActivity(), "There is no phone number registered.", Toast.LENGTH_SHORT).show();
                    return;
                }

                String phoneDigits = orderData.phone.replaceAll("[^0-9]", "");

                // Same digit stripping as the call button; Uri.fromParts builds an sms: URI that
                // opens a messaging app.
                Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", phoneDigits, null));
                startActivity(smsIntent);
            }
        });

        ImageView imgMap = v.findViewById(R.id.imgMap);
        imgMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Directions start at the location MyApp holds and end at the pickup address, so
                // currentLocation must be set before this is tapped.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?saddr=" + MyApp.getInstance().currentLocation.getLatitude() + "," + MyApp.getInstance().currentLocation.getLongitude() + "&daddr=" + orderData.pickup_addr + "&directionsmode=driving"));
                startActivity(intent);


            }
        });

        scrollView = v.findViewById(R.id.scroll);


        // Writing "0" first means the listener attached later sees "0" on its first callback and
        // does not start a reload at once.
        markOrderRead();
        showData();

        // The listener is attached 3000 ms later under order_status/<own profile id>/<order id>.
        // onDestroyView removes it at the same path, or drops the attach that has not run yet.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The path uses the profile id read fresh from SharedPref and the id of the order
                // shown at attach time.
                mDatabase.child("order_status").child(SharedPref.with(getActivity()).getObject("profile", ProfileResponse.UserData.class).id).child(orderData.id).addValueEventListener(listener);
            }
        }, 3000);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops location updates for this view and drops the delayed attach if it has not run yet.
        getActivity().unregisterReceiver(receiver);
        handler.removeCallbacksAndMessages(null);

        // Resets the app-wide markers that say a detail screen is open.
        MyApp.getInstance().detail_id = "";
        MyApp.getInstance().openDetails = false;

        // Uses the id captured in onCreate, which matches the attach path as long as the stored
        // profile id has not changed in between.
        mDatabase.child("order_status").child(userData.id).child(orderData.id).removeEventListener(listener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Draws orderData into the views. It runs once at creation and again after each reload, so
     * button texts and visibility are reset below before the status switch applies its case.
     */
    private void showData() {

        tvName.setText(orderData.firstname + " " + orderData.lastname);

        // No price is shown while a quote is requested ("1") or after the driver declined ("3").
        if (orderData.status.equals("1") || orderData.status.equals("3")) {

            tvPrice.setText("");
        } else {

            tvPrice.setText("$" + orderData.price);
        }


        simpleRatingBar.setRating(orderData.avg_user_rating);

        // photo_url is relative and is appended to RestClient.adminURL; the placeholder shows
        // while loading.
        Glide.with(getActivity()).load(RestClient.adminURL + orderData.photo_url).placeholder(R.drawable.icon_person).into(imgIcon);

        // dt is read as GMT in "yyyy-MM-dd HH:mm:ss", and the elapsed time picks the coarsest unit
        // that is at least one.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
        try {

            Date date = sdf.parse(orderData.dt);
            Date now = new Date();

            long duration = now.getTime() - date.getTime();

            // Calculate difference in days
            long numOfDays = duration / (1000 * 60 * 60 * 24);

            // For example, 40 days gives 40 / 30 = 1, so "1 months ago", and 25 hours gives 1 day,
            // so "1 days ago".
            if (numOfDays > 0) {

                if (numOfDays > 30) {

                    tvTime.setText(numOfDays / 30 + " months ago");
                } else {

                    tvTime.setText(numOfDays + " days ago");
                }

            } else {

                // Calculate difference in hours
                numOfDays = duration / (1000 * 60 * 60);
                // Reached under one day: 3 h 10 min gives "3 h ago".
                if (numOfDays > 0) {

                    tvTime.setText(numOfDays + " h ago");
                } else {

                    // Calculate difference in min
                    numOfDays = duration / (1000 * 60);
                    // Under one hour: 125,000 ms gives 2, so "2 mins ago".
                    if (numOfDays > 0) {

                        tvTime.setText(numOfDays + " mins ago");
                    } else {

                        // "Just Now" appears only for exactly 0 ms, so 500 ms shows "0 s ago". A
                        // dt 5 s ahead of the device clock gives -5000 ms, which reaches the
                        // seconds branch as "-5 s ago".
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

            // An unparseable dt leaves the time blank and the rest of the order still renders.
            tvTime.setText("");
            e.printStackTrace();
        }


        tvPickup.setText(orderData.pickup_addr);
        tvDestination.setText(orderData.destination);
        // Year, make and model joined with ", ", e.g. "2015, Ford, Focus".
        tvCarinfo.setText(orderData.car_year + ", " + orderData.car_make + ", " + orderData.car_model);
        tvColor.setText(orderData.color);
        tvServices.setText(orderData.service_str);

        String status = orderData.status;

        // Defaults for status "1". A status that matches no case below keeps these, and tvStatus
        // keeps its previous text.
        btnAction1.setText("Quote a Price");
        btnAction2.setText("Not Interested");

        btnAction1.setVisibility(View.VISIBLE);
        btnAction2.setVisibility(View.VISIBLE);


        switch (status) {
            case "1":

                tvStatus.setText("Customer Requested a quote");
                tvStatus.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                btnAction1.setText("Quote a Price");

                break;
            case "2":

                tvStatus.setText("You quoted a price");
                tvStatus.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
                // After quoting, only "Not Interested" stays, which btnAction2 turns into "3".
                btnAction1.setVisibility(View.INVISIBLE);
                break;
            case "3":

                tvStatus.setText("You Declined");
                tvStatus.setTextColor(getResources().getColor(android.R.color.black));

                btnAction1.setVisibility(View.INVISIBLE);
                btnAction2.setVisibility(View.INVISIBLE);
                break;
            case "4":

                tvStatus.setText("Customer Declined your request");
                tvStatus.setTextColor(getResources().getColor(android.R.color.black));

                btnAction1.setVisibility(View.INVISIBLE);
                btnAction2.setVisibility(View.INVISIBLE);
                break;

            case "5":

                tvStatus.setText("Order Accepted");
                tvStatus.setTextColor(getResources().getColor(R.color.colorMain));

                btnAction2.setText("Cancel Order");
                btnAction1.setText("On The Way");
                break;
            case "6":

                tvStatus.setText("On the way");
                tvStatus.setTextColor(getResources().getColor(R.color.colorMain));

                // btnAction2 sends "8" with ETA "0" from this state.
                btnAction2.setText("Mark as arrived");
                btnAction1.setText("Update ETA");
                break;
            case "7":

                tvStatus.setText("Canceled");
                tvStatus.setTextColor(getResources().getColor(android.R.color.holo_red_dark));

                btnAction1.setVisibility(View.INVISIBLE);
                btnAction2.setVisibility(View.INVISIBLE);
                break;
            case "8":

                tvStatus.setText("Arrived at pickup location");
                tvStatus.setTextColor(getResources().getColor(R.color.colorMain));
                btnAction2.setText("Cancel Order");
                btnAction1.setText("Complete Order");
                break;
            case "9":

                tvStatus.setText("Order Completed");
                tvStatus.setTextColor(getResources().getColor(R.color.colorMain));

                // When rate_to_user is 0, the single remaining button becomes "Rate the user", and
                // btnAction1 routes it to GiveRateFragment.
                if(orderData.rate_to_user == 0){
                    tvStatus.setText("Order Completed. Please rate the user." );
                    btnAction2.setVisibility(View.INVISIBLE);
                    btnAction1.setText("Rate the user");
                }else {

                    btnAction1.setVisibility(View.INVISIBLE);
                    btnAction2.setVisibility(View.INVISIBLE);
                }
                break;

        }

        // From status 5 on, the quote inputs are hidden, matching the OK handler, which sends a
        // price only for status "1".
        if (Integer.valueOf(orderData.status) >= 5) {

            rlPrice.setVisibility(View.INVISIBLE);
            etPrice.setVisibility(View.INVISIBLE);
            tvPriceLabel.setVisibility(View.INVISIBLE);
        }

    }


    /**
     * Resets this driver's flag for the order to "0" and drops the order from MyApp's
     * updated-orders list. It runs at creation and after each reload, so the "1" that caused a
     * reload is cleared and the next callback ignores it.
     */
    private void markOrderRead() {


        mDatabase.child("order_status").child(SharedPref.with(getActivity()).getObject("profile", ProfileResponse.UserData.class).id).child(orderData.id).setValue("0");
        MyApp.getInstance().updateOrderIDs.remove(orderData.id);
    }

    /**
     * Called once on attach and then on every change; only the string "1" starts a reload, while
     * null and other values are ignored, and a cancelled listen is not handled.
     */
    private ValueEventListener listener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {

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
     * Lets only one reload run while flag events overlap; both request callbacks reset it.
     */
    private boolean loadingCurrentOrderAgain = false;

    private void loadCurrentOrderDetailsAgain() {


        if (loadingCurrentOrderAgain) {

            return;
        }
        loadingCurrentOrderAgain = true;

        // Without an attached activity no HUD or request can be created.
        if (getActivity() == null) {

            return;
        }

        // The HUD and the request callbacks that redraw views are set up from the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A non-cancellable HUD blocks the screen until either callback dismisses it.
                final KProgressHUD hud = KProgressHUD.create(getActivity());
                hud.setCancellable(false);
                hud.show();

                // The order is fetched by id with the user id and utype from the stored profile.
                RestClient.get().apiLoadOrderAgain(RestClient.baseURL + "iphone_setpost.php?action=get_order_from_id" +
                        "&verify_key=YOUR_VERIFY_KEY" +
                        "&user_id=" + SharedPref.with(getActivity()).getObject("profile", ProfileResponse.UserData.class).id +
                        "&utype=" + SharedPref.with(getActivity()).getObject("profile", ProfileResponse.UserData.class).utype +
                        "&order_id=" + orderData.id).enqueue(new Callback<List<OrderResponse>>() {
                    @Override
                    public void onResponse(Call<List<OrderResponse>> call, Response<List<OrderResponse>> response) {


                        hud.dismiss();


                        // The response is a list whose first element carries the status and the
                        // data; only "success" with at least one data item replaces the order.
                        // Empty data leaves the screen unchanged.
                        if (response.body() != null && response.body().get(0).status.equals("success")) {

                            if (response.body().get(0).data.size() > 0) {

                                // Replace, redraw, then clear the flag, in that order, so the
                                // redraw uses the new order.
                                orderData = response.body().get(0).data.get(0);
                                showData();

                                markOrderRead();
                            }
                        } else {

                            Toast.makeText(getActivity(), "Can't oad order details.", Toast.LENGTH_SHORT).show();
                        }

                        loadingCurrentOrderAgain = false;
                    }

                    @Override
                    public void onFailure(Call<List<OrderResponse>> call, Throwable t) {

                        loadingCurrentOrderAgain = false;
                        hud.dismiss();
                    }
                });
            }
        });
    }


    /**
     * price, eta and the names are percent-encoded into the query. Empty strings are sent as empty
     * parameters, not left out.
     */
    private void updateStatus(final String status, String price, String eta) {

        // The HUD cannot be cancelled, so the screen stays blocked until onResponse or onFailure
        // dismisses it.
        final KProgressHUD hud = KProgressHUD.create(getActivity());
        hud.setCancellable(false);
        hud.show();

        // The driver's display name as "firstname lastname" from the stored profile.
        String name = SharedPref.with(getActivity()).getObject("profile", ProfileResponse.UserData.class).firstname + " " + SharedPref.with(getActivity()).getObject("profile", ProfileResponse.UserData.class).lastname;

        RestClient.get().apiUpdateOrderStatus(RestClient.baseURL + "iphone_setpost.php?action=update_order_status" +
                "&verify_key=YOUR_VERIFY_KEY" +
                "&user_id=" + SharedPref.with(getActivity()).getObject("profile", ProfileResponse.UserData.class).id +
                "&utype=" + SharedPref.with(getActivity()).getObject("profile", ProfileResponse.UserData.class).utype +
                "&order_id=" + orderData.id +
                "&status=" + status +
                "&price=" + Uri.encode(price) +
                "&eta=" + Uri.encode(eta) +
                "&player_id=" + orderData.player_id +
                "&myname=" + Uri.encode(name) +
                "&company_name=" + Uri.encode(SharedPref.with(getActivity()).getObject("profile", ProfileResponse.UserData.class).company_name)
        ).enqueue(new Callback<List<OrderResponse>>() {
            @Override
            public void onResponse(Call<List<OrderResponse>> call, Response<List<OrderResponse>> response) {

                hud.dismiss();


                // On success the flag is set under the order's user_id, which is the counterpart
                // of this screen's own path. orderData is not updated here, because the screen
                // leaves right after.
                if (response.body() != null && response.body().get(0).status.equals("success")) {


                    mDatabase.child("order_status").child(orderData.user_id).child(orderData.id).setValue("1");
                    ((HomeDActivity)getActivity()).showOverlay(false);
                    // Completing ("9") goes straight to rating the user; every other status leaves
                    // through the back handler, which also clears openDetails.
                    if(status.equals("9")){

                        GiveRateFragment myFragment = new GiveRateFragment();
                        Bundle args = new Bundle();
                        args.putSerializable("data", orderData);
                        myFragment.setArguments(args);
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame, myFragment).addToBackStack(null).commit();

                    }else {

                        imgBack.performClick();
                    }

                } else {

                    // A non-success reply keeps the screen and panel as they were; onFailure only
                    // dismisses the HUD.
                    Toast.makeText(getActivity(), "Something went wrong.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<OrderResponse>> call, Throwable t) {

                hud.dismiss();
            }
        });
    }


    /**
     * Keeps the map, stops the ScrollView from taking touches that start on the map so panning
     * works, then draws the pickup.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        this.googleMap = googleMap;

        MapFragment mapFragment = (MapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.setListener(new MapFragment.OnTouchListener() {
            @Override
            public void onTouch() {
                scrollView.requestDisallowInterceptTouchEvent(true);
            }
        });

        showMap();
    }

    /**
     * Redraws the map whenever an intent with the "LOCATION" action arrives while the view exists.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction() != null && intent.getAction().equals("LOCATION")) {

                showMap();
            }
        }
    };

    /**
     * Runs from onMapReady and from every location broadcast. Clearing first keeps a single pickup
     * marker, the my-location layer is turned on only when fine or coarse location is granted, and
     * the camera zooms to level 11 on the pickup.
     */
    private void showMap() {

        // A location broadcast may arrive before the map is ready
        if (googleMap == null) {
            return;
        }

        MarkerOptions options = new MarkerOptions();
        options.position(new LatLng(orderData.pickup_lat, orderData.pickup_lon));

        googleMap.clear();

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }

        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(orderData.pickup_lat, orderData.pickup_lon),
                11f));

        googleMap.addMarker(options);
    }
}
