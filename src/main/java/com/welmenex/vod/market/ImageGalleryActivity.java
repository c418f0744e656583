/*
 * Shows a list of image URLs in a full-screen pager: startGallery puts the list and the starting
 * index into the intent, and onCreate reads them back. The pager is built in code, and its adapter
 * makes one ImageView per page and has Glide load the image into it. Pages leaving the pager are
 * removed from the container again.
 */
package com.welmenex.vod.market;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import ir.yrajabi.BetterActivity;

import java.util.ArrayList;

/**
 * Full-screen pager of images, opened at one of them.
 */
public class ImageGalleryActivity extends BetterActivity {

    public ArrayList<String> images;
    public ViewPager pager;

    /**
     * The list and index travel as intent extras under keys that onCreate reads back.
     */
    public static void startGallery(Context context, ArrayList<String> images, int index) {
        Intent intent = new Intent(context, ImageGalleryActivity.class);
        intent.putStringArrayListExtra("galleryImages", images);
        intent.putExtra("galleryIndex", index);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        images = getIntent().getStringArrayListExtra("galleryImages");
        pager = new ViewPager(this);
        // A view built in code has no id, and views without one do not save their state when the
        // activity is recreated.
        pager.setId(View.generateViewId());
        pager.setBackgroundColor(Color.BLACK);
        setContentView(pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // A missing list gives an empty pager instead of a crash.
                return images != null ? images.size() : 0;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // The page's key object is its ImageView itself, as returned by instantiateItem.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(ImageGalleryActivity.this);
                Glide.with(ImageGalleryActivity.this).load(images.get(position)).into(image);
                // Added to the container and returned as the page key, which destroyItem later
                // receives.
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Called for pages outside the pager's offscreen range, so only a few ImageViews
                // exist at a time.
                container.removeView((View) object);
            }
        });
        // ViewPager clamps the index to the pages that exist; a missing extra opens the first
        // image.
        pager.setCurrentItem(getIntent().getIntExtra("galleryIndex", 0));
    }
}
