/*
 * Shows the stored user at once, then asks the server for a fresh copy. The reply is saved, shown
 * and passed to the section pager. The pager builds the info page and two product lists, and a
 * refresh rebuilds only the info page. Buttons go to the host, cast to ProfileActivity, except
 * add-credit, which opens the purchase screen, and logout, which sends a request with the host as
 * callback. The argument initialProfileAddCredit opens the purchase screen as soon as the view is
 * created.
 */
package app.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.welmenex.amoozaa.R;
import com.welmenex.vod.market.PurchaseActivity;
import com.welmenex.vod.market.models.ListParams;
import com.welmenex.vod.profile.ProfileActivity;

import app.market.productlist.ProductListFragment;
import app.network.ApiRequestHandler;
import app.util.AppUtils;
import app.util.UrlUtils;

import org.json.JSONObject;

/**
 * The profile page of ProfileActivity: the saved user, refreshed from the server, its actions and
 * the sections of UrlUtils.profileSectionTitles (info, favorites, purchases).
 */
public class ProfileFragment extends BaseLoginFragment implements View.OnClickListener, ApiRequestHandler.ApiCallback {

    public View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        // All five buttons share onClick, which tells them apart by view id.
        for (int id : new int[]{R.id.profile_edit_btn, R.id.profile_avatar_btn, R.id.profile_avatar_remove_btn,
                R.id.profile_add_credit_btn, R.id.profile_logout_btn})
            rootView.findViewById(id).setOnClickListener(this);
        // The cached user is shown before the refresh reply arrives.
        showUser(NetworkUtils.loadUser(getContext()));

        ViewPager pager = rootView.findViewById(R.id.pager);
        pager.setAdapter(new SectionsAdapter(this));
        ((TabLayout) rootView.findViewById(R.id.tabs)).setupWithViewPager(pager);

        if (getArguments() != null && getArguments().getBoolean("initialProfileAddCredit"))
            openAddCredit();
        // The reply comes to onSuccess, which does not check the request id.
        NetworkUtils.requestUser(getContext(), this, null);
        return rootView;
    }

    public void showUser(UserInfo user) {
        ((TextView) rootView.findViewById(R.id.profile_name)).setText(user.name);
        // An empty mobile shows the email instead.
        AppUtils.setTextViewById(rootView, R.id.profile_contact, user.mobile.isEmpty() ? user.email : user.mobile);
        AppUtils.setTextViewById(rootView, R.id.profile_credit, getString(R.string.drawer_credit, user.formatCredit()));
        Glide.with(this).load(user.profile.avatar).apply(AppUtils.profileOptions)
                .into((ImageView) rootView.findViewById(R.id.profile_avatar));
    }

    /**
     * Buys credit; ProfileActivity takes the result (request 100) and shows the profile again.
     */
    public void openAddCredit() {
        Intent intent = new Intent(getActivity(), PurchaseActivity.class);
        intent.putExtra("purchaseType", "credit");
        // Started from the activity, not the fragment, so request code 100 reaches the activity's
        // onActivityResult.
        requireActivity().startActivityForResult(intent, 100);
    }

    @Override
    public void onClick(View view) {
        // The host must be a ProfileActivity, or this cast throws.
        ProfileActivity activity = (ProfileActivity) host;
        int id = view.getId();
        if (id == R.id.profile_edit_btn)
            activity.showEditPage();
        else if (id == R.id.profile_avatar_btn)
            activity.openAvatarCropper();
        else if (id == R.id.profile_avatar_remove_btn)
            activity.removeAvatar();
        else if (id == R.id.profile_add_credit_btn)
            openAddCredit();
        else if (id == R.id.profile_logout_btn)
            NetworkUtils.requestLogout(getContext(), activity);
    }

    @Override
    public void onSuccess(int requestId, JSONObject json) {
        if (getContext() == null)
            return;
        // The reply is saved and read back, so showUser gets the user in the same form as at
        // startup.
        NetworkUtils.saveUser(getContext(), json, false);
        showUser(NetworkUtils.loadUser(getContext()));
        ((ViewPager) rootView.findViewById(R.id.pager)).getAdapter().notifyDataSetChanged();
    }

    @Override
    public boolean handleError(int requestId, ApiRequestHandler.ApiResponse errorType) {
        return false;
    }

    @Override
    public boolean hasCachedResponse(int requestId) {
        return false;
    }

    /**
     * Info, then the bookmarked and the bought products.
     */
    public static class SectionsAdapter extends FragmentStatePagerAdapter {

        public final Fragment fragment;

        public SectionsAdapter(Fragment fragment) {
            // Pages are nested fragments, so the child manager holds them; only the visible page
            // is resumed.
            super(fragment.getChildFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.fragment = fragment;
        }

        @Override
        public Fragment getItem(int position) {
            // 0 is info, 1 the bookmarked list, and any other position the bought list.
            if (position == 0)
                return new InfoFragment();
            ListParams params = new ListParams();
            if (position == 1)
                params.bookmark = "1";
            else
                params.bought = "1";
            return new ProductListFragment(params, false, false);
        }

        /** The info page is built again from the refreshed user. */
        @Override
        public int getItemPosition(Object item) {
            // POSITION_NONE makes the pager replace the info page after notifyDataSetChanged, so
            // it reloads the user; the lists are kept.
            return item instanceof InfoFragment ? POSITION_NONE : POSITION_UNCHANGED;
        }

        @Override
        public int getCount() {
            // The page count comes from the titles array; positions from 2 up all become bought
            // lists in getItem.
            return UrlUtils.profileSectionTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return fragment.getString(UrlUtils.profileSectionTitles[position]);
        }
    }

    /**
     * The details of the saved user.
     */
    public static class InfoFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The layout's root is a single TextView.
            TextView view = (TextView) inflater.inflate(R.layout.fragment_profile_info, container, false);
            UserInfo user = NetworkUtils.loadUser(requireContext());
            ProfileDetails profile = user.profile;
            // The order must match the placeholders of profile_info_text; nulls become "" so that
            // formatting does not print "null".
            String[] texts = {user.email, user.mobile, user.birthday, profile.nationalCode, profile.fatherName,
                    profile.schoolName, profile.userCode};
            for (int i = 0; i < texts.length; i++)
                texts[i] = texts[i] == null ? "" : texts[i];
            // The cast passes the array as the varargs themselves, not as one argument.
            view.setText(getString(R.string.profile_info_text, (Object[]) texts));
            return view;
        }
    }
}
