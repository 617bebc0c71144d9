/*
 * Drives the account screens end to end: sign-up, sign-in, sign-out, password reset and the terms
 * page, each from a fresh launch against the backend started for the test. Each step clicks a
 * view, then uses next to start whatever activity the current screen asked for. Outcomes are
 * checked in the UI, in saved preferences and in the backend's stored records.
 */
package com.raldaro.towaiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.tabs.TabLayout;
import com.raldaro.towaiter.ui.activity.ForgotpwdActivity;
import com.raldaro.towaiter.ui.activity.SigninActivity;
import com.raldaro.towaiter.ui.activity.SignupActivity;
import com.raldaro.towaiter.ui.activity.TermsActivity;
import com.raldaro.towaiter.ui.activity.customer.HomeActivity;
import com.raldaro.towaiter.ui.fragment.SettingFragment;
import com.raldaro.towaiter.util.SharedPref;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AccountTest extends AppTestCase {

    @Test
    public void newCustomerSignsUpAndLandsOnCustomerHome() {
        SigninActivity signin = launcher(new Intent());
        signin.findViewById(R.id.btnSignup).performClick();
        // Robolectric only records the started intent, so next launches the requested screen for
        // the test to continue.
        Activity signup = next(signin);
        assertTrue(signup instanceof SignupActivity);
        type(signup.findViewById(R.id.etFirstname), "Rosa");
        type(signup.findViewById(R.id.etLastname), "Diaz");
        type(signup.findViewById(R.id.etEmail), "Rosa@Example.com");
        type(signup.findViewById(R.id.etPhone), "305-555-0199");
        type(signup.findViewById(R.id.etPassword), "rosa pass!");
        signup.findViewById(R.id.btnSignup).performClick();
        // Sign-up ends by finishing its own screen, which leaves the sign-in screen underneath.
        waitFor("sign-up to finish", signup::isFinishing);

        // Resuming sign-in, as the platform would once sign-up closes, makes it ask for the home
        // screen checked on the next line.
        reenter(signin);
        assertTrue(next(signin) instanceof HomeActivity);
        // The new account is stored under id 7 with utype 2. Its password is kept exactly as
        // typed, space and punctuation included.
        assertEquals("2", backend.user("7").get("utype").getAsString());
        assertEquals("rosa pass!", backend.user("7").get("password").getAsString());
        // The word password appears in no recorded query, so the field travels only in form
        // bodies.
        assertFalse(backend.queries().toString().contains("password"));
    }

    @Test
    public void signUpRefusesAnEmptyFieldAndATakenEmail() {
        Activity signup = start(SignupActivity.class, new Intent());
        type(signup.findViewById(R.id.etFirstname), "Rosa");
        signup.findViewById(R.id.btnSignup).performClick();
        // With only the first name filled, the check stops at the last name, the next empty field.
        waitForToast("Please enter your last name");

        type(signup.findViewById(R.id.etLastname), "Diaz");
        type(signup.findViewById(R.id.etEmail), "carlos@example.com");
        type(signup.findViewById(R.id.etPhone), "1");
        type(signup.findViewById(R.id.etPassword), "x");
        signup.findViewById(R.id.btnSignup).performClick();
        // All fields are filled, but the email belongs to an account the other tests sign in with.
        // The backend's refusal shows as a toast and the screen stays open.
        waitForToast("This email is already registered.");
        assertFalse(signup.isFinishing());
    }

    @Test
    public void signOutFromSettingsStaysOnTheSignInForm() {
        AppCompatActivity home = (AppCompatActivity) signInHome("carlos@example.com", "carlos123");
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(2).select();
        // Runs the queued fragment transaction, so the settings fragment is in the frame before it
        // is read.
        idle();
        SettingFragment settings = (SettingFragment) home.getSupportFragmentManager().findFragmentById(R.id.frame);
        assertEquals("carlos@example.com", ((TextView) settings.getView().findViewById(R.id.tvEmail)).getText().toString());

        settings.getView().findViewById(R.id.btnSignout).performClick();
        // Sign-out starts the sign-in screen from the home.
        Activity signin = next(home);
        assertTrue(signin instanceof SigninActivity);
        assertEquals("", ((TextView) signin.findViewById(R.id.etEmail)).getText().toString());
        // A fresh launch starts nothing by itself, so no saved session forwards it to a home.
        assertNull(shadowOf(launcher(new Intent())).getNextStartedActivity());
        // The default x would come back if the key were absent. Getting an empty string shows that
        // sign-out saved the password as empty.
        assertEquals("", SharedPref.with(home).getString("password", "x"));
    }

    @Test
    public void forgotPasswordSendsTheLinkOrRefusesAnUnknownEmail() {
        Activity forgot = start(ForgotpwdActivity.class, new Intent());
        type(forgot.findViewById(R.id.etEmail), "nobody@example.com");
        forgot.findViewById(R.id.btnReset).performClick();
        waitForToast("Invalid email address.");

        type(forgot.findViewById(R.id.etEmail), "ana@example.com");
        forgot.findViewById(R.id.btnReset).performClick();
        // Waits for an AlertDialog in particular, since the request's progress dialog is a plain
        // Dialog and stays the latest one until the answer arrives.
        waitFor("the dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Almost done!", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the dialog closes the reset screen.
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void termsToggleSwitchesBetweenTermsAndPrivacy() {
        SigninActivity signin = launcher(new Intent());
        signin.findViewById(R.id.tvTerms).performClick();
        Activity terms = next(signin);
        assertTrue(terms instanceof TermsActivity);
        WebView web = terms.findViewById(R.id.webView);
        // The page opens on the terms asset, and the two buttons swap the same WebView between the
        // two assets and back.
        assertEquals("file:///android_asset/terms.html", shadowOf(web).getLastLoadedUrl());
        terms.findViewById(R.id.btnPrivacy).performClick();
        assertEquals("file:///android_asset/privacy.html", shadowOf(web).getLastLoadedUrl());
        terms.findViewById(R.id.btnTerms).performClick();
        assertEquals("file:///android_asset/terms.html", shadowOf(web).getLastLoadedUrl());
    }
}
