/*
 * Stand-in for thoughtbot's expandable-recycler-view (com.thoughtbot:expandablerecyclerview), which
 * the registry does not serve: the groups with their expanded state, and the translation between
 * flat list positions (the visible rows) and group and child indexes.
 */
package com.thoughtbot.expandablerecyclerview.models;

import java.util.List;

public class ExpandableList {

    public List<? extends ExpandableGroup> groups;
    public boolean[] expandedGroupIndexes;

    public ExpandableList(List<? extends ExpandableGroup> groups) {
        this.groups = groups;
        expandedGroupIndexes = new boolean[groups.size()];
    }

    private int visibleItemsInGroup(int group) {
        return expandedGroupIndexes[group] ? groups.get(group).getItemCount() + 1 : 1;
    }

    public int getVisibleItemCount() {
        int count = 0;
        for (int i = 0; i < groups.size(); i++)
            count += visibleItemsInGroup(i);
        return count;
    }

    public ExpandableListPosition getUnflattenedPosition(int flatPos) {
        int rest = flatPos;
        for (int i = 0; i < groups.size(); i++) {
            int count = visibleItemsInGroup(i);
            if (rest == 0)
                return new ExpandableListPosition(ExpandableListPosition.GROUP, i, -1, flatPos);
            if (rest < count)
                return new ExpandableListPosition(ExpandableListPosition.CHILD, i, rest - 1, flatPos);
            rest -= count;
        }
        throw new RuntimeException("Unknown state");
    }

    /** The flat position of the group's row (0 for a group not in the list). */
    public int getFlattenedGroupIndex(ExpandableGroup group) {
        int index = groups.indexOf(group);
        int total = 0;
        for (int i = 0; i < index; i++)
            total += visibleItemsInGroup(i);
        return total;
    }

    public ExpandableGroup getExpandableGroup(ExpandableListPosition position) {
        return groups.get(position.groupPos);
    }
}
