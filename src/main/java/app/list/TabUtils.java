/*
 * Static helper that links a ViewPager to a TabLayout, gives every tab the same custom view and
 * opens on a chosen tab.
 */
package app.list;

import android.os.Build;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import app.base.BaseFragment;

import com.google.android.material.tabs.TabLayout;
import com.welmenex.amoozaa.R;

import androidx.fragment.app.FragmentPagerAdapter;

public class TabUtils extends BaseFragment {

    public static View setupTabs(@NonNull View view, FragmentPagerAdapter adapter, int defTabIcon, boolean disableTabs, int initialTab) {
        TabLayout tabs = view.findViewById(R.id.tabs);
        ViewPager viewPager = view.findViewById(R.id.pager);
        viewPager.setAdapter(adapter);
        // Keeps two pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(2);
        // Tabs are laid out left to right whatever the locale, on API 17 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            tabs.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        tabs.setupWithViewPager(viewPager);
        // Hidden tabs are still linked to the pager, so only their visibility changes.
        if (disableTabs) {
            tabs.setVisibility(View.GONE);
        }
        else {
            for (int i = 0; i < adapter.getCount(); i++) {
                TabLayout.Tab tab = tabs.getTabAt(i);
                if (tab != null)
                    tab.setCustomView(defTabIcon);
            }
        }

        viewPager.setCurrentItem(initialTab);
        // Apply to the tab after the initial one, then to the initial one
        try {
            // Selecting the next tab and then the initial one makes a real selection change on the
            // initial tab. If initialTab is the last tab, getTabAt returns null and the exception
            // is caught before the second select runs.
            tabs.getTabAt(initialTab + 1).select();
            tabs.getTabAt(initialTab).select();
        }
        catch (Exception e) { e.printStackTrace(); }

        return view;
    }
}
