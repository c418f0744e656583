/*
 * Stand-in for thoughtbot's expandable-recycler-view (com.thoughtbot:expandablerecyclerview), which
 * the registry does not serve: a RecyclerView adapter over groups whose children show while the
 * group is expanded; a tap on a group row toggles it.
 */
package com.thoughtbot.expandablerecyclerview;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.thoughtbot.expandablerecyclerview.listeners.OnGroupClickListener;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.models.ExpandableList;
import com.thoughtbot.expandablerecyclerview.models.ExpandableListPosition;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.List;

@SuppressWarnings("unchecked")
public abstract class ExpandableRecyclerViewAdapter<GVH extends GroupViewHolder, CVH extends ChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements OnGroupClickListener {

    protected ExpandableList expandableList;

    public ExpandableRecyclerViewAdapter(List<? extends ExpandableGroup> groups) {
        expandableList = new ExpandableList(groups);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == ExpandableListPosition.GROUP) {
            GVH holder = onCreateGroupViewHolder(parent, viewType);
            holder.setOnGroupClickListener(this);
            return holder;
        }
        return onCreateChildViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ExpandableListPosition listPos = expandableList.getUnflattenedPosition(position);
        ExpandableGroup group = expandableList.getExpandableGroup(listPos);
        if (listPos.type == ExpandableListPosition.GROUP) {
            onBindGroupViewHolder((GVH) holder, position, group, listPos.groupPos);
            if (expandableList.expandedGroupIndexes[listPos.groupPos])
                ((GVH) holder).expand();
            else
                ((GVH) holder).collapse();
        } else {
            onBindChildViewHolder((CVH) holder, position, group, listPos.groupPos, listPos.childPos);
        }
    }

    @Override
    public int getItemCount() {
        return expandableList.getVisibleItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return expandableList.getUnflattenedPosition(position).type;
    }

    @Override
    public boolean onGroupClick(int flatPos) {
        // Here a tap only toggles the group. The library's adapter first passes the tap to a group
        // click listener set with setOnGroupClickListener, and this stub has no way to set one.
        return toggleGroup(flatPos);
    }

    /** @return true if the group is expanded after the toggle */
    public boolean toggleGroup(int flatPos) {
        ExpandableListPosition listPos = expandableList.getUnflattenedPosition(flatPos);
        int group = listPos.groupPos;
        int count = expandableList.groups.get(group).getItemCount();
        boolean expand = !expandableList.expandedGroupIndexes[group];
        expandableList.expandedGroupIndexes[group] = expand;
        // Only the RecyclerView is notified of the change. The library also tells a
        // GroupExpandCollapseListener, set with setOnGroupExpandCollapseListener, when a group
        // expands or collapses, and this stub has no such listener.
        notifyItemChanged(flatPos);
        if (count > 0) {
            if (expand)
                notifyItemRangeInserted(flatPos + 1, count);
            else
                notifyItemRangeRemoved(flatPos + 1, count);
        }
        return expand;
    }

    public boolean toggleGroup(ExpandableGroup group) {
        return toggleGroup(expandableList.getFlattenedGroupIndex(group));
    }

    public boolean isGroupExpanded(int flatPos) {
        return expandableList.expandedGroupIndexes[expandableList.getUnflattenedPosition(flatPos).groupPos];
    }

    public boolean isGroupExpanded(ExpandableGroup group) {
        return expandableList.expandedGroupIndexes[expandableList.groups.indexOf(group)];
    }

    public List<? extends ExpandableGroup> getGroups() {
        return expandableList.groups;
    }

    public abstract GVH onCreateGroupViewHolder(ViewGroup parent, int viewType);

    public abstract CVH onCreateChildViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindChildViewHolder(CVH holder, int flatPosition, ExpandableGroup group,
                                               int groupIndex, int childIndex);

    public abstract void onBindGroupViewHolder(GVH holder, int flatPosition, ExpandableGroup group,
                                               int groupIndex);
}
