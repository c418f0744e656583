package app.ui.common.state.view.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welmenex.amoozaa.R;

import app.list.EmptyInfoType;
import app.network.ConnectionErrorFragment;
import app.network.ResponseListener;
import app.update.model.UpdateInfo;
import app.util.UpdateDialogFragment;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * View helpers shared by the screens: the connection-error panel, the empty-list placeholder, the
 * update dialog, analytics events and the store purchase signature.
 */
public class ViewHelper {

    public static final String RETRY_VIEW_TAG = "connection_error";

    /**
     * Puts the connection-error panel with its retry button into the container; noInternet adds
     * the settings buttons.
     */
    public static void showRetryView(FragmentManager fm, ResponseListener listener, int containerId,
                                     boolean noInternet) {
        // After onSaveInstanceState a fragment commit throws, so the panel is then simply not
        // shown.
        if (fm == null || fm.isStateSaved())
            return;
        ConnectionErrorFragment fragment = new ConnectionErrorFragment();
        fragment.listener = listener;
        fragment.noInternet = noInternet;
        // commitNow runs synchronously, so a hideRetryView right after this already finds the
        // panel by its tag. Replace drops whatever the container held.
        fm.beginTransaction().replace(containerId, fragment, RETRY_VIEW_TAG).commitNow();
    }

    public static void hideRetryView(FragmentManager fm) {
        // Same guard as showRetryView. A panel left in place here stays until the next call.
        if (fm == null || fm.isStateSaved())
            return;
        Fragment fragment = fm.findFragmentByTag(RETRY_VIEW_TAG);
        if (fragment != null)
            fm.beginTransaction().remove(fragment).commitNow();
    }

    /**
     * Turns the screen's tab pager (R.id.pager) to the given page; a non-zero smooth scrolls there.
     */
    public static void openPage(Activity activity, int page, int smooth) {
        ViewPager pager = activity.findViewById(R.id.pager);
        if (pager != null)
            pager.setCurrentItem(page, smooth != 0);
    }

    /**
     * Shows the placeholder text of the given kind in the view with the given id.
     */
    public static void showEmptyInfo(View root, int viewId, EmptyInfoType type) {
        TextView view = root.findViewById(viewId);
        if (view == null)
            return;
        // The enum's ordinal indexes the string array, so the array must list a text for every
        // EmptyInfoType in the same order. A constant without a text throws
        // ArrayIndexOutOfBoundsException.
        view.setText(root.getResources().getStringArray(R.array.empty_info_texts)[type.ordinal()]);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Logs that content was viewed or shared: its kind, name and id.
     */
    public static void logEvent(FirebaseAnalytics analytics, String contentType, String name, String id) {
        if (analytics == null)
            return;
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Shows the update dialog over an activity; the dialog reads the update from App.
     */
    public static void showUpdateDialog(Context context, UpdateInfo info) {
        if (!(context instanceof FragmentActivity))
            return;
        FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
        // The "update" tag keeps a second dialog from stacking over one already shown.
        if (!fm.isStateSaved() && fm.findFragmentByTag("update") == null)
            new UpdateDialogFragment().show(fm, "update");
    }

    /**
     * Checks the store's SHA1withRSA signature of the purchase data against the public key.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // A missing key, data or signature counts as not verified.
        if (base64PublicKey == null || signedData == null || signature == null)
            return false;
        try {
            // The key is Base64 of an X.509 (SubjectPublicKeyInfo) encoded RSA key. Bad Base64 or
            // a bad key throws and ends in the catch below.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
