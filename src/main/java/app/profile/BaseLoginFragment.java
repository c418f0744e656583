package app.profile;

import common.ui.BaseFragment;

/**
 * Holds the login host and clears it in j0.
 */
public class BaseLoginFragment extends BaseFragment {
    public LoginHost host;

    @Override
    public void j0() {
        host = null;
        F = true;
    }


}
