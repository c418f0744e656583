/*
 * Stand-in for ScaleRatingBar (com.github.ome450901:SimpleRatingBar), which the registry does not
 * serve: a row of five stars; tapping a star sets the rating to its number, and the stars up to
 * the rating are drawn filled.
 */
package com.willy.ratingbar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * It is fixed at five stars with no rating listener, unlike the library's bar.
 */
public class ScaleRatingBar extends LinearLayout {

    private static final int NUM_STARS = 5;
    private float rating;

    public ScaleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < NUM_STARS; i++) {
            TextView star = new TextView(context);
            star.setText("\u2605");
            star.setTextSize(32);
            star.setGravity(Gravity.CENTER);
            final int number = i + 1;
            star.setOnClickListener(v -> setRating(number));
            addView(star, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        setRating(0);
    }

    public void setRating(float rating) {
        this.rating = Math.max(0, Math.min(NUM_STARS, rating));
        for (int i = 0; i < NUM_STARS; i++)
            ((TextView) getChildAt(i)).setTextColor(i < this.rating ? 0xFFFFA000 : Color.LTGRAY);
    }

    public float getRating() {
        return rating;
    }
}
