/*
 * Stand-in for thoughtbot's expandable-check-recycler-view (com.thoughtbot:expandablecheckrecyclerview),
 * which the registry does not serve: how a child row tells its adapter that it was tapped.
 */
package com.thoughtbot.expandablecheckrecyclerview.listeners;

import android.view.View;

public interface OnChildCheckChangedListener {

    void onChildCheckChanged(View view, boolean checked, int flatPos);
}
