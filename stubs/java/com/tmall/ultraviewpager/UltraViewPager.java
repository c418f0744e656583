/*
 * Stand-in for UltraViewPager (com.alibaba.android:ultraviewpager): the served 1.0.7.8 is built
 * against the old support library and does not work with AndroidX. A pager of pages that an
 * androidx PagerAdapter supplies.
 */
package com.tmall.ultraviewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * This is a plain ViewPager with no setAutoScroll or indicator, unlike the library's pager.
 */
public class UltraViewPager extends ViewPager {

    public UltraViewPager(Context context) {
        super(context);
    }

    public UltraViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
