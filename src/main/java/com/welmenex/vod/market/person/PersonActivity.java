/*
 * Shows one person's profile: a collapsing header with name and photo, a like button, and a pager
 * whose tabs hold a bio, a gallery and that person's products. The header is first drawn from the
 * launch extras. A detail request with code 10 then fetches the person, and its success parses
 * into person and only then builds the pager and tabs in setupViews. Liking posts a request with
 * code 11 and reloads the detail on success. Guests are sent to log in first, and the screen is
 * recreated after that login. Both requests share requestTag, which onDestroy cancels.
 */
package com.welmenex.vod.market.person;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.welmenex.amoozaa.R;
import com.welmenex.vod.market.models.ListParams;
import com.welmenex.vod.ui.TabbedActivity;

import androidx.fragment.app.FragmentPagerAdapter;

import com.bumptech.glide.Glide;
import app.ui.common.state.view.helper.ViewHelper;
import androidx.fragment.app.FragmentManager;
import app.network.ApiRequestHandler;
import app.network.ResponseListener;
import app.util.AppUtils;
import app.util.UrlUtils;
import app.profile.NetworkUtils;
import app.core.vod.api.ApiRequest;
import app.home.model.PersonDetail;
import app.person.ui.PersonBioFragment;
import app.person.ui.PersonGalleryFragment;
import app.market.productlist.ProductListFragment;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonActivity extends TabbedActivity implements View.OnClickListener, ResponseListener, ApiRequestHandler.ApiCallback {
    /**
     * Sent as the id of both requests and used by the gallery and product tabs; a malformed
     * deep-link id leaves it at 0.
     */
    public int personId;
    public String personName, personImage;
    /**
     * Starts null, gets an empty PersonDetail in onCreate, and is filled in place by each
     * successful detail response.
     */
    public PersonDetail person;
    public View progressOverlay;
    public ImageView photo;
    public TextView toolbarName;
    public FloatingActionButton likeButton;

    /**
     * Initializes activity states and initiates api request to fetch
     * the person detail.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person);
        progressOverlay = findViewById(R.id.person_progress_overlay);

        Bundle parameters = getIntent().getExtras();
        if (parameters != null) {
            personId = parameters.getInt("personID");
            personName = parameters.getString("personName");
            personImage = parameters.getString("personImage");
        }
        Uri deepLinkData = getIntent().getData();
        if (deepLinkData != null) {
            try {
                // parseInt throws NumberFormatException for a missing id as well as a non-numeric
                // one, so both cases set 0 and the request then asks for id 0.
                personId = Integer.parseInt(deepLinkData.getQueryParameter("id"));
            } catch (NumberFormatException e) {
                personId = 0;
            }
        }
        setTitle("");
        // Draws the header from extras before any response arrives; toolbarName is still null at
        // this point, so only the large name and the photo are set.
        bindHeader(personName, personImage);

        // person is null on every new instance, so each onCreate, including one after recreate,
        // starts a fresh animated load.
        if (person == null) {
            person = new PersonDetail();
            loadPerson(true);
        }
    }

    /**
     * Initiates api request to fetch the person detail.
     */
    public final void loadPerson(boolean animate) {
        HashMap<String, String> payload = new HashMap<>();
        payload.put("id", String.valueOf(personId));
        // Code 10 is the value onSuccess, handleError and hasCachedResponse match on for the
        // detail request; progressOverlay is handed to the request as well.
        new ApiRequest(this, payload, 10,
                PersonActivity.this, progressOverlay).execute(requestTag, animate, 10);
    }

    public final void bindHeader(String name, String picture) {
        TextView personNameText = findViewById(R.id.person_name_fa);
        AppUtils.setTextOrHide(personNameText, name);
        if (toolbarName != null) toolbarName.setText(name);
        photo = findViewById(R.id.person_photo_thumb);
        // Any exception while starting the image load is printed and swallowed; the name text
        // above is already set by then.
        try {
            Glide.with(this).load(picture).apply(
                    AppUtils.profileOptions
            ).into(photo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the activity contents. Called in onSuccess() callback of person detail
     * fetch api call.
     */
    public final void setupViews() {
        final View rootView = getWindow().getDecorView().getRootView();
        if (rootView == null) {
            return;
        }
        AppBarLayout appbar = findViewById(R.id.appbar);
        if (appbar != null) {
            toolbarName = appbar.findViewById(R.id.toolbar_person_name);
            // Half of the appbar's scroll range is the offset past which the toolbar name fades in
            // and the like button hides. It is read once, when setupViews runs.
            final int expandedHeaderHeight = appbar.getTotalScrollRange() / 2;
            appbar.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener)
                (appBarLayout, verticalOffset) -> {
                    updateTitleAlpha(expandedHeaderHeight, appBarLayout, verticalOffset);
                }
            );
        }
        bindHeader(person.name, person.image);
        TextView nameEnText = rootView.findViewById(R.id.person_name_en);
        AppUtils.setTextOrHide(nameEnText, person.nameEn);
        TextView likesText = rootView.findViewById(R.id.person_likes);
        AppUtils.setTextOrHide(likesText, person.likesText);
        likeButton = findViewById(R.id.person_like_btn);
        likeButton.setOnClickListener(this);
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        likeButton.setVisibility(person.liked ? View.INVISIBLE : View.VISIBLE);

        PersonPagerAdapter adapter = new PersonPagerAdapter(getSupportFragmentManager(), null);
        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(adapter);
        // Keeps up to two pages on each side of the current one alive instead of recreating them
        // while swiping.
        viewPager.setOffscreenPageLimit(2);
        tabLayout = findViewById(R.id.tabs);
        correctViewDirection(tabLayout);
        tabLayout.setupWithViewPager(viewPager);
        for (int i = 0; i < UrlUtils.personSectionTitles.length; i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            // getTabAt returns null past the last tab, so only existing tabs get the custom
            // layout.
            if (tab != null) {
                tab.setCustomView(R.layout.tab_light);
            }
        }
        try {
            // Selecting tab 1 and then tab 0 leaves tab 0 selected after two selection changes.
            // With fewer than two tabs getTabAt returns null, and the resulting exception is
            // printed.
            tabLayout.getTabAt(1).select();
            tabLayout.getTabAt(0).select();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Shows the like hint only for people not yet liked whose id is even; -4 counts as even
        // here, since -4 % 2 is 0.
        if (!person.liked && (personId % 2 == 0)) {
            showShowcase(likeButton, R.string.showcase_person_like, "person_like");
        }
    }

    // Fades the toolbar name in and toggles the like button as the header is scrolled
    public void updateTitleAlpha(final int expandedHeaderHeight, AppBarLayout appBarLayout, int verticalOffset) {
        // Above the threshold the name stays hidden and the like button reappears unless already
        // liked; past it the button hides and the name fades in.
        if (verticalOffset > -expandedHeaderHeight) {
            toolbarName.setAlpha(0);
            if (!person.liked) {
                likeButton.show(true);
            }
        } else {
            likeButton.hide(true);
            // Example with a scroll range of 400, so a threshold of 200: offset -100 keeps alpha
            // 0, offset -300 gives current 100 and alpha (100/400)*2 = 0.5, and offset -400 gives
            // 1.0. total is a float, so the division is not truncated.
            int current = Math.abs(verticalOffset + expandedHeaderHeight);
            float total = appBarLayout.getTotalScrollRange();
            toolbarName.setAlpha((current / total) * 2);
        }
    }

    /**
     * ResponseListener implementation. Called when a request successfully
     * receives an api response.
     *
     * @param requestCode the requestCode associated with the request
     * @param jsonResponse the json response of the request
     */
    @Override
    public void onSuccess(int requestCode, JSONObject jsonResponse) {
        if (requestCode == 10) {
            try {
                // getJSONObject throws when the response has no person object; that exception is
                // printed and setupViews still runs with whatever person already holds.
                JSONObject personJson = jsonResponse.getJSONObject("person");
                person.parse(this, personJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            setupViews();
        } else if (requestCode == 11) {
            // Code 11 is the like request: the button stops spinning and hides, and the detail is
            // reloaded with animate false to pick up the new liked state.
            likeButton.setIndeterminate(false);
            likeButton.setVisibility(View.INVISIBLE);
            loadPerson(false);
        }
    }

    /**
     * ResponseListener implementation. Shows the error view for the person detail
     * request, otherwise stops the like button's progress.
     *
     * @param requestCode the requestCode associated with the request
     */
    @Override
    public boolean hasCachedResponse(int requestCode) {
        if (requestCode == 10) {
            ViewHelper.showRetryView(getSupportFragmentManager(), this, R.id.container, false);
            return true;
        } else {
            likeButton.setIndeterminate(false);
        }
        return false;
    }

    /**
     * ResponseListener implementation. Shows the error view for the person detail
     * request, otherwise stops the like button's progress.
     *
     * @param requestCode the requestCode associated with the request
     * @param msg the error response
     */
    @Override
    public boolean handleError(int requestCode, ApiRequestHandler.ApiResponse msg) {
        if (requestCode == 10) {
            ViewHelper.showRetryView(getSupportFragmentManager(), this, R.id.container, false);
            return true;
        } else {
            likeButton.setIndeterminate(false);
        }
        return false;
    }

    /**
     * ApiRequestHandler implementation. Calls {@link #loadPerson(boolean)}.
     */
    @Override
    public void onRetry() {
        // The retry view is removed before the new animated load starts.
        ViewHelper.hideRetryView(getSupportFragmentManager());
        loadPerson(true);
    }

    /**
     * Called when the like button is clicked.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.person_like_btn) {
            // Guests are sent to log in with request code 100. onActivityResult recreates the
            // screen when that login succeeds.
            if (!NetworkUtils.isLoggedIn(this)) {
                NetworkUtils.startProfileActivity(this, NetworkUtils.LoginReason.POR_LIKE_PERSON, null, 100);
                return;
            }
            likeButton.setIndeterminate(true);
            HashMap<String, String> payload = new HashMap<>();
            payload.put("id", String.valueOf(personId));
            // The like is a POST with code 11 and no progress overlay. The spinning button is the
            // only progress shown, and the else branches of the two error callbacks stop it.
            ApiRequest request = new ApiRequest(
                    this, payload, 11, Request.Method.POST, this, null, false);
            request.execute(requestTag, false ,0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending detail and like requests tagged with requestTag.
        ApiRequestHandler.cancelAll(this, requestTag);
    }

    /**
     * A fragment pager adapter to inflate different fragments for each tab.
     */
    public class PersonPagerAdapter extends FragmentPagerAdapter {

        public PersonPagerAdapter(FragmentManager fm, Object obj) {
            // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page reaches the resumed
            // state.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 1 is the gallery, 2 the product list filtered by inPersons, and any other
            // position the bio. Arguments are read from personId and person when a page is
            // created, and the adapter is only set up after the detail response has been parsed.
            Fragment fragment;
            Bundle args = new Bundle();
            switch (position) {
                case 1:
                    fragment = new PersonGalleryFragment();
                    args.putInt("personID", personId);
                    break;

                case 2:
                    fragment = new ProductListFragment();
                    ListParams params = new ListParams();
                    params.inPersons = String.valueOf(personId);
                    args.putParcelable("productsParams", params);
                    break;

                default:
                    fragment = new PersonBioFragment();
                    args.putString("personBio", person.text);
                    args.putString("personAge", person.age);
                    args.putString("personNat", person.nationality);
                    args.putString("personBP", person.birthplace);

            }
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // Tab count and titles both come from personSectionTitles, so any position past 2 is
            // mapped to the bio by getItem.
            return UrlUtils.personSectionTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(UrlUtils.personSectionTitles[position]);
        }
    }

    /**
     * Shows a tooltip associated with the share button in action bar.
     */
    public void showShareHint() {
        View actionShare = findViewById(R.id.action_share_person);
        // Odd ids only, so a person gets at most one of the like and share hints; a negative odd
        // id gives -1 here and shows neither hint.
        boolean shouldShow =  personId % 2 == 1;
        if (shouldShow)
            showShowcase(actionShare, R.string.showcase_person_share, "person_share");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.person, menu);
        Handler handler = new Handler();
        // Posting defers the lookup of the share action's view until after this method has
        // returned.
        handler.post(this::showShareHint);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.id.action_share_person) {
            // The share text formats person_share_text with both names, then appends the person
            // link built from person.id rather than personId; analytics logs the same person/<id>
            // path.
            String text = getString(R.string.person_share_text, person.name, person.nameEn);
            text += "http://vod.example/person/" + person.id;
            AppUtils.shareText(this, text);
            ViewHelper.logEvent(firebaseAnalytics, "PERSON", person.name, "person/"+person.id);
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 100 is the login request started from onClick. A login for the like (its reason as the
        // result) recreates the screen to reload it as the logged-in user.
        if (requestCode == 100) {
            // The login reason's ordinal plus one is at least 1, so it never equals RESULT_OK (-1)
            // or RESULT_CANCELED (0). Any other result code leaves the screen as it is.
            if (resultCode == NetworkUtils.LoginReason.POR_LIKE_PERSON.ordinal() + 1) {
                recreate();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
