/*
 * Lists a driver's current or past orders from the server and opens a details fragment for the
 * order that is tapped or for one named in MyApp.detail_id. A Firebase listener on
 * order_status/<user id> counts children whose value is "1", records their keys in
 * MyApp.updateOrderIDs, reloads the list, and passes the count to HomeDActivity as a badge; the
 * adapter then marks rows whose id is in that collection. onResume reloads the list unless
 * MyApp.openDetails is set, and fetches details when detail_id is non-empty. The history field
 * chosen by the segmented tabs is sent with every list request.
 */
package com.raldaro.towaiter.ui.fragment.driver;

import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raldaro.towaiter.MyApp;
import com.raldaro.towaiter.R;
import com.raldaro.towaiter.model.OrderResponse;
import com.raldaro.towaiter.model.ProfileResponse;
import com.raldaro.towaiter.ui.activity.driver.HomeDActivity;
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

public class OrderDFragment extends Fragment {

    private RecyclerView recyclerView;
    /**
     * Only ever replaced as a whole by load results, never added to; the adapter reads it by
     * position, so each replacement is followed by notifyDataSetChanged.
     */
    private List<OrderResponse.OrderData> orderDataList = new ArrayList<>();
    private OrdersAdapter adapter;
    /**
     * "no" selects current orders and "yes" selects history; the value is sent as the history
     * query parameter.
     */
    private String history = "no";
    private DatabaseReference mDatabase;
    private static OrderDFragment instance = null;

    /**
     * Creates the fragment on the first call and returns that same object on every later call.
     */
    public static OrderDFragment getInstance() {
        if (instance == null) {
            instance = new OrderDFragment();
        }
        return instance;
    }

    /**
     * The database root is taken here so the listener path can be built in onCreateView and
     * rebuilt identically in onDestroyView.
     */
    public OrderDFragment() {
        // Required empty public constructor
        mDatabase = FirebaseDatabase.getInstance().getReference();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_d, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        adapter = new OrdersAdapter();
        recyclerView.setAdapter(adapter);
        SegmentedGroup segmentedGroup = view.findViewById(R.id.segmented2);
        segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // btnTerms is the current-orders tab; any other checked id means history, and each
                // tab switch reloads the list.
                if (radioGroup.getCheckedRadioButtonId() == R.id.btnTerms) {
                    history = "no";
                } else {
                    history = "yes";
                }
                loadOrders();
            }
        });


        RadioButton rbCurrent = view.findViewById(R.id.btnTerms);
        RadioButton rbHistory = view.findViewById(R.id.btnPrivacy);

        rbCurrent.setButtonDrawable(new StateListDrawable());//This removes radio button in ui


        rbHistory.setButtonDrawable(new StateListDrawable());//This removes radio button in ui

        // The listener is attached once per created view and fires with the current data and then
        // on each change under this user's order_status node.
        mDatabase.child("order_status").child(SharedPref.with(getActivity()).getObject("profile", ProfileResponse.UserData.class).id).addValueEventListener(listener);

        return view;
    }

    private ValueEventListener listener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // A node with no children leaves both the list and the badge untouched.
            if (dataSnapshot.hasChildren()) {
                int cnt = 0;
                for (DataSnapshot orderItem : dataSnapshot.getChildren()) {
                    // Each child value is cast to String. For example, children {A:"1", B:"0",
                    // C:"1"} give cnt 2: keys A and C are recorded, the list reloads, and the
                    // badge shows 2.
                    if (((String) orderItem.getValue()).equals("1")) {
                        cnt++;
                        MyApp.getInstance().updateOrderIDs.add(orderItem.getKey());
                    }
                }
                // The badge is updated even when cnt is 0, which clears it, but the list reloads
                // only when there is at least one "1".
                if (cnt > 0) {
                    loadOrders();
                }
                // The listener can fire while the fragment is detached, when getActivity() returns
                // null.
                if (getActivity() != null) {
                    ((HomeDActivity) getActivity()).updateBadge(cnt);
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The path is rebuilt exactly as at registration, so the same listener is removed from the
        // same node.
        mDatabase.child("order_status").child(SharedPref.with(getActivity()).getObject("profile", ProfileResponse.UserData.class).id).removeEventListener(listener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // openDetails is set to true whenever details are opened from here, so coming back from
        // details does not trigger a reload.
        if (!MyApp.getInstance().openDetails) {
            loadOrders();
        }
        // A non-empty detail_id names an order whose details are fetched and opened on resume.
        if (!MyApp.getInstance().detail_id.isEmpty()) {
            loadOrderDetails(MyApp.getInstance().detail_id);
        }
    }

    /**
     * Fetches one order by id for this user and type and opens its details; detail_id is cleared
     * after any reply or failure that reaches the fragment, so each request is made once.
     */
    private void loadOrderDetails(String order_id) {
        final KProgressHUD hud = KProgressHUD.create(getActivity());
        hud.setCancellable(false);
        hud.show();
        RestClient.get().apiGetOrderDetails(RestClient.baseURL + "iphone_setpost.php?action=get_order_from_id&verify_key=YOUR_VERIFY_KEY"
                + "&user_id=" + SharedPref.with(getActivity()).getObject("profile", ProfileResponse.UserData.class).id
                + "&utype=" + SharedPref.with(getActivity()).getObject("profile", ProfileResponse.UserData.class).utype
                + "&order_id=" + order_id).enqueue(new Callback<List<OrderResponse>>() {
            @Override
            public void onResponse(Call<List<OrderResponse>> call, Response<List<OrderResponse>> response) {
                hud.dismiss();
                // Left or put away before the answer: detail_id stays, and the next resume asks again.
                if (getActivity() == null || isStateSaved()) {
                    // Committing a fragment transaction after the state is saved throws
                    // IllegalStateException, which is why isStateSaved is checked.
                    return;
                }
                // A missing or empty reply clears detail_id without opening anything.
                if (response.body() == null || response.body().isEmpty() || response.body().get(0) == null) {
                    MyApp.getInstance().detail_id = "";
                    return;
                }
                OrderResponse detailsResponse = response.body().get(0);
                // Cleared before the status check, so a non-success reply is not retried on the
                // next resume either.
                MyApp.getInstance().detail_id = "";
                if (detailsResponse != null && detailsResponse.status.equals("success")) {
                    OrderDetailsDFragment orderDetailsFragment = new OrderDetailsDFragment();
                    Bundle bundle = new Bundle();
                    // Only the first order in the reply's data is passed on.
                    bundle.putSerializable("data", detailsResponse.data.get(0));
                    orderDetailsFragment.setArguments(bundle);
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame, orderDetailsFragment)
                            .addToBackStack(null).commit();
                    MyApp.getInstance().openDetails = true;
                }
            }

            @Override
            public void onFailure(Call<List<OrderResponse>> call, Throwable t) {
                hud.dismiss();
                // A network failure also clears detail_id, so the next resume does not retry it.
                MyApp.getInstance().detail_id = "";
            }
        });
    }

    /**
     * Loads orders for the current history value and replaces the whole list; called by the tab
     * switch, by onResume, and by the Firebase listener.
     */
    void loadOrders() {
        final KProgressHUD hud = KProgressHUD.create(getActivity());
        hud.setCancellable(false);
        hud.show();
        RestClient.get().apiLoadOrders(RestClient.baseURL + "iphone_setpost.php?action=get_my_orders&verify_key=YOUR_VERIFY_KEY"
                + "&user_id=" + SharedPref.with(getActivity()).getObject("profile", ProfileResponse.UserData.class).id
                + "&utype=" + SharedPref.with(getActivity()).getObject("profile", ProfileResponse.UserData.class).utype
                + "&history=" + history).enqueue(new Callback<List<OrderResponse>>() {
            @Override
            public void onResponse(Call<List<OrderResponse>> call, Response<List<OrderResponse>> response) {
                hud.dismiss();
                List<OrderResponse> body = response.body();
                OrderResponse ordersResponse = body != null && !body.isEmpty() ? body.get(0) : null;
                // A non-success status or an empty reply shows an empty list rather than keeping
                // the previous tab's orders.
                if (ordersResponse != null && ordersResponse.status.equals("success")) {
                    orderDataList = ordersResponse.data;
                } else {
                    orderDataList = new ArrayList<>();
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<List<OrderResponse>> call, Throwable t) {
                hud.dismiss();
                // No list for this tab: the other tab's orders go.
                orderDataList = new ArrayList<>();
                adapter.notifyDataSetChanged();
            }
        });
    }

    public class OrdersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Private, so only this fragment creates the adapter, and it reads the outer orderDataList
         * directly.
         */
        private OrdersAdapter() {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.order_driver_item, viewGroup, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {
            final ItemViewHolder holder = (ItemViewHolder) viewHolder;
            holder.tvName.setText(orderDataList.get(i).firstname + " " + orderDataList.get(i).lastname);
            Glide.with(getActivity()).load(RestClient.adminURL + orderDataList.get(i).photo_url)
                    .placeholder(R.drawable.icon_person)
                    .into(holder.imgIcon);
            holder.tvCompany.setText(orderDataList.get(i).service_str);

            String service = "";

            // Statuses "1" and "3" show no price line; any other status shows the price and ETA,
            // e.g. price 25 and eta 10 give "$25, ETA:10 mins".
            if (orderDataList.get(i).status.equals("1") || orderDataList.get(i).status.equals("3")) {
                service = "";
            } else {
                service = "$" + orderDataList.get(i).price + ", ETA:" + orderDataList.get(i).eta + " mins";
            }

            holder.tvService.setText(service);

            switch (orderDataList.get(i).status) {
                case "1":
                    holder.tvStatus.setText("Requested a quote");
                    holder.tvStatus.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                    break;
                case "2":
                    holder.tvStatus.setText("You quoted a price");
                    holder.tvStatus.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));
                    break;
                case "3":
                    holder.tvStatus.setText("You Declined");
                    holder.tvStatus.setTextColor(getResources().getColor(android.R.color.black));
                    break;
                case "4":
                    holder.tvStatus.setText("Customer Declined");
                    holder.tvStatus.setTextColor(getResources().getColor(android.R.color.black));
                    break;
                case "5":
                    holder.tvStatus.setText("Order Accepted");
                    holder.tvStatus.setTextColor(getResources().getColor(R.color.colorMain));
                    break;
                case "6":
                    holder.tvStatus.setText("On the way");
                    holder.tvStatus.setTextColor(getResources().getColor(R.color.colorMain));
                    break;
                case "7":
                    holder.tvStatus.setText("Canceled");
                    holder.tvStatus.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                    break;
                case "8":
                    holder.tvStatus.setText("Arrived at pickup location");
                    holder.tvStatus.setTextColor(getResources().getColor(R.color.colorMain));
                    break;
                case "9":
                    holder.tvStatus.setText("Order Completed");
                    holder.tvStatus.setTextColor(getResources().getColor(R.color.colorMain));
                    break;
                default:
                    break;
            }

            // Rows whose id the Firebase listener recorded with value "1" show the marker image;
            // all others hide it, which also resets recycled holders.
            if (MyApp.getInstance().updateOrderIDs.contains(orderDataList.get(i).id)) {
                holder.imgStatus.setVisibility(View.VISIBLE);
            } else {
                holder.imgStatus.setVisibility(View.GONE);
            }
            // dt is read as a GMT timestamp and its age is computed with integer division, so
            // every unit is rounded down.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("gmt"));
            try {
                Date date = format.parse(orderDataList.get(i).dt);
                Date curTime = new Date();
                long diff = curTime.getTime() - date.getTime();
                long diffInMinutes = diff / (60 * 1000);
                long diffInHours = diff / (60 * 60 * 1000);
                long diffInDays = diff / (24 * 60 * 60 * 1000);

                // Example: an age of 90 minutes gives 0 days and 1 hour, so "1 h ago"; an age of
                // 45 days gives 45/30 = 1, so "1 months ago".
                if (diffInDays > 0) {
                    if (diffInDays > 30) {
                        holder.tvTime.setText(diffInDays / 30 + " months ago");
                    } else {
                        holder.tvTime.setText(diffInDays + " days ago");
                    }
                } else {
                    if (diffInHours > 0) {
                        holder.tvTime.setText(diffInHours + " h ago");
                    } else {
                        if (diffInMinutes > 0) {
                            holder.tvTime.setText(diffInMinutes + " mins ago");
                        } else {
                            // An age of exactly 0 ms shows "Just Now"; any other age under a
                            // minute shows whole seconds, e.g. 42000 ms gives "42 s ago".
                            if (diff == 0) {
                                holder.tvTime.setText("Just Now");
                            } else {
                                holder.tvTime.setText(diff / 1000 + " s ago");
                            }
                        }
                    }
                }

            } catch (ParseException e) {
                // A dt that cannot be parsed leaves the time text blank instead of keeping a
                // recycled row's old value.
                holder.tvTime.setText("");
                e.printStackTrace();
            }

            holder.simpleRatingBar.setRating(orderDataList.get(i).avg_user_rating);

            // The click handler uses the position i captured at bind time to choose the order
            // passed to the details fragment.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OrderDetailsDFragment orderDetailsFragment = new OrderDetailsDFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("data", orderDataList.get(i));
                    orderDetailsFragment.setArguments(bundle);

                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame, orderDetailsFragment)
                            .addToBackStack(null).commit();
                    // Set so that onResume skips reloading when the driver comes back from
                    // details.
                    MyApp.getInstance().openDetails = true;

                }
            });


        }

        @Override
        public int getItemCount() {
            // The count follows whichever list the last load assigned.
            return orderDataList.size();
        }

        /**
         * Looks up the row views once per holder, so binding only fills them in.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView tvTime, tvName, tvCompany, tvStatus, tvService;
            ImageView imgIcon, imgStatus;
            SimpleRatingBar simpleRatingBar;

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
