/*
 * Password reset screen: the user enters an email, and the reset button sends it in the URL of a
 * plain-text request while a progress overlay blocks the screen. A body of exactly "success" opens
 * a dialog whose OK button closes the screen; any other body, or none, shows an invalid-email
 * toast, and a failed call shows a generic error. The back arrow simply finishes the activity.
 */
package com.raldaro.towaiter.ui.activity;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.raldaro.towaiter.R;
import com.raldaro.towaiter.util.RestClient;
import com.kaopiz.kprogresshud.KProgressHUD;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgotpwdActivity extends AppCompatActivity {

    EditText etEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgotpwd);

        ImageView imgBack = findViewById(R.id.imgBack);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        etEmail = findViewById(R.id.etEmail);

        Button btnReset = findViewById(R.id.btnReset);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty field is rejected; no format check is made, so the server alone
                // decides whether the address is valid.
                if (etEmail.getText().toString().isEmpty()) {
                    Toast.makeText(ForgotpwdActivity.this, "Please enter email", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The overlay cannot be cancelled, so reset cannot be pressed again while the
                // request is pending; both callback branches dismiss it first.
                KProgressHUD hud = KProgressHUD.create(ForgotpwdActivity.this);
                hud.setCancellable(false);
                hud.show();

                // Uri.encode escapes the entry so characters such as + or & cannot break the query
                // string; for example a+b&c is sent as a%2Bb%26c.
                RestClient.getPlainText().apiForgotpassword(RestClient.baseURL + "send_link.php?submit_email=aa&email=" + Uri.encode(etEmail.getText().toString())).enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        hud.dismiss();
                        // The comparison is exact and case-sensitive, so a body with trailing
                        // whitespace or a newline counts as failure.
                        if (response.body() == null || !response.body().equals("success")) {
                            Toast.makeText(ForgotpwdActivity.this, "Invalid email address.", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The dialog is not cancelable, so back or an outside tap leaves it open;
                        // only OK closes it, and that also finishes the screen.
                        new AlertDialog.Builder(ForgotpwdActivity.this)
                                .setTitle("Almost done!")
                                .setMessage("We sent you an email with a link to complete a password reset. Be sure to check your spam folder if you don't see the email within a few minutes")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        // Reached for network or conversion failures; HTTP error statuses arrive
                        // in onResponse instead, with a null body, and show the invalid-email
                        // toast.
                        hud.dismiss();
                        Toast.makeText(ForgotpwdActivity.this, "Error occurred", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
}
