/*
 * Stand-in for thoughtbot's expandable-check-recycler-view (com.thoughtbot:expandablecheckrecyclerview),
 * which the registry does not serve: a group whose children can be checked.
 */
package com.thoughtbot.expandablecheckrecyclerview.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.List;

public abstract class CheckedExpandableGroup extends ExpandableGroup {

    public boolean[] selectedChildren;

    public CheckedExpandableGroup(String title, List items) {
        super(title, items);
        selectedChildren = new boolean[items.size()];
    }

    protected CheckedExpandableGroup(Parcel in) {
        super(in);
        selectedChildren = in.createBooleanArray();
    }

    public void checkChild(int childIndex) {
        selectedChildren[childIndex] = true;
    }

    public void unCheckChild(int childIndex) {
        selectedChildren[childIndex] = false;
    }

    public boolean isChildChecked(int childIndex) {
        return childIndex < selectedChildren.length && selectedChildren[childIndex];
    }

    public void clearSelections() {
        java.util.Arrays.fill(selectedChildren, false);
    }

    /** Changes the checked children after a tap that left the child checked or not. */
    public abstract void onChildClicked(int childIndex, boolean checked);

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeBooleanArray(selectedChildren);
    }
}
