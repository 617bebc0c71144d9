/*
 * Sign-in screen that checks the email and password fields, sends them with the push subscription
 * id and the Android device id, and routes the account to the driver or customer home screen. On
 * success the first profile record is saved to shared preferences together with the lowercased
 * email and the typed password, and MyApp's isDriver flag is set from its utype. Those saved
 * credentials drive onResume, which refills the fields and presses the sign-in button itself, so a
 * stored login signs in again each time the screen resumes. Links open the password reset, terms
 * and sign-up screens.
 */
package com.raldaro.towaiter.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.raldaro.towaiter.MyApp;
import com.raldaro.towaiter.R;
import com.raldaro.towaiter.model.ProfileResponse;
import com.raldaro.towaiter.ui.activity.customer.HomeActivity;
import com.raldaro.towaiter.ui.activity.driver.HomeDActivity;
import com.raldaro.towaiter.util.RestClient;
import com.raldaro.towaiter.util.SharedPref;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.onesignal.OneSignal;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SigninActivity extends AppCompatActivity {

    /**
     * Held as fields because onResume writes into them and triggers btnSignin.
     */
    EditText etEmail, etPassword;
    TextView tvForgot;
    Button btnSignin;
    TextView tvTerms;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);

        ImageView imgBack = findViewById(R.id.imgBack);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvForgot = findViewById(R.id.tvForgot);
        tvForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SigninActivity.this, ForgotpwdActivity.class));
            }
        });
        tvTerms = findViewById(R.id.tvTerms);
        tvTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SigninActivity.this, TermsActivity.class));
            }
        });
        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        btnSignin = findViewById(R.id.btnSignin);
        btnSignin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (etEmail.getText().toString().isEmpty()) {
                    Toast.makeText(SigninActivity.this, "Please enter your email", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (etPassword.getText().toString().isEmpty()) {
                    Toast.makeText(SigninActivity.this, "Please enter your Password", Toast.LENGTH_SHORT).show();
                    return;
                }
                // After the empty check this catches a single character: "a" passes isEmpty but
                // has length 1 and is rejected; no other format check is made.
                if (etEmail.getText().toString().length() <= 1) {
                    Toast.makeText(SigninActivity.this, "Please enter your email", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Final so the callback can dismiss it; it cannot be cancelled, which blocks a
                // second tap while the request runs.
                final KProgressHUD hud = KProgressHUD.create(SigninActivity.this);
                hud.setCancellable(false);
                hud.show();
                // The password goes through encodePassword and is passed apart from the URL, while
                // the email is lowercased and escaped with Uri.encode inside it.
                String encoded = encodePassword(etPassword.getText().toString());

                // String concatenation writes the text "null" for the player id or device id if
                // either lookup returns null, and the request is still sent.
                RestClient.get().apiLoginUser(RestClient.baseURL + "iphone_setpost.php?action=signin&email=" + Uri.encode(etEmail.getText().toString().toLowerCase()) + "&player_id=" + OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserId() + "&device_id=" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), encoded).enqueue(new Callback<List<ProfileResponse>>() {
                    @Override
                    public void onResponse(Call<List<ProfileResponse>> call, Response<List<ProfileResponse>> response) {
                        hud.dismiss();
                        // Guards a missing body or a null first element before the status is read;
                        // the status string then decides the outcome.
                        if (response.body() == null || response.body().get(0) == null) {
                            Toast.makeText(SigninActivity.this, "Something went wrong, Please retry later.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        ProfileResponse respData = response.body().get(0);
                        // Known status values are "success", "disabled_user" and
                        // "already_signedin"; any other string is reported as invalid credentials.
                        if (respData.status.equals("success")) {
                            ProfileResponse.UserData userData = respData.data.get(0);
                            // The stored email is what makes onResume sign in automatically later;
                            // the password is stored as typed, not in its encoded form.
                            SharedPref.with(SigninActivity.this).save("profile", userData);
                            SharedPref.with(SigninActivity.this).save("email", etEmail.getText().toString().toLowerCase());
                            SharedPref.with(SigninActivity.this).save("password", etPassword.getText().toString());
                            // A utype of "3" marks a driver; every other value opens the customer
                            // home screen.
                            MyApp.getInstance().isDriver = userData.utype.equals("3");
                            if (MyApp.getInstance().isDriver) {
                                Intent i = new Intent(SigninActivity.this, HomeDActivity.class);
                                // The detail_id extra this activity was started with is passed on
                                // unchanged to either home screen, or null if none was given.
                                i.putExtra("detail_id", getIntent().getStringExtra("detail_id"));
                                startActivity(i);
                            } else {
                                Intent i = new Intent(SigninActivity.this, HomeActivity.class);
                                i.putExtra("detail_id", getIntent().getStringExtra("detail_id"));
                                startActivity(i);
                            }
                        } else if (respData.status.equals("disabled_user")) {
                            Toast.makeText(SigninActivity.this, "Your account has been disabled.", Toast.LENGTH_SHORT).show();
                        } else if (respData.status.equals("already_signedin")) {
                            Toast.makeText(SigninActivity.this, "You already signed in on another device.", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(SigninActivity.this, "Invalid credential.", Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Covers network and conversion errors; HTTP error statuses reach onResponse
                    // with a null body and show the same message there.
                    @Override
                    public void onFailure(Call<List<ProfileResponse>> call, Throwable t) {
                        hud.dismiss();
                        Toast.makeText(SigninActivity.this, "Something went wrong, Please retry later.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        Button btnSignup = findViewById(R.id.btnSignup);
        btnSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SigninActivity.this, SignupActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any non-empty stored email triggers an automatic sign-in: the fields are filled from
        // storage and performClick runs the same checks and request as a tap.
        if (!SharedPref.with(SigninActivity.this).getString("email", "").isEmpty()) {
            etEmail.setText(SharedPref.with(SigninActivity.this).getString("email", ""));
            etPassword.setText(SharedPref.with(SigninActivity.this).getString("password", ""));
            btnSignin.performClick();
        }
    }

    /**
     * Percent-encodes a password for a request, keeping spaces as %20 and leaving !'()~ as they
     * are.
     */
    static String encodePassword(String password) {
        // Returned unchanged if encoding throws, which would send an empty password.
        String encoded = "";
        try {
            // URLEncoder turns spaces into + and already encodes a literal + as %2B, so swapping +
            // for %20 touches only spaces; its hex is uppercase, which the %7E pattern relies on.
            // Example: p@ss word! becomes p%40ss+word%21 and then p%40ss%20word!.
            encoded = URLEncoder.encode(password, "UTF-8").replaceAll("\\+", "%20").replaceAll("\\%21", "!").replaceAll("\\%27", "'").replaceAll("\\%28", "(").replaceAll("\\%29", ")").replaceAll("\\%7E", "~");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not reached in practice.
            e.printStackTrace();
        }
        return encoded;
    }
}
