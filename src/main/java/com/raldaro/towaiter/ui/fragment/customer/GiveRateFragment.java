/*
 * Lets the signed-in user give a star rating for an order passed in as the serializable "data"
 * argument. onCreate reads that order, and onCreateView shows the photo and sets up Back and Done.
 * Done only calls giveRating when at least one star is chosen. giveRating sends the rating with a
 * Retrofit call, and on success clears MyApp.openDetails and moves the host activity to tab 1,
 * choosing the driver or customer home screen by MyApp.isDriver.
 */
package com.raldaro.towaiter.ui.fragment.customer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.raldaro.towaiter.MyApp;
import com.raldaro.towaiter.R;
import com.raldaro.towaiter.model.OrderResponse;
import com.raldaro.towaiter.model.ProfileResponse;
import com.raldaro.towaiter.ui.activity.customer.HomeActivity;
import com.raldaro.towaiter.ui.activity.driver.HomeDActivity;
import com.raldaro.towaiter.util.RestClient;
import com.raldaro.towaiter.util.SharedPref;
import com.bumptech.glide.Glide;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GiveRateFragment extends Fragment {

    /**
     * Read from the "data" argument in onCreate. onCreateView and giveRating both use it directly,
     * so the fragment must be created with that argument.
     */
    private OrderResponse.OrderData orderData;
    private SimpleRatingBar simpleRatingBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            orderData = (OrderResponse.OrderData)getArguments().getSerializable("data");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_give_rate, container, false);

        view.findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

        simpleRatingBar = view.findViewById(R.id.simpleRatingBar);
        ImageView imgIcon = view.findViewById(R.id.imgIcon);
        // Joins the order's photo_url onto adminURL, and shows the person icon until Glide has
        // loaded the image.
        Glide.with(getActivity()).load(RestClient.adminURL + orderData.photo_url).placeholder(R.drawable.icon_person).into(imgIcon);

        view.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any value below one star, including the bar's starting zero, is rejected, so a
                // rating sent to the server is always at least 1.
                if (simpleRatingBar.getRating() < 1.0f) {
                    Toast.makeText(getActivity(), "Please rate this user", Toast.LENGTH_SHORT).show();
                } else {
                    giveRating();
                }
            }
        });

        return view;
    }

    private void giveRating() {
        final KProgressHUD hud = KProgressHUD.create(getActivity());
        hud.setCancellable(false);
        hud.show();
        // Filled with the order's company_id only when the stored profile has utype "2". Otherwise
        // the company_id parameter is sent empty.
        String company_id = "";
        if (SharedPref.with(getActivity()).getObject("profile", ProfileResponse.UserData.class).utype.equals("2")) {
            company_id = orderData.company_id;
        }
        // The query values are appended without encoding. The float rating is written in Java's
        // default form, so 4 stars is sent as "rate=4.0".
        RestClient.get().apiGiveRating(RestClient.baseURL + "iphone_setpost.php?action=give_rating&verify_key=YOUR_VERIFY_KEY"
                + "&user_id=" + SharedPref.with(getActivity()).getObject("profile", ProfileResponse.UserData.class).id
                + "&utype=" + SharedPref.with(getActivity()).getObject("profile", ProfileResponse.UserData.class).utype
                + "&order_id=" + orderData.id
                + "&rate=" + simpleRatingBar.getRating() + "&company_id=" + company_id
                + "&customer_id=" + orderData.user_id).enqueue(new Callback<List<ProfileResponse>>() {
            @Override
            public void onResponse(Call<List<ProfileResponse>> call, Response<List<ProfileResponse>> response) {
                hud.dismiss();
                List<ProfileResponse> body = response.body();
                ProfileResponse profileResponse = body != null && !body.isEmpty() ? body.get(0) : null;
                if (profileResponse != null && profileResponse.status.equals("success")) {
                    // Cleared before switching tabs so that MyApp no longer marks the details
                    // screen as open.
                    MyApp.getInstance().openDetails = false;
                    // The host is cast to HomeDActivity or HomeActivity according to isDriver, and
                    // tab 1 is selected in either case. The getActivity checks skip the switch
                    // when the fragment is no longer attached.
                    if (MyApp.getInstance().isDriver) {
                        if (getActivity() != null) {
                            ((HomeDActivity) getActivity()).selectTab(1);
                        }
                    } else {
                        if (getActivity() != null) {
                            ((HomeActivity) getActivity()).selectTab(1);
                        }
                    }
                } else if (getActivity() != null) {
                    // Also covers a non-success status or an empty reply, and shows the same
                    // message as a network failure.
                    Toast.makeText(getActivity(), "Something went wrong. please try again", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<ProfileResponse>> call, Throwable t) {
                hud.dismiss();
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Something went wrong. please try again", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

}
