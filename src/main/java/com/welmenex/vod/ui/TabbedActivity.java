/*
 * Abstract base activity that only forwards onCreate and holds a ViewPager and a TabLayout for
 * subclasses to assign.
 */
package com.welmenex.vod.ui;

import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ir.yrajabi.BetterActivity;

public abstract class TabbedActivity extends BetterActivity {

    public ViewPager viewPager;
    public TabLayout tabLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
