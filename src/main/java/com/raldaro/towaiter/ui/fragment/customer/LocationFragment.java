/*
 * Lets a customer choose a pickup point and, when needed, a destination, then hands both on to the
 * driver list. The pickup can come from a tap on the map, from the phone's current fix, or from a
 * Places autocomplete result. A tapped or current point is turned into text by a reverse-geocode
 * request. Fused location updates keep the app singleton's currentLocation fresh, and the map, the
 * current-location button and the nearby-shop lookup all read it. Continue copies the choices into
 * the singleton before adding the next fragment on top of this one.
 */
package com.raldaro.towaiter.ui.fragment.customer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raldaro.towaiter.MyApp;
import com.raldaro.towaiter.R;
import com.raldaro.towaiter.model.GeocodeResponse;
import com.raldaro.towaiter.model.ProfileResponse;
import com.raldaro.towaiter.model.ShopResponse;
import com.raldaro.towaiter.util.RestClient;
import com.raldaro.towaiter.util.SharedPref;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements OnMapReadyCallback so the map child fragment can hand back its GoogleMap once it is
 * ready.
 */
public class LocationFragment extends Fragment implements OnMapReadyCallback {
    /**
     * Assigned only in onMapReady; the current-location button and the pickup place result draw
     * markers on it.
     */
    private GoogleMap googleMap;

    private TextView etPickup, etDestination;
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    /**
     * Coordinates of the chosen pickup, and one of the two conditions Continue checks. It is
     * seeded from the singleton in onCreate, so returning to this screen keeps an earlier choice.
     */
    private LatLng pickupLocation;


    /**
     * Both text fields launch autocomplete with this same code, so the result handler tells them
     * apart by type rather than by request code.
     */
    private int AUTOCOMPLETE_REQUEST_CODE = 1;
    /**
     * 1 means the pickup field started the last autocomplete and 2 means the destination field; it
     * is set before each launch.
     */
    private int type = 1;

    /**
     * Request code for the runtime permission prompt, whose answer comes back through
     * onRequestPermissionsResult rather than onActivityResult.
     */
    private static final int CODE_REQUEST_LOCATION = 1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores a pickup saved by an earlier Continue; otherwise the field stays null until the
        // user picks a point.
        if(MyApp.getInstance().pickupLocation!=null){
            pickupLocation = MyApp.getInstance().pickupLocation;
        }

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        // One-off read of the last known fix, so currentLocation may be filled before periodic
        // updates begin; a null location leaves the previous value in place.
        fusedLocationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener< android.location.Location >() {
            @Override
            public void onSuccess(android.location.Location location) {
                if(location!=null){
                    MyApp.getInstance().currentLocation = location;
                }
            }
        });

        // Each periodic update overwrites the shared currentLocation with the newest fix in the
        // batch.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                MyApp.getInstance().currentLocation = locationResult.getLastLocation();
            }
        };
    }

    /**
     * Asks for high-accuracy fixes every 60 000 ms (60 * 1000); with the fastest interval set to
     * the same value, fixes are not delivered more often than once a minute.
     */
    private LocationRequest createLocationRequest() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(60 * 1000);
        locationRequest.setFastestInterval(60 * 1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return locationRequest;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Updates run only while the fragment is resumed, paired with the removal in onPause.
        startLocationUpdates();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops delivery to locationCallback, so no fixes arrive while the fragment is paused.
        fusedLocationClient.removeLocationUpdates(locationCallback);
    }

    /**
     * Called from onResume and again once the permission prompt returns a grant, so updates can
     * begin without waiting for the next resume.
     */
    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        fusedLocationClient.requestLocationUpdates(createLocationRequest(),
                locationCallback,
                Looper.getMainLooper());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_location, container, false);
        // The map is a child fragment declared in the layout. getMapAsync calls onMapReady later,
        // so googleMap is not yet set when this method returns.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);


        // Prompts when fine location is not yet granted; the answer arrives in
        // onRequestPermissionsResult.
        checkForLocationPermissions(getActivity());



        etPickup = view.findViewById(R.id.etPickup);
        etPickup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The pickup request includes LAT_LNG because the result handler places a marker
                // and stores coordinates. The destination request leaves it out, since only the
                // address text is kept.
                List<Place.Field > fields = Arrays.asList(Place.Field.ID, Place.Field.NAME,  Place.Field.LAT_LNG, Place.Field.ADDRESS, Place.Field.ADDRESS_COMPONENTS);

                // Start the autocomplete intent.
                Intent intent = new Autocomplete.IntentBuilder(
                        AutocompleteActivityMode.FULLSCREEN, fields)
                        .build(getActivity());

                // Marks the pickup field as the target for onActivityResult.
                type = 1;

                startActivityForResult(intent, AUTOCOMPLETE_REQUEST_CODE);
            }
        });



        // Shows a previously confirmed pickup. Otherwise the layout's placeholder text stays, and
        // Continue treats that as no pickup.
        if(MyApp.getInstance().pickup_address!=null && !MyApp.getInstance().pickup_address.isEmpty())
            etPickup.setText(MyApp.getInstance().pickup_address);

        etDestination = view.findViewById(R.id.etDestination);
        etDestination.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = 2;

                List<Place.Field > fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.ADDRESS_COMPONENTS);

                // Start the autocomplete intent.
                Intent intent = new Autocomplete.IntentBuilder(
                        AutocompleteActivityMode.FULLSCREEN, fields)
                        .build(getActivity());
                startActivityForResult(intent, AUTOCOMPLETE_REQUEST_CODE);


            }
        });

        // Same restore for the destination; an empty stored value keeps the placeholder "Enter
        // Destination Address".
        if(MyApp.getInstance().destination!=null && !MyApp.getInstance().destination.isEmpty())
            etDestination.setText(MyApp.getInstance().destination);

        Button btnUseCurrent = view.findViewById(R.id.btnUsecurrent);
        btnUseCurrent.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // currentLocation stays null until the first fix arrives from getLastLocation or
                // the update callback.
                if(MyApp.getInstance().currentLocation!=null){
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(new LatLng(MyApp.getInstance().currentLocation.getLatitude(),MyApp.getInstance().currentLocation.getLongitude()));
                    // Clearing first keeps a single marker on the map at a time.
                    googleMap.clear();
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom( new LatLng(MyApp.getInstance().currentLocation.getLatitude(),MyApp.getInstance().currentLocation.getLongitude()), 15));
                    googleMap.addMarker(markerOptions);

                    // Coordinates are stored at once, while the address text arrives later from
                    // the geocode call.
                    pickupLocation = new LatLng(MyApp.getInstance().currentLocation.getLatitude(),MyApp.getInstance().currentLocation.getLongitude());

                    getAddressFromLatitude(new LatLng(MyApp.getInstance().currentLocation.getLatitude(),MyApp.getInstance().currentLocation.getLongitude()));
                }else{
                    Toast.makeText(getActivity(), "Can't get current location from your phone. Please check your location setting for this app", Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button btnNext = view.findViewById(R.id.btnContinue);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Continue needs both stored coordinates and pickup text other than "Enter
                // Address". A geocode failure resets the text to that placeholder, so a point with
                // no address is rejected here.
                if(pickupLocation!=null  && !etPickup.getText().toString().equals("Enter Address")) {
                    // A destination is required only when the selected services include "Tow".
                    if(MyApp.getInstance().selectedServices.contains("Tow") && etDestination.getText().toString().equals("Enter Destination Address")){
                        Toast.makeText(getActivity(), "Please select your destination.", Toast.LENGTH_SHORT).show();

                    }else{
                        MyApp.getInstance().pickup_address = etPickup.getText().toString();

                        // The destination placeholder is saved as an empty string, so later
                        // screens see no destination.
                        MyApp.getInstance().destination = etDestination.getText().toString().equals("Enter Destination Address")?"":etDestination.getText().toString();
                        MyApp.getInstance().pickupLocation = pickupLocation;

                        // add rather than replace keeps this fragment underneath the driver list,
                        // so back returns here.
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.frame,new AvailabledriversFragment()).addToBackStack(null).commit();
                    }

                }else{
                    Toast.makeText(getActivity(), "Please enter your pickup location.", Toast.LENGTH_SHORT).show();

                }
            }
        });

        Button btnShops = view.findViewById(R.id.button);
        btnShops.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shop panel is shown first and filled when the request returns.
                clShop.setVisibility(View.VISIBLE);
                loadAvaialbleShops();
            }
        });
        ImageView imgBack = view.findViewById(R.id.imgBack);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the saved address texts before leaving, so a later visit starts with
                // placeholder text; the singleton's pickupLocation is left as it was.
                MyApp.getInstance().pickup_address = "";
                MyApp.getInstance().destination = "";
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });
        // Overlay holding the shop list; its own back arrow or picking a shop hides it.
        clShop = view.findViewById(R.id.clShop);
        ImageView imgBack1 = view.findViewById(R.id.imgBack1);
        imgBack1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clShop.setVisibility(View.GONE);
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // The adapter reads shopData, which loadAvaialbleShops replaces when a lookup succeeds.
        locationAdapter = new LocationAdapter();
        recyclerView.setAdapter(locationAdapter);
        return view;
    }
    private ConstraintLayout clShop;

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        this.googleMap = googleMap;

        // The my-location layer is enabled if either fine or coarse permission is already granted.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            this.googleMap.setMyLocationEnabled(true);
        }



        // Centres on the last known fix at zoom 15 if one has arrived; otherwise the camera keeps
        // its default position.
        if(MyApp.getInstance().currentLocation!=null){
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom( new LatLng(MyApp.getInstance().currentLocation.getLatitude(),MyApp.getInstance().currentLocation.getLongitude()), 15));
        }
        // A tap anywhere makes that point the pickup: one marker is drawn, the camera moves there,
        // and its address is looked up.
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener(){

            @Override
            public void onMapClick(LatLng latLng) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(latLng);
                googleMap.clear();
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom( latLng, 15));
                googleMap.addMarker(markerOptions);

                pickupLocation = latLng;

                getAddressFromLatitude(latLng);
            }
        });





    }


    /**
     * Requests coarse and fine together whenever fine is missing, even if coarse is already held.
     */
    private void checkForLocationPermissions(Activity activity){
        if (ContextCompat.checkSelfPermission( activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[] {
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION},
                    CODE_REQUEST_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case CODE_REQUEST_LOCATION: {

                // An empty permissions array means the request was interrupted, so nothing is
                // done.
                if (permissions.length == 0) {
                    return;
                }
                // Index 1 is fine location, matching the order in checkForLocationPermissions,
                // which puts coarse first.
                String permissionLocation = permissions[1];
                int grantResultLocation = grantResults[1];
                // Any result other than DENIED counts as granted and starts updates at once.
                if (grantResultLocation != PackageManager.PERMISSION_DENIED) {
                    startLocationUpdates();

                } else {
                    // A denial with no rationale to show is taken to mean the user chose not to be
                    // asked again. The dialog then offers the app's system settings page;
                    // otherwise the prompt is shown again.
                    if(!shouldShowRequestPermissionRationale(permissionLocation)){
                        showDialog("Location permission required to access your current location.\n" +
                                "       To enable the location permission, go to settings->permission->location", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    appSettingsIntent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                                    // onActivityResult does not act on code 200; updates restart
                                    // through onResume when the fragment comes back.
                                    startActivityForResult(appSettingsIntent, 200);
                                }
                            }
                        }, "never ask");
                    }else{
                        // Asks again only when the denied entry is fine location.
                        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissionLocation)) {
                            checkForLocationPermissions(getActivity());
                        }
                    }
                }
                break;
            }
        }

    }
    /**
     * Both known askType values build the same non-cancelable dialog, differing only in the case
     * of the button label; any other value shows nothing.
     */
    private void showDialog(String title, DialogInterface.OnClickListener listener, String askType) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
                .setMessage(title)
                .setCancelable(false);
        if(askType.equals("deny ask")){
            alert.setTitle("Permission Required").setPositiveButton("Ok", listener).create().show();
        }else  if(askType.equals("never ask")){
            alert.setTitle("Permission Required").setPositiveButton("ok",listener).create().show();
        }
    }

    private LocationAdapter locationAdapter;
    /**
     * Starts empty, so the list has no rows until a lookup succeeds.
     */
    private List<ShopResponse.ShopData> shopData = new ArrayList<>();
    private void loadAvaialbleShops(){
        // Shops are looked up around the phone, so a fix has to have arrived.
        if (MyApp.getInstance().currentLocation == null) {
            Toast.makeText(getActivity(), "Can't get current location from your phone. Please check your location setting for this app", Toast.LENGTH_SHORT).show();
            return;
        }
        // The progress HUD cannot be dismissed by the user; each callback dismisses it.
        final KProgressHUD hud = KProgressHUD.create(getActivity());
        hud.setCancellable(false);
        hud.show();
        // Needs a stored "profile" object.
        RestClient.get().apiLoadShops(RestClient.baseURL+"iphone_setpost.php?action=get_nearby_shops&verify_key=YOUR_VERIFY_KEY&user_id="+SharedPref.with(getActivity()).getObject("profile", ProfileResponse.UserData.class).id+"&lat="+MyApp.getInstance().currentLocation.getLatitude()+"&lon="+MyApp.getInstance().currentLocation.getLongitude())
                .enqueue(new Callback<List<ShopResponse>>() {
                    @Override
                    public void onResponse(Call<List<ShopResponse>> call, Response<List<ShopResponse>> response) {
                        hud.dismiss();
                        List<ShopResponse> body = response.body();
                        // The endpoint returns a list and only its first element is read. A
                        // missing or empty body leaves the current rows in place.
                        ShopResponse shopResponse = body != null && !body.isEmpty() ? body.get(0) : null;
                        if(shopResponse!=null){
                            // Any status other than "success" leaves the list unchanged and shows
                            // no message.
                            if(shopResponse.status.equals("success")){
                                // The field is pointed at the new list. The adapter reads the
                                // field on every call, so notifyDataSetChanged is enough to show
                                // it.
                                shopData = shopResponse.data;
                                locationAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<List<ShopResponse>> call, Throwable t) {
                        hud.dismiss();
                        // getActivity() is null once the fragment is detached, so the toast is
                        // skipped then.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

    }

    private void  getAddressFromLatitude(LatLng location){
        final KProgressHUD hud = KProgressHUD.create(getActivity());
        hud.setCancellable(false);
        hud.show();
        // Reverse geocoding passes "latitude,longitude" in the latlng parameter; for example, 40.0
        // and -74.0 give latlng=40.0,-74.0.
        RestClient.get().apiGetGeoCode(RestClient.geocodeURL + "maps/api/geocode/json?latlng="+location.latitude+","+location.longitude+"&key=YOUR_GOOGLE_API_KEY" )
                .enqueue(new Callback<GeocodeResponse>() {
                    @Override
                    public void onResponse(Call<GeocodeResponse> call, Response<GeocodeResponse> response) {
                        hud.dismiss();
                        GeocodeResponse geocodeResponse = response.body();
                        if(geocodeResponse!=null){
                            // Only an "OK" status is used, taking the first result's formatted
                            // address; any other status leaves the pickup text as it was.
                            if(geocodeResponse.status.equals("OK")){
                                etPickup.setText(geocodeResponse.results.get(0).formatted_address);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<GeocodeResponse> call, Throwable t) {
                        hud.dismiss();
                        // No address for the new point: Continue asks for the pickup again.
                        etPickup.setText("Enter Address");
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Both fields share this request code; type chooses which field receives the place.
        if (requestCode == AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Place place = Autocomplete.getPlaceFromIntent(data);

                if(type == 1){
                    // Address text and coordinates both come from the place, so no geocode call is
                    // needed here.
                    etPickup.setText(place.getAddress());


                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(place.getLatLng());
                    googleMap.clear();
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom( place.getLatLng(), 15));
                    googleMap.addMarker(markerOptions);

                    pickupLocation = place.getLatLng();

                }else{
                    etDestination.setText(place.getAddress());

                }


            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                // The error status is read but not used, so both fields keep their current values.
                Autocomplete.getStatusFromIntent(data);

            }
        }
    }

    /**
     * Lists shopData in the overlay. Tapping a row sets that shop's address as the destination,
     * and tapping the location icon opens the shop's website_url.
     */
    public class LocationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        private LocationAdapter() {
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.location_item, parent, false);


            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
            final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            itemViewHolder.tvAddress.setText(shopData.get(position).address);
            // Distance is shown as the raw value followed by " mi".
            itemViewHolder.tvDistance.setText(shopData.get(position).distance+" mi");
            itemViewHolder.tvAuthor.setText(shopData.get(position).name);
            itemViewHolder.tvShoptype.setText(shopData.get(position).type);

            // position is captured when the row is bound, and the listener reads the entry at that
            // index from whatever list shopData holds when tapped.
            itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the destination text is set; this fragment keeps no destination
                    // coordinates.
                    etDestination.setText(shopData.get(position).address);
                    clShop.setVisibility(View.GONE);
                }
            });

            itemViewHolder.imgLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the URL in whichever app handles ACTION_VIEW for it.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(shopData.get(position).website_url));
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Row count follows shopData, so a replaced list changes what is shown after
            // notifyDataSetChanged.
            return shopData.size();
        }
        /**
         * Holds the row's views, looked up once per inflated row rather than on every bind.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder{
            TextView tvDistance, tvAuthor, tvShoptype, tvAddress;
            ImageView imgLocation;
            ItemViewHolder(@NonNull View itemView) {
                super(itemView);
                tvDistance = itemView.findViewById(R.id.tvDistance);
                tvAuthor = itemView.findViewById(R.id.tvAuthor);
                tvShoptype = itemView.findViewById(R.id.tvShoptype);
                tvAddress = itemView.findViewById(R.id.tvAddress);
                imgLocation = itemView.findViewById(R.id.imgLocation);
            }
        }
    }
}
