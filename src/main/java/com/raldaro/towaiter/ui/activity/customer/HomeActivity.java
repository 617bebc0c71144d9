/*
 * Runs the customer's three-tab home screen, where tab 0 is home, tab 1 is orders and tab 2 is
 * settings. Selecting or reselecting a tab tints its icon and swaps a new fragment into the frame.
 * A Realtime Database listener on order_status under the saved profile id counts entries whose
 * value is "1". It adds their keys to the app-wide updateOrderIDs collection and shows the count
 * as a badge on the orders tab. On each resume, while the app-wide shouldUpdatePlayerID flag is
 * set, the push player id is sent to the server and saved into the stored profile once the server
 * accepts it.
 */
package com.raldaro.towaiter.ui.activity.customer;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.raldaro.towaiter.MyApp;
import com.raldaro.towaiter.R;
import com.raldaro.towaiter.model.ProfileResponse;
import com.raldaro.towaiter.ui.fragment.SettingFragment;
import com.raldaro.towaiter.ui.fragment.customer.HomeFragment;
import com.raldaro.towaiter.ui.fragment.customer.OrderFragment;
import com.raldaro.towaiter.util.RestClient;
import com.raldaro.towaiter.util.SharedPref;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeActivity extends AppCompatActivity {
    /**
     * Root database reference; the listener is attached to and detached from the
     * order_status/<userid> path below it.
     */
    DatabaseReference mDatabase;
    /**
     * Profile id kept so that onDestroy removes the listener from the same path it was added to.
     */
    String userid;
    TabLayout tabs;
    ConstraintLayout clOverlay;

    /**
     * Counts children whose value is "1". For example, children a="1", b="2" and c="1" give a
     * count of 2, add keys a and c to updateOrderIDs, and set the badge to 2.
     */
    private ValueEventListener listener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if(dataSnapshot.hasChildren()) {
                int count = 0;
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    String type = (String) ds.getValue();
                    if(type.equals("1")){
                        MyApp.getInstance().updateOrderIDs.add(ds.getKey());
                        count++;
                    }
                }
                updateBadge(count);
            } else {
                // A node with no children clears the badge through the zero case of updateBadge.
                updateBadge(0);
            }
        }
        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // initView runs first so that tabs is set before the listener below can call updateBadge.
        initView();

        mDatabase = FirebaseDatabase.getInstance().getReference();
        // The listener fires once with the current value and again on every change, until it is
        // removed.
        mDatabase.child("order_status").child(SharedPref.with(this).getObject("profile", ProfileResponse.UserData.class).id).addValueEventListener(listener);
        userid = SharedPref.with(this).getObject("profile", ProfileResponse.UserData.class).id;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removal only works with the same path and the same listener instance that were used in
        // onCreate; otherwise callbacks keep arriving after the activity is gone.
        mDatabase.child("order_status").child(userid).removeEventListener(listener);
    }

    public void initView(){
        clOverlay = findViewById(R.id.clOverlay);
        tabs = findViewById(R.id.tabs);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Clears the tint on all three tabs so that only the chosen tab keeps the primary
                // colour. This expects exactly three tabs, each with an icon.
                tabs.getTabAt(0).getIcon().setColorFilter(null);
                tabs.getTabAt(1).getIcon().setColorFilter(null);
                tabs.getTabAt(2).getIcon().setColorFilter(null);
                tab.getIcon().setColorFilter(  getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                // A new fragment instance is created on every switch, so a tab's fragment state is
                // not kept when the user leaves it and comes back.
                switch (tab.getPosition()) {
                    case 0:
                        fragmentTransaction.replace(R.id.frame, new HomeFragment()).commit();
                        break;
                    case 1:
                        fragmentTransaction.replace(R.id.frame, new OrderFragment()).commit();
                        break;
                    case 2:
                        fragmentTransaction.replace(R.id.frame, new SettingFragment()).commit();
                        break;
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Repeats the selection work, so tapping the current tab rebuilds its fragment. It
                // also covers the case where select() below hits a tab that is already selected.
                tabs.getTabAt(0).getIcon().setColorFilter(null);
                tabs.getTabAt(1).getIcon().setColorFilter(null);
                tabs.getTabAt(2).getIcon().setColorFilter(null);

                tab.getIcon().setColorFilter(  getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                switch (tab.getPosition()) {
                    case 0:
                        fragmentTransaction.replace(R.id.frame, new HomeFragment()).commit();
                        break;
                    case 1:
                        fragmentTransaction.replace(R.id.frame, new OrderFragment()).commit();
                        break;
                    case 2:
                        fragmentTransaction.replace(R.id.frame, new SettingFragment()).commit();
                        break;
                }
            }
        });
        // The overlay starts hidden; callers show it through showOverlay.
        showOverlay(false);

        // Opens the orders tab when the app holds a non-empty detail_id and openDetails is false;
        // otherwise it opens home. Either select() call loads the fragment through the listener
        // above.
        if(!MyApp.getInstance().detail_id.isEmpty() && !MyApp.getInstance().openDetails) tabs.getTabAt(1).select();
        else tabs.getTabAt(0).select();
    }

    /**
     * Selects the tab 100 ms later through a Handler on the calling thread's looper. The index
     * must be 0, 1 or 2.
     */
    public void selectTab(final int index){

        new Handler().postDelayed(new Runnable() {

            public void run() {
                tabs.getTabAt(index).select();
            }

        }, 100);

    }

    /**
     * A positive count sets and shows the number. Zero or a negative count removes the badge, even
     * though getOrCreateBadge may have just created one.
     */
    public void updateBadge(int count){
        BadgeDrawable badge = tabs.getTabAt(1).getOrCreateBadge();

        if(count > 0) {
            badge.setNumber(count);

            badge.setVisible(true);
        }else{
            tabs.getTabAt(1).removeBadge();
        }
    }

    public void showOverlay(boolean value){
        if(value) clOverlay.setVisibility(View.VISIBLE);
        else clOverlay.setVisibility(View.GONE);
    }

    /**
     * Left empty, so the back button does nothing and does not finish this screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (MyApp.getInstance().shouldUpdatePlayerID){
            // The user id comes from the saved profile and push_device_id from the app's current
            // player_id.
            RestClient.get().apiUpdatePlayerID(RestClient.baseURL+"iphone_setpost.php?action=edit_player_id&"
                    +"verify_key=VERIFY_KEY_PLACEHOLDER&user_id="+ SharedPref.with(this).getObject("profile", ProfileResponse.UserData.class).id
                    +"&push_device_id="+ MyApp.getInstance().player_id).enqueue(new Callback<List<ProfileResponse>>() {
                        @Override
                        public void onResponse(Call<List<ProfileResponse>> call, Response<List<ProfileResponse>> response) {
                            List<ProfileResponse> body = response.body();
                            // Only the first list element is read. A null or empty body counts as
                            // not accepted, so the flag stays set and the request is sent again on
                            // the next resume.
                            ProfileResponse item = (body != null && !body.isEmpty()) ? body.get(0) : null;
                            if (item != null && item.status.equals("success")) {
                                MyApp.getInstance().shouldUpdatePlayerID = false;
                                // Re-reads the stored profile, sets its player_id and saves it
                                // back, so later reads of "profile" return the new id.
                                ProfileResponse.UserData profile = SharedPref.with(HomeActivity.this).getObject("profile", ProfileResponse.UserData.class);
                                profile.player_id = MyApp.getInstance().player_id;
                                SharedPref.with(HomeActivity.this).save("profile", profile);
                            }
                        }
                        // Failures are ignored; because shouldUpdatePlayerID is still true, the
                        // next onResume retries the request.
                        @Override
                        public void onFailure(Call<List<ProfileResponse>> call, Throwable t) {

                        }
                    });
        }
    }
}
