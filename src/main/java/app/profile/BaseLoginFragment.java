package app.profile;

import app.base.BaseFragment;

/**
 * Holds the login host and clears it in onDestroy.
 */
public class BaseLoginFragment extends BaseFragment {
    public LoginHost host;

    @Override
    public void onDestroy() {
        super.onDestroy();
        host = null;
    }


}
