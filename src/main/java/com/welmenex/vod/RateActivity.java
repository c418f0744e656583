/*
 * Builds a list of app stores where the user can leave a review. If AppUtils reports a default
 * market, only that one is listed; otherwise every market that StoreLinks reports as installed is
 * listed. With fewer than two entries, no list is shown: zero entries opens Google Play, one entry
 * opens that market's review page directly, and then the screen closes. Otherwise a ListView shows
 * each market's name and app icon, and tapping a row opens that market's review page.
 */
package com.welmenex.vod;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welmenex.amoozaa.R;

import app.store.StoreLinks;
import app.util.AppUtils;

import ir.yrajabi.BetterActivity;

import java.util.ArrayList;

public class RateActivity extends BetterActivity implements AdapterView.OnItemClickListener {

	/**
	 * Parallel to markets: entry i is the display name of markets entry i, so both lists must be
	 * filled in the same order and to the same length.
	 */
	public ArrayList<String> marketNames;
	public ArrayList<StoreLinks.Market> markets;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rate);

		marketNames = new ArrayList<>();
		markets = new ArrayList<>();

		StoreLinks.Market defaultMarket = AppUtils.getDefaultMarket();
		if (defaultMarket == null) {
			for (StoreLinks.Market market : StoreLinks.Market.values()) {
				if (StoreLinks.isMarketInstalled(this, market)) {
					// The name resource is picked by the enum ordinal, so StoreLinks.marketNames
					// must be ordered like Market.values().
					marketNames.add(getString(StoreLinks.marketNames[market.ordinal()]));
					markets.add(market);
				}
			}
		} else {
			marketNames.add(getString(StoreLinks.marketNames[defaultMarket.ordinal()]));
			markets.add(defaultMarket);
		}


		// if there is at most one market, don't show this activity
		if (markets.size() < 2) {
			// For example, with no default market and no installed market, the list is empty and
			// the user is sent to Google Play instead.
			if (markets.isEmpty()) {
				StoreLinks.openGooglePlay(this);
			} else {
				StoreLinks.openReviewPage(this, markets.get(0));
				showToast(R.string.toast_please_wait, Toast.LENGTH_SHORT, BetterActivity.ToastType.TOAST_NONE);
			}
			// Returning here skips the adapter setup, so the list in the layout is never filled.
			finish();
			return;
		}

		MarketAdapter adapter = new MarketAdapter(this);
		ListView listView = (ListView) findViewById(R.id.rate_markets_list);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long itemId) {
		// The position indexes markets directly because the adapter shows marketNames in the same
		// order.
		StoreLinks.openReviewPage(this, markets.get(position));
		showToast(R.string.toast_please_wait, Toast.LENGTH_SHORT, BetterActivity.ToastType.TOAST_NONE);
	}

	public class MarketAdapter extends ArrayAdapter<String> {

		public MarketAdapter(Context context) {
			// Backed by the activity's marketNames list; rows use markets_row and put the name in
			// market_name.
			super(context, R.layout.markets_row, R.id.market_name, marketNames);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = super.getView(position, convertView, parent);

			TextView title = (TextView) row.findViewById(R.id.market_name);
			title.setText(marketNames.get(position));

			ImageView logo = (ImageView) row.findViewById(R.id.market_logo);
			Drawable d = null;
			try {
				// The icon comes from the package at the same ordinal in
				// StoreLinks.marketPackages; if no app has that package, the stack trace is
				// printed and the logo is cleared with null.
				d = getPackageManager().getApplicationIcon(StoreLinks.marketPackages[markets.get(position).ordinal()]);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			logo.setImageDrawable(d);
			return row;
		}
	}
}
