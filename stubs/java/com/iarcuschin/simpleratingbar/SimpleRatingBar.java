// Stand-in for the SimpleRatingBar library: the platform RatingBar (5 stars, half-star steps),
// with setRating/getRating inherited.
package com.iarcuschin.simpleratingbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;

public class SimpleRatingBar extends RatingBar {

    public SimpleRatingBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.ratingBarStyle);
    }

    public SimpleRatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        // The platform style already gives 5 stars in steps of 0.5; XML may change either.
        super(context, attrs, defStyleAttr);
    }
}
