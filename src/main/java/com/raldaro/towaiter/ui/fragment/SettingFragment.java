/*
 * Shows the name and email of the profile saved under "profile" and offers sign out. Sign out
 * empties the saved email and password, then starts the sign in screen as a new task that replaces
 * the current one, so Back cannot return to the home screen.
 */
package com.raldaro.towaiter.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.raldaro.towaiter.R;
import com.raldaro.towaiter.model.ProfileResponse;
import com.raldaro.towaiter.ui.activity.SigninActivity;
import com.raldaro.towaiter.util.SharedPref;

/**
 * Third tab of both homes: the signed-in user and the sign out button.
 */
public class SettingFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);

        // Read each time the view is built, so a profile saved elsewhere shows on the next visit
        // to the tab.
        ProfileResponse.UserData profile = SharedPref.with(getActivity()).getObject("profile", ProfileResponse.UserData.class);
        TextView tvName = view.findViewById(R.id.tvName);
        TextView tvEmail = view.findViewById(R.id.tvEmail);
        tvName.setText(profile.firstname + " " + profile.lastname);
        tvEmail.setText(profile.email);

        Button btnSignout = view.findViewById(R.id.btnSignout);
        btnSignout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no saved email the sign in screen stays on its form instead of signing in
                // again.
                SharedPref.with(getActivity()).save("email", "");
                // The password is emptied too, so no saved login remains.
                SharedPref.with(getActivity()).save("password", "");

                Intent i = new Intent(getActivity(), SigninActivity.class);
                // CLEAR_TASK with NEW_TASK removes every activity of the task, including the home
                // screen that hosts this tab.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        });

        return view;
    }
}
