package app.base;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import ir.yrajabi.BetterActivity;

/**
 * The fragment every page of the app extends: it reaches its BetterActivity and the analytics.
 */
public class BaseFragment extends Fragment {

    /**
     * Null while the fragment is detached; otherwise the host must be a BetterActivity or the cast
     * throws.
     */
    public BetterActivity getBetterActivity() {
        return (BetterActivity) getActivity();
    }

    public FirebaseAnalytics getAnalytics() {
        return FirebaseAnalytics.getInstance(requireContext());
    }
}
