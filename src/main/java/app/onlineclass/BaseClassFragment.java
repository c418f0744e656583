package app.onlineclass;

import android.os.Bundle;

import app.list.BaseListFragment;

public abstract class BaseClassFragment extends BaseListFragment {
    public ClassInfoListener listener;

    @Override
    public void e0(Bundle savedInstanceState) {
        super.e0(savedInstanceState);
        // listener stays null unless the hosting activity implements ClassInfoListener.
        if (o() instanceof ClassInfoListener) {
            listener = (ClassInfoListener) o();
        }
    }
}
