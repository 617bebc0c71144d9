/*
 * Shows a driver's welcome line and availability status, and lets the driver switch availability
 * on ("1") or off ("0"). The "profile" object stored in SharedPref is the shared state:
 * updateButton reads its is_available flag to set the status label and to start or stop location
 * updates in the host activity. changeAvailablity sends the new flag to the server, writes it into
 * the stored profile on success, and then calls updateButton again, so the label always follows
 * the stored profile rather than the server reply itself. The host activity must be a
 * HomeDActivity because of the cast in updateButton.
 */
package com.raldaro.towaiter.ui.fragment.driver;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.raldaro.towaiter.R;
import com.raldaro.towaiter.model.ProfileResponse;
import com.raldaro.towaiter.ui.activity.driver.HomeDActivity;
import com.raldaro.towaiter.util.RestClient;
import com.raldaro.towaiter.util.SharedPref;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeDFragment extends Fragment {

    TextView tvStatus;
    Button btnUpdate;

    public HomeDFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_home_d, container, false);
        tvStatus = view.findViewById(R.id.tvStatus);

        TextView tvWelcome = view.findViewById(R.id.tvWelcome);
        // A profile must already be stored under "profile" before this view is built, since its
        // first and last names are read straight from the result.
        tvWelcome.setText("Welcome " + SharedPref.with(getActivity()).getObject("profile", ProfileResponse.UserData.class).firstname + " " + SharedPref.with(getActivity()).getObject("profile", ProfileResponse.UserData.class).lastname + "!");

        btnUpdate = view.findViewById(R.id.btnUpdate);
        // Runs at every view creation, so reopening the screen shows the last saved flag and
        // restarts or stops location updates to match it.
        updateButton();
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "1" and "0" are the same values updateButton compares against; the second button
                // sends "0".
                changeAvailablity("1");
            }
        });
        Button btnUpdate2 = view.findViewById(R.id.btnUpdate2);
        btnUpdate2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeAvailablity("0");
            }
        });

        return view;
    }

    private void updateButton() {
        ProfileResponse.UserData profile = SharedPref.with(getActivity()).getObject("profile", ProfileResponse.UserData.class);
        // The cast ties this fragment to HomeDActivity, whose location methods are called below.
        HomeDActivity homeActivity = (HomeDActivity) getActivity();
        // Only "1" counts as available; "0" or any other value takes the else branch and stops
        // location updates.
        if (profile.is_available.equals("1")) {
            tvStatus.setText("Available");
            tvStatus.setTextColor(getResources().getColor(R.color.colorMain));
            homeActivity.startLocationUpdates();

        } else {
            tvStatus.setText("Unavailable");
            tvStatus.setTextColor(Color.parseColor("#434343"));
            homeActivity.stoplocationUpdate();
        }
    }

    /**
     * Shows a non-cancellable progress HUD, then sends a GET request built from the base URL, the
     * stored user id and the requested flag; the HUD is dismissed first in both callbacks.
     */
    private void changeAvailablity(final String status) {
        final KProgressHUD hud = KProgressHUD.create(getActivity());
        hud.setCancellable(false);
        hud.show();
        RestClient.get().apiGiveRating(RestClient.baseURL + "iphone_setpost.php?action=update_availability&verify_key=YOUR_VERIFY_KEY"
                + "&user_id=" + SharedPref.with(getActivity()).getObject("profile", ProfileResponse.UserData.class).id
                + "&available=" + status).enqueue(new Callback<List<ProfileResponse>>() {
            @Override
            public void onResponse(Call<List<ProfileResponse>> call, Response<List<ProfileResponse>> response) {
                hud.dismiss();
                List<ProfileResponse> body = response.body();
                // A missing or empty body is treated like a non-success reply, and the failure
                // toast is shown.
                ProfileResponse profileResponse = body != null && !body.isEmpty() ? body.get(0) : null;
                if (profileResponse != null && profileResponse.status.equals("success")) {
                    // The profile is read again and only is_available is changed, so the other
                    // stored fields are saved back unchanged.
                    ProfileResponse.UserData profile = SharedPref.with(getActivity()).getObject("profile", ProfileResponse.UserData.class);
                    profile.is_available = status;
                    SharedPref.with(getActivity()).save("profile", profile);
                    // A driver who has left this screen gets the new state when it opens again.
                    if (isAdded()) {
                        updateButton();
                    }
                } else if (isAdded()) {
                    Toast.makeText(getActivity(), "Failed to update. please try again", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<ProfileResponse>> call, Throwable t) {
                hud.dismiss();
                if (isAdded()) {
                    Toast.makeText(getActivity(), "Failed to update. please try again", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

}
