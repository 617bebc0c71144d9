/*
 * Terms screen that shows bundled HTML from the app's assets in a WebView, with a two-segment
 * toggle switching between the terms page and the privacy page. The terms page is loaded once at
 * creation, and the back arrow finishes the activity.
 */
package com.raldaro.towaiter.ui.activity;

import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.raldaro.towaiter.R;

import info.hoang8f.android.segmented.SegmentedGroup;

public class TermsActivity extends AppCompatActivity {

    WebView wv;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        ImageView imgBack = findViewById(R.id.imgBack);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        wv = findViewById(R.id.webView);
        SegmentedGroup segmented2 = findViewById(R.id.segmented2);
        segmented2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Reads the group's current checked id rather than checkedId; any selection other
                // than btnTerms loads the privacy page.
                if (group.getCheckedRadioButtonId() == R.id.btnTerms) {
                    wv.loadUrl("file:///android_asset/terms.html");
                } else {
                    wv.loadUrl("file:///android_asset/privacy.html");
                }
            }
        });
        // Calling loadUrl directly does not fire the listener, so the first page is set here
        // whichever segment starts checked.
        wv.loadUrl("file:///android_asset/terms.html");
        ((RadioButton) findViewById(R.id.btnTerms)).setButtonDrawable(new StateListDrawable());
        ((RadioButton) findViewById(R.id.btnPrivacy)).setButtonDrawable(new StateListDrawable());
    }
}
