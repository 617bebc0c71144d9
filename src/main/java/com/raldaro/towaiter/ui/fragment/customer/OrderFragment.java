/*
 * Shows the signed-in user's orders as a list, split into current and past by a two-button toggle,
 * and opens a detail screen for a tapped order or for a pending order id. Each load builds a GET
 * URL from the stored profile's id and utype plus the history flag, replaces orderDataList with
 * the first answer's data on success, and tells the adapter to redraw. A Firebase listener on
 * order_status/<user id> is attached in onCreateView and removed in onDestroyView. It gathers
 * child keys whose value is "1" into MyApp.updateOrderIDs, reloads when it finds any, and passes
 * the count to HomeActivity's badge. onResume clears MyApp.openDetails, reloads, and fetches
 * details when MyApp.detail_id is set.
 */
package com.raldaro.towaiter.ui.fragment.customer;

import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raldaro.towaiter.MyApp;
import com.raldaro.towaiter.R;
import com.raldaro.towaiter.model.OrderResponse;
import com.raldaro.towaiter.model.ProfileResponse;
import com.raldaro.towaiter.ui.activity.customer.HomeActivity;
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

import info.hoang8f.android.segmented.SegmentedGroup;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OrderFragment extends Fragment {

    /**
     * One shared fragment handed out by getInstance; every call after the first returns this same
     * object, so its fields such as history and orderDataList carry over between uses.
     */
    private static OrderFragment instance = null;


    /**
     * Sent as the history query parameter: "no" while btnTerms is checked and "yes" for any other
     * checked button, starting at "no".
     */
    private String history = "no";
    private OrdersAdapter adapter;
    /**
     * Rows the adapter reads directly; each load swaps in a new list rather than editing this one,
     * so the adapter must be notified after every swap.
     */
    private List<OrderResponse.OrderData> orderDataList = new ArrayList<>();


    /**
     * Creates the fragment on the first call and returns that same object afterwards.
     */
    public static OrderFragment getInstance() {
        if (instance == null) {
            instance = new OrderFragment();
        }

        return instance;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_order, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter is created before the Firebase listener is attached below, because a
        // listener callback can call loadOrders, which notifies this adapter.
        adapter = new OrdersAdapter();
        recyclerView.setAdapter(adapter);

        SegmentedGroup segmentedGroup = view.findViewById(R.id.segmented2);
        // Any change of the checked button resets history and reloads, so switching between the
        // two tabs always refetches from the server.
        segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only btnTerms maps to current orders; any other checked id, btnPrivacy included,
                // means history.
                if (group.getCheckedRadioButtonId() == R.id.btnTerms) {
                    history = "no";
                } else {
                    history = "yes";
                }
                loadOrders();
            }
        });

        ((RadioButton)view.findViewById(R.id.btnTerms)).setButtonDrawable(new StateListDrawable());
        ((RadioButton)view.findViewById(R.id.btnPrivacy)).setButtonDrawable(new StateListDrawable());

        // Field initializers run when the fragment is constructed, so mDatabase and listener
        // already exist here even though they are declared below. The path uses the stored profile
        // id, and onDestroyView must build the same path to detach.
        mDatabase.child("order_status").child(SharedPref.with(getActivity()).getObject("profile", ProfileResponse.UserData.class).id).addValueEventListener(listener);

        return view;
    }

    /**
     * Root of the Firebase database; the order_status child under it is keyed by user id.
     */
    private DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();

    /**
     * Called with the user's whole order_status node each time anything under it changes, not just
     * the changed child.
     */
    private ValueEventListener listener = new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            // A missing or empty node skips everything, so the badge keeps its previous value
            // because updateBadge is only reached inside this branch.
            if (dataSnapshot.hasChildren()) {
                int badge = 0;

                for (DataSnapshot childSnapShot : dataSnapshot.getChildren()) {
                    // Each child value is cast to String; the child key is the order id that
                    // onBindViewHolder later matches against OrderData.id.
                    String status = (String) childSnapShot.getValue();

                    if (status != null && status.equals("1")) {
                        // Ids added here are what onBindViewHolder checks to show a row's
                        // imgStatus mark.
                        MyApp.getInstance().updateOrderIDs.add(childSnapShot.getKey());
                        badge++;
                    }
                }

                // Example: children {a:"1", b:"2", c:"1"} give badge 2, a reload, and a badge of
                // 2. A node whose children are all other values gives badge 0, no reload, and a
                // badge of 0.
                if (badge > 0) {
                    loadOrders();
                }

                // The callback can arrive after the fragment is detached, when getActivity()
                // returns null; the cast assumes the host is HomeActivity.
                if (getActivity() != null) {
                    ((HomeActivity)getActivity()).updateBadge(badge);
                }
            }
        }

        // Errors are ignored; the list and the badge keep their last values.
        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {

        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detaches the listener added in onCreateView, building the same path from the stored
        // profile id, so change callbacks stop once the view is gone.
        mDatabase.child("order_status").child(SharedPref.with(getActivity()).getObject("profile", ProfileResponse.UserData.class).id).removeEventListener(listener);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reset on every return to this screen; it goes back to true only when a detail screen is
        // opened, by a tap or by loadOrderDetails.
        MyApp.getInstance().openDetails = false;
        loadOrders();

        // A non-empty detail_id asks for a direct jump to that order; loadOrderDetails clears it
        // once an answer is handled.
        if (!MyApp.getInstance().detail_id.isEmpty()) {
            loadOrderDetails(MyApp.getInstance().detail_id);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Package-private so the Firebase listener can call it. A HUD that cannot be cancelled blocks
     * the screen until either callback dismisses it.
     */
    void loadOrders() {
        KProgressHUD progressHUD = KProgressHUD.create(getActivity());
        progressHUD.setCancellable(false);
        progressHUD.show();

        // The URL is built by plain concatenation, so user id, utype and history are inserted
        // without URL encoding.
        Call<List<OrderResponse>> call = RestClient.get().apiLoadOrders(RestClient.baseURL + "iphone_setpost.php?action=get_my_orders&verify_key=YOUR_VERIFY_KEY&user_id=" + SharedPref.with(getActivity()).getObject("profile", ProfileResponse.UserData.class).id
                + "&utype=" + SharedPref.with(getActivity()).getObject("profile", ProfileResponse.UserData.class).utype
                + "&history=" + history);
        call.enqueue(new Callback<List<OrderResponse>>() {
            @Override
            public void onResponse(Call<List<OrderResponse>> call, Response<List<OrderResponse>> response) {
                progressHUD.dismiss();

                List<OrderResponse> body = response.body();
                // The server answers with a list and only its first element is used; a null body
                // or an empty list is handled like a failure.
                OrderResponse orderResponse = body != null && !body.isEmpty() ? body.get(0) : null;
                if (orderResponse != null && orderResponse.status.equals("success")) {
                    orderDataList = orderResponse.data;
                } else {
                    // An empty body, a non-success status or a network failure empties the list.
                    orderDataList = new ArrayList<>();
                }

                // Redraws every row against whichever list was just assigned.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<List<OrderResponse>> call, Throwable t) {
                progressHUD.dismiss();
                orderDataList = new ArrayList<>();
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Fetches one order by id and, on success, pushes OrderDetailsFragment for it into R.id.frame,
     * the same way a row tap does.
     */
    public void loadOrderDetails(String id) {
        KProgressHUD progressHUD = KProgressHUD.create(getActivity());
        progressHUD.setCancellable(false);
        progressHUD.show();

        Call<List<OrderResponse>> call = RestClient.get().apiGetOrderDetails(RestClient.baseURL + "iphone_setpost.php?action=get_order_from_id&verify_key=YOUR_VERIFY_KEY&user_id=" + SharedPref.with(getActivity()).getObject("profile", ProfileResponse.UserData.class).id
                + "&utype=" + SharedPref.with(getActivity()).getObject("profile", ProfileResponse.UserData.class).utype
                + "&order_id=" + id);
        call.enqueue(new Callback<List<OrderResponse>>() {
            @Override
            public void onResponse(Call<List<OrderResponse>> call, Response<List<OrderResponse>> response) {
                progressHUD.dismiss();
                // Left or put away before the answer: detail_id stays, and the next resume asks again.
                if (getActivity() == null || isStateSaved()) {
                    return;
                }

                List<OrderResponse> body = response.body();
                OrderResponse orderResponse = body != null && !body.isEmpty() ? body.get(0) : null;

                // Cleared before the status is checked, so a non-success answer is not requested
                // again on every resume.
                MyApp.getInstance().detail_id = "";

                if (orderResponse != null && orderResponse.status.equals("success")) {

                    OrderDetailsFragment orderDetailsFragment = new OrderDetailsFragment();
                    Bundle bundle = new Bundle();
                    // A success answer is expected to hold at least one order; get(0) throws on an
                    // empty data list.
                    bundle.putSerializable("data", orderResponse.data.get(0));
                    orderDetailsFragment.setArguments(bundle);
                    // addToBackStack lets Back return to this order list.
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame, orderDetailsFragment).addToBackStack(null).commit();

                    MyApp.getInstance().openDetails = true;
                }
            }

            @Override
            public void onFailure(Call<List<OrderResponse>> call, Throwable t) {
                progressHUD.dismiss();
                // A failure clears detail_id too, so the next resume does not repeat the request.
                MyApp.getInstance().detail_id = "";
            }
        });
    }

    /**
     * Reads the outer orderDataList field at bind time, so a list swapped in by a load shows up
     * after the next notify.
     */
    public class OrdersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Private, so only OrderFragment can create the adapter.
         */
        private OrdersAdapter() {
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ItemViewHolder itemViewHolder = (ItemViewHolder)holder;
            // Each row shows name, photo, company, a price line, a status label, an update mark,
            // elapsed time and rating, all taken from orderDataList at this position.
            itemViewHolder.tvName.setText(orderDataList.get(position).firstname + " " + orderDataList.get(position).lastname);
            Glide.with(getActivity())
                    .load(RestClient.adminURL + orderDataList.get(position).photo_url)
                    .placeholder(R.drawable.icon_person).into(itemViewHolder.imgIcon);
            itemViewHolder.tvCompany.setText(orderDataList.get(position).company_name);
            // Statuses "1" and "3" show no price line. Any other status shows, for price 50 and
            // eta 20, "$50, ETA:20 mins".
            String service = (orderDataList.get(position).status.equals("1") || orderDataList.get(position).status.equals("3")) ? "" : "$" + orderDataList.get(position).price + ", ETA:" + orderDataList.get(position).eta + " mins";
            itemViewHolder.tvService.setText(service);

            // A status outside "1" to "9" sets nothing, so a recycled holder keeps the label and
            // color of the row it showed before.
            switch (orderDataList.get(position).status) {
                case "1":
                    itemViewHolder.tvStatus.setText("Requested a quote");
                    itemViewHolder.tvStatus.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
                    break;
                case "2":
                    itemViewHolder.tvStatus.setText("TowDriver quoted a price");
                    itemViewHolder.tvStatus.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                    break;
                case "3":
                    itemViewHolder.tvStatus.setText("Driver Declined");
                    itemViewHolder.tvStatus.setTextColor(getResources().getColor(android.R.color.black));
                    break;
                case "4":
                    itemViewHolder.tvStatus.setText("You Declined");
                    itemViewHolder.tvStatus.setTextColor(getResources().getColor(android.R.color.black));
                    break;
                case "5":
                    itemViewHolder.tvStatus.setText("You accepted the order");
                    itemViewHolder.tvStatus.setTextColor(getResources().getColor(R.color.colorMain));
                    break;
                case "6":
                    itemViewHolder.tvStatus.setText("On the way");
                    itemViewHolder.tvStatus.setTextColor(getResources().getColor(R.color.colorMain));
                    break;
                case "7":
                    itemViewHolder.tvStatus.setText("Canceled");
                    itemViewHolder.tvStatus.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                    break;
                case "8":
                    itemViewHolder.tvStatus.setText("Arrived at pickup location");
                    itemViewHolder.tvStatus.setTextColor(getResources().getColor(R.color.colorMain));
                    break;
                case "9":
                    itemViewHolder.tvStatus.setText("Order Completed");
                    itemViewHolder.tvStatus.setTextColor(getResources().getColor(R.color.colorMain));
                    break;
            }

            // The mark shows only for order ids that the Firebase listener collected.
            if (MyApp.getInstance().updateOrderIDs.contains(orderDataList.get(position).id)) {
                itemViewHolder.imgStatus.setVisibility(View.VISIBLE);
            } else {
                itemViewHolder.imgStatus.setVisibility(View.GONE);
            }

            // dt is read as a GMT "yyyy-MM-dd HH:mm:ss" string and compared with the device clock.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
            try {
                Date date = sdf.parse(orderDataList.get(position).dt);
                Date now = new Date();
                long duration = now.getTime() - date.getTime();
                // Integer division truncates: a 47-hour gap is 1 day. Exactly 30 days reads "30
                // days ago", 31 reads "1 months ago", and 65 reads "2 months ago".
                long diffInDays = duration / (1000 * 60 * 60 * 24);
                if (diffInDays > 0) {
                    if (diffInDays > 30) {
                        itemViewHolder.tvTime.setText(diffInDays / 30 + " months ago");
                    } else {
                        itemViewHolder.tvTime.setText(diffInDays + " days ago");
                    }
                } else {
                    long diffInHours = duration / (1000 * 60 * 60);
                    if (diffInHours > 0) {
                        itemViewHolder.tvTime.setText(diffInHours + " h ago");
                    } else {
                        long diffInMinutes = duration / (1000 * 60);
                        if (diffInMinutes > 0) {
                            itemViewHolder.tvTime.setText(diffInMinutes + " mins ago");
                        } else {
                            // Only a gap of exactly 0 ms shows "Just Now"; a gap of 1 to 59,999 ms
                            // shows whole seconds, so 400 ms reads "0 s ago".
                            if (duration == 0) {
                                itemViewHolder.tvTime.setText("Just Now");
                            } else {
                                long diffInSecs = duration / 1000;
                                itemViewHolder.tvTime.setText(diffInSecs + " s ago");
                            }
                        }
                    }
                }
            } catch (ParseException e) {
                // A dt string that does not parse leaves the time blank.
                itemViewHolder.tvTime.setText("");
                e.printStackTrace();
            }

            // Sets the stars from the order's average_rating value.
            itemViewHolder.simpleRatingBar.setRating(orderDataList.get(position).average_rating);

            itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OrderDetailsFragment orderDetailsFragment = new OrderDetailsFragment();
                    Bundle bundle = new Bundle();
                    // Uses the position captured at bind time and reads orderDataList when the
                    // click happens, so it takes whatever list is held at that moment.
                    bundle.putSerializable("data", orderDataList.get(position));
                    orderDetailsFragment.setArguments(bundle);
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame, orderDetailsFragment).addToBackStack(null).commit();

                    MyApp.getInstance().openDetails = true;
                }
            });
        }

        @Override
        public int getItemCount() {
            // Row count follows the list currently assigned to orderDataList.
            return orderDataList.size();
        }

        /**
         * Looks up each child view once per inflated row, so binding does not repeat findViewById.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView tvTime;
            TextView tvName;
            TextView tvCompany;
            ImageView imgIcon;
            SimpleRatingBar simpleRatingBar;
            TextView tvStatus;
            ImageView imgStatus;
            TextView tvService;

            ItemViewHolder(View itemView) {
                super(itemView);
                tvTime = itemView.findViewById(R.id.tvTime);
                tvName = itemView.findViewById(R.id.tvName);
                tvCompany = itemView.findViewById(R.id.tvCompany);
                imgIcon = itemView.findViewById(R.id.imgIcon);
                simpleRatingBar = itemView.findViewById(R.id.simpleRatingBar);
                tvStatus = itemView.findViewById(R.id.tvStatus);
                imgStatus = itemView.findViewById(R.id.imgStatus);
                tvService = itemView.findViewById(R.id.tvService);
            }
        }
    }
}
