/*
 * Stand-in for thoughtbot's expandable-recycler-view (com.thoughtbot:expandablerecyclerview), which
 * the registry does not serve: told when a group row is tapped.
 */
package com.thoughtbot.expandablerecyclerview.listeners;

public interface OnGroupClickListener {

    /** @return true if the tap expanded the group, false if it collapsed it */
    boolean onGroupClick(int flatPos);
}
