/*
 * Declares a callback reporting that a fragment became visible or hidden.
 */
package market.home;

import androidx.fragment.app.Fragment;

public interface FragmentCallback {
    public void onFragmentVisibilityChanged(Fragment fragment, boolean isVisible);
}
