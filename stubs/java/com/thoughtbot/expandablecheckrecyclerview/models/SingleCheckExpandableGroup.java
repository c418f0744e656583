/*
 * Stand-in for thoughtbot's expandable-check-recycler-view (com.thoughtbot:expandablecheckrecyclerview),
 * which the registry does not serve: a group of which one child at most is checked.
 */
package com.thoughtbot.expandablecheckrecyclerview.models;

import android.os.Parcel;

import java.util.List;

public class SingleCheckExpandableGroup extends CheckedExpandableGroup {

    public SingleCheckExpandableGroup(String title, List items) {
        super(title, items);
    }

    protected SingleCheckExpandableGroup(Parcel in) {
        super(in);
    }

    @Override
    public void onChildClicked(int childIndex, boolean checked) {
        if (checked) {
            clearSelections();
            checkChild(childIndex);
        }
    }
}
