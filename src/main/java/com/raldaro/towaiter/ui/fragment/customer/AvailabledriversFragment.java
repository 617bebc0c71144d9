/*
 * Shows the drivers near the customer's pickup point and sends a ping request to the one the
 * customer picks. When the view is created it starts two Retrofit calls at the same time: one
 * loads the driver list into driverDataList for the adapter, and the other creates an
 * order-details record whose id is kept in order_detail_id. Both calls build their queries from
 * the stored profile, the saved car details and the pickup fields on the MyApp singleton. Tapping
 * a row and confirming pings that driver only once order_detail_id is set; otherwise it asks the
 * server again for the order id. A successful ping writes the new order to Firebase, clears the
 * pickup fields and switches the activity to tab 1.
 */
package com.raldaro.towaiter.ui.fragment.customer;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raldaro.towaiter.MyApp;
import com.raldaro.towaiter.R;
import com.raldaro.towaiter.model.AvailableDriverResponse;
import com.raldaro.towaiter.model.CreateOrderResponse;
import com.raldaro.towaiter.model.PingResponse;
import com.raldaro.towaiter.model.ProfileResponse;
import com.raldaro.towaiter.ui.activity.customer.HomeActivity;
import com.raldaro.towaiter.util.RestClient;
import com.raldaro.towaiter.util.SharedPref;
import com.bumptech.glide.Glide;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AvailabledriversFragment extends Fragment {
    /**
     * Replaced as a whole, not changed in place, by loadAvailableDrivers. The adapter reads it by
     * position on every bind, so each swap must be followed by notifyDataSetChanged.
     */
    private List<AvailableDriverResponse.AvailableDriverData> driverDataList = new ArrayList<>();
    private AvailableDriversAdapter adapter;
    /**
     * Stays empty until createOrderDetails gets a "success" reply. The row tap handler checks for
     * empty here to choose between asking for the id again and pinging, and the ping sends this
     * value as detail_id.
     */
    private String order_detail_id = "";

    /**
     * Root of the Firebase Realtime Database. It is set in onCreateView before any ping can
     * happen, because only a successful ping writes through it.
     */
    private DatabaseReference mDatabase;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_availabledrivers, container, false);
        view.findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });
        view.findViewById(R.id.imgGo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for confirmation before leaving. On OK it replaces whatever is in
                // R.id.frame with HomeFragment, without adding to the back stack, so Back does not
                // return to this list.
                new AlertDialog.Builder(getActivity())
                        .setTitle("")
                        .setMessage("Are you sure to close this screen?")
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame, HomeFragment.getInstance()).commit();
                            }})
                        .show();


            }
        });
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        adapter = new AvailableDriversAdapter();
        recyclerView.setAdapter(adapter);
        // Must be assigned before the requests below, because their callbacks can fire at any time
        // after this.
        mDatabase = FirebaseDatabase.getInstance().getReference();
        // Both requests are queued back to back and run at the same time, each with its own HUD
        // that cannot be cancelled. The list can appear before the order id arrives, and the tap
        // handler allows for that.
        loadAvailableDrivers();
        createOrderDetails();
        return view;
    }

    /**
     * Registers the order details on the server and keeps the id it returns. A failed call, an
     * empty body or a non-success status all leave order_detail_id unchanged (empty the first
     * time) and show nothing to the user.
     */
    private void createOrderDetails(){
        final KProgressHUD hud = KProgressHUD.create(getActivity());
        hud.setCancellable(false);
        hud.show();
        // Uri.encode escapes each text value, while the coordinates are appended as raw doubles.
        // The color is the name in MyApp's colors array at the saved color_index (default 0), and
        // services are joined with commas; for example, ["Tow","Jump"] becomes "Tow,Jump" and is
        // sent as "Tow%2CJump".
        RestClient.get().apiCreateOrderDetails(RestClient.baseURL + "iphone_setpost.php?action=create_order_details&verify_key=YOUR_VERIFY_KEY&user_id=" + Uri.encode(SharedPref.with(getActivity()).getObject("profile", ProfileResponse.UserData.class).id) + "&car_year=" + Uri.encode(SharedPref.with(getActivity()).getString("year", "")) + "&car_make=" + Uri.encode(SharedPref.with(getActivity()).getString("make", "")) + "&car_model=" + Uri.encode(SharedPref.with(getActivity()).getString("model", "")) + "&color=" + Uri.encode(MyApp.getInstance().colors[SharedPref.with(getActivity()).getInt("color_index", 0)]) + "&service_str=" + Uri.encode(TextUtils.join(",", MyApp.getInstance().selectedServices)) + "&plat=" + MyApp.getInstance().pickupLocation.latitude + "&plon=" + MyApp.getInstance().pickupLocation.longitude + "&pickup_addr=" + Uri.encode(MyApp.getInstance().pickup_address) + "&destination=" + Uri.encode(MyApp.getInstance().destination)).enqueue(new Callback<List<CreateOrderResponse>>() {
            @Override
            public void onResponse(Call<List<CreateOrderResponse>> call, Response<List<CreateOrderResponse>> response) {
                hud.dismiss();
                List<CreateOrderResponse> body = response.body();
                // Only the first element of the reply array is used. A null body or an empty array
                // is treated as no result.
                CreateOrderResponse createOrderResponse = body != null && !body.isEmpty() ? body.get(0) : null;
                if (createOrderResponse != null) {
                    if (createOrderResponse.status.equals("success")) {
                        order_detail_id = createOrderResponse.order_detail_id;
                    }
                }
            }

            @Override
            public void onFailure(Call<List<CreateOrderResponse>> call, Throwable t) {
                hud.dismiss();
            }
        });
    }

    /**
     * Sends the ping for one driver, using the driver's id and player_id, the current
     * order_detail_id and the customer's "firstname lastname" from the stored profile.
     */
    private void pingToDriver(final AvailableDriverResponse.AvailableDriverData data) {
        final KProgressHUD hud = KProgressHUD.create(getActivity());
        hud.setCancellable(false);
        hud.show();
        RestClient.get().apiPingToDriver(RestClient.baseURL + "iphone_setpost.php?action=ping_to_driver&verify_key=YOUR_VERIFY_KEY&user_id=" + Uri.encode(SharedPref.with(getActivity()).getObject("profile", ProfileResponse.UserData.class).id) + "&driver_id=" + Uri.encode(data.id) + "&driver_player_id=" + Uri.encode(data.player_id) + "&detail_id=" + Uri.encode(order_detail_id) + "&sender_name=" + Uri.encode(SharedPref.with(getActivity()).getObject("profile", ProfileResponse.UserData.class).firstname + " " + SharedPref.with(getActivity()).getObject("profile", ProfileResponse.UserData.class).lastname)).enqueue(new Callback<List<PingResponse>>() {
            @Override
            public void onResponse(Call<List<PingResponse>> call, Response<List<PingResponse>> response) {
                hud.dismiss();
                List<PingResponse> body = response.body();
                PingResponse pingResponse = body != null && !body.isEmpty() ? body.get(0) : null;
                if (pingResponse != null && pingResponse.status.equals("success")) {
                    // Records the new order under order_status/<driver id>/<new_order_id> with the
                    // value "1"; for example, driver 17 and new order 305 give order_status/17/305
                    // = "1".
                    mDatabase.child("order_status").child(data.id).child(String.valueOf(pingResponse.new_order_id)).setValue("1");
                    // After these three lines pickupLocation is null. Both loadAvailableDrivers
                    // and createOrderDetails read its latitude, so a new pickup location must be
                    // set before either runs again.
                    MyApp.getInstance().pickup_address = "";
                    MyApp.getInstance().destination = "";
                    MyApp.getInstance().pickupLocation = null;
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setTitle("We sent your request. You will receive a push notification for the tow truck driver's response.")
                    .setMessage("You can try with another driver if you don't receive the response in 2 minutes. Tap the [Home] tab to ping to another driver.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ((HomeActivity)getActivity()).selectTab(1);
                        }}).setCancelable(false).show();
                } else {
                    // A non-success status and an empty or missing body both end up here and show
                    // the same message.
                    Toast.makeText(getActivity(), "Failed to ping to this driver. please try again.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<PingResponse>> call, Throwable t) {
                hud.dismiss();
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Failed to ping to this driver. please try again.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Gets the drivers near the pickup coordinates. The user id is appended without encoding,
     * unlike in the other two requests.
     */
    private void loadAvailableDrivers() {
        final KProgressHUD hud = KProgressHUD.create(getActivity());
        hud.setCancellable(false);
        hud.show();
        RestClient.get().apiLoadAvailableDrivers(RestClient.baseURL + "iphone_setpost.php?action=get_available_drivers&verify_key=YOUR_VERIFY_KEY&user_id=" + SharedPref.with(getActivity()).getObject("profile", ProfileResponse.UserData.class).id + "&lat=" + MyApp.getInstance().pickupLocation.latitude + "&lon=" + MyApp.getInstance().pickupLocation.longitude).enqueue(new Callback<List<AvailableDriverResponse>>() {
            @Override
            public void onResponse(Call<List<AvailableDriverResponse>> call, Response<List<AvailableDriverResponse>> response) {
                hud.dismiss();
                List<AvailableDriverResponse> body = response.body();
                AvailableDriverResponse availableDriverResponse = body != null && !body.isEmpty() ? body.get(0) : null;
                if (availableDriverResponse != null) {
                    if (availableDriverResponse.status.equals("success")) {
                        // The server's list becomes the adapter's data source. A non-success
                        // status keeps the previous list, which starts out empty.
                        driverDataList = availableDriverResponse.data;
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onFailure(Call<List<AvailableDriverResponse>> call, Throwable t) {
                hud.dismiss();
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }



    /**
     * Binds driverDataList rows and holds the ping flow, using the outer fragment's fields and
     * methods directly.
     */
    public class AvailableDriversAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private AvailableDriversAdapter() {}

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.available_driver_item, viewGroup, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int i) {
            ItemViewHolder holder = (ItemViewHolder)viewHolder;
            Glide.with(getActivity()).load(RestClient.adminURL + driverDataList.get(i).photo_url).placeholder(R.drawable.icon_person).into(holder.imgIcon);
            holder.tvCompany.setText(driverDataList.get(i).company_name);
            // Shows the distance from the server with a mile suffix; for example, 3.2 is shown as
            // "3.2 mi".
            holder.tvDistance.setText(driverDataList.get(i).distance + " mi");
            holder.tvName.setText(driverDataList.get(i).firstname + " " + driverDataList.get(i).lastname);
            holder.simpleRatingBar.setRating(driverDataList.get(i).average_rating);
            // The listener is rebuilt on every bind and captures this bind's position i, which is
            // used to read the driver both in the dialog text and when the ping is sent.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("")
                            .setMessage("Ping to " + driverDataList.get(i).firstname + " " + driverDataList.get(i).lastname + "?")
                            .setNegativeButton("Cancel", null)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // If the order id is not there yet (its request failed or is
                                    // still running), the app asks for it again instead of
                                    // pinging, and the user has to tap the driver again after it
                                    // arrives.
                                    if (order_detail_id.isEmpty()) {
                                        Toast.makeText(getActivity(), "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
                                        createOrderDetails();
                                    } else {
                                        pingToDriver(driverDataList.get(i));
                                    }
                                }})
                            .show();
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count follows whichever list object is current, so it changes right after the
            // list is swapped and the adapter is notified.
            return driverDataList.size();
        }

        /**
         * Looks up the row's views once per inflated layout so that binding does not search the
         * view tree again.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            SimpleRatingBar simpleRatingBar;
            TextView tvName, tvCompany, tvDistance;
            ImageView imgIcon;
            ItemViewHolder(@NonNull View itemView) {
                super(itemView);
                tvDistance = itemView.findViewById(R.id.tvDistance);
                tvName = itemView.findViewById(R.id.tvName);
                tvCompany = itemView.findViewById(R.id.tvCompany);
                imgIcon = itemView.findViewById(R.id.imgIcon);
                simpleRatingBar = itemView.findViewById(R.id.simpleRatingBar);
            }
        }
    }

}
