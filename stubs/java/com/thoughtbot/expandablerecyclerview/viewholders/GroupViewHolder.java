/*
 * Stand-in for thoughtbot's expandable-recycler-view (com.thoughtbot:expandablerecyclerview), which
 * the registry does not serve: the row of a group; a tap on it expands or collapses the group.
 */
package com.thoughtbot.expandablerecyclerview.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.thoughtbot.expandablerecyclerview.listeners.OnGroupClickListener;

public abstract class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private OnGroupClickListener listener;

    public GroupViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (listener != null)
            listener.onGroupClick(getAdapterPosition());
    }

    public void setOnGroupClickListener(OnGroupClickListener listener) {
        this.listener = listener;
    }

    /** Called when the row is bound while its group is open. */
    public void expand() {
    }

    /** Called when the row is bound while its group is closed. */
    public void collapse() {
    }
}
