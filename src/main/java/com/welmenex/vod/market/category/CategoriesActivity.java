/*
 * Hosts a CategoriesFragment in the shared container layout and passes the launching intent's
 * extras through unchanged as its arguments. Unlike the other list screens, it adds the fragment
 * with no tag, so each onCreate, including one after recreation, puts a new fragment into the
 * container.
 */
package com.welmenex.vod.market.category;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.welmenex.amoozaa.R;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import market.categories.CategoriesFragment;

import ir.yrajabi.BetterActivity;

public class CategoriesActivity extends BetterActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);

        Fragment fragment = new CategoriesFragment();
        fragment.setArguments(getIntent().getExtras());

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.container, fragment, null);
        transaction.commit();
    }
}
