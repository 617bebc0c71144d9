/*
 * Checks the five fields in order and stops at the first empty one with a toast, then sends one
 * signup request while a progress HUD blocks the screen. The fields are URL-encoded into the query
 * together with the push id and the device's ANDROID_ID, and the password is encoded and passed as
 * a separate argument. When the first reply entry says "success", the lowercased email and the
 * typed password are saved in SharedPref and the screen closes. "email_exists", any other status,
 * an empty reply or a network failure each show a toast and leave the form filled for another try.
 */
package com.raldaro.towaiter.ui.activity;

import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.raldaro.towaiter.R;
import com.raldaro.towaiter.model.ProfileResponse;
import com.raldaro.towaiter.util.RestClient;
import com.raldaro.towaiter.util.SharedPref;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.onesignal.OneSignal;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registers a customer. On success the credentials are saved and this screen closes, so the sign
 * in screen below signs the new customer in on resume.
 */
public class SignupActivity extends AppCompatActivity {

    /**
     * Bound in onCreate and read only when the button is pressed.
     */
    EditText etFirstname, etLastname, etEmail, etPhone, etPassword;
    Button btnSignup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        // Back closes the screen without saving anything, so sign in finds no new credentials.
        ImageView imgBack = findViewById(R.id.imgBack);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        etFirstname = findViewById(R.id.etFirstname);
        etLastname = findViewById(R.id.etLastname);
        etEmail = findViewById(R.id.etEmail);
        etPhone = findViewById(R.id.etPhone);
        etPassword = findViewById(R.id.etPassword);
        btnSignup = findViewById(R.id.btnSignup);
        btnSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only emptiness is checked, so text of spaces only, or an email in any form, goes
                // on to the server.
                if (etFirstname.getText().toString().isEmpty()) {
                    Toast.makeText(SignupActivity.this, "Please enter your first name", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (etLastname.getText().toString().isEmpty()) {
                    Toast.makeText(SignupActivity.this, "Please enter your last name", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (etEmail.getText().toString().isEmpty()) {
                    Toast.makeText(SignupActivity.this, "Please enter your email", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (etPhone.getText().toString().isEmpty()) {
                    Toast.makeText(SignupActivity.this, "Please enter your phone number", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (etPassword.getText().toString().isEmpty()) {
                    Toast.makeText(SignupActivity.this, "Please enter your Password", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Not cancellable: the user cannot press sign up again until a reply or failure
                // dismisses it.
                final KProgressHUD hud = KProgressHUD.create(SignupActivity.this);
                hud.setCancellable(false);
                hud.show();
                // Each typed field passes through Uri.encode so spaces, & or = cannot break the
                // query; for example "Ann Lee" becomes "Ann%20Lee". The email is lowercased here
                // and again when saved, so the stored login matches the account. The push id and
                // ANDROID_ID are appended without encoding.
                RestClient.get().apiLoginUser(RestClient.baseURL + "iphone_setpost.php?action=signup&firstname=" + Uri.encode(etFirstname.getText().toString()) + "&lastname=" + Uri.encode(etLastname.getText().toString()) + "&email=" + Uri.encode(etEmail.getText().toString().toLowerCase()) + "&phone=" + Uri.encode(etPhone.getText().toString()) + "&player_id=" + OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserId() + "&device_id=" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), SigninActivity.encodePassword(etPassword.getText().toString())).enqueue(new Callback<List<ProfileResponse>>() {
                    @Override
                    public void onResponse(Call<List<ProfileResponse>> call, Response<List<ProfileResponse>> response) {
                        hud.dismiss();
                        // A null body, an empty list and a null first entry are all treated as
                        // failure.
                        if (response.body() == null || response.body().isEmpty() || response.body().get(0) == null) {
                            Toast.makeText(SignupActivity.this, "Something went wrong, Please retry later.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        ProfileResponse respData = response.body().get(0);
                        if ("success".equals(respData.status)) {
                            // Saved in the same lowercase form the request used, while the
                            // password is kept as typed, not encoded.
                            SharedPref.with(SignupActivity.this).save("email", etEmail.getText().toString().toLowerCase());
                            SharedPref.with(SignupActivity.this).save("password", etPassword.getText().toString());
                            // Closing uncovers the sign in screen, which uses these saved values.
                            finish();
                        } else if ("email_exists".equals(respData.status)) {
                            Toast.makeText(SignupActivity.this, "This email is already registered.", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(SignupActivity.this, "Something went wrong, Please retry later.", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<List<ProfileResponse>> call, Throwable t) {
                        hud.dismiss();
                        // A network or parsing failure leaves every field as filled.
                        Toast.makeText(SignupActivity.this, "Something went wrong, Please retry later.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
}
