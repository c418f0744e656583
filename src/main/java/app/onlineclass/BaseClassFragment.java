/*
 * Base list fragment for class screens that, on creation, keeps the host activity as listener if
 * it implements ClassInfoListener; otherwise listener stays null.
 */
package app.onlineclass;

import android.os.Bundle;

import app.list.BaseListFragment;

public abstract class BaseClassFragment extends BaseListFragment {
    public ClassInfoListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() instanceof ClassInfoListener) {
            listener = (ClassInfoListener) getActivity();
        }
    }
}
