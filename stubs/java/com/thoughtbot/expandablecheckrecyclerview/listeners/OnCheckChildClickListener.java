/*
 * Stand-in for thoughtbot's expandable-check-recycler-view (com.thoughtbot:expandablecheckrecyclerview),
 * which the registry does not serve: told when a child row is tapped.
 */
package com.thoughtbot.expandablecheckrecyclerview.listeners;

import android.view.View;

import com.thoughtbot.expandablecheckrecyclerview.models.CheckedExpandableGroup;

public interface OnCheckChildClickListener {

    void onCheckChildCLick(View v, boolean checked, CheckedExpandableGroup group, int childIndex);
}
