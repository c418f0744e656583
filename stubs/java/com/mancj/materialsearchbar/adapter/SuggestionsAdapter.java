/*
 * Stand-in for SuggestionsAdapter of MaterialSearchBar (com.github.mancj:MaterialSearchBar), which
 * the registry does not serve: a RecyclerView adapter over a list of suggestions whose rows the
 * subclass creates and binds.
 */
package com.mancj.materialsearchbar.adapter;

import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class SuggestionsAdapter<S, V extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<V> {

    public interface OnItemViewClickListener {
        void OnItemClickListener(int position, View v);

        void OnItemDeleteListener(int position, View v);
    }

    protected List<S> suggestions = new ArrayList<>();
    protected LayoutInflater inflater;

    public SuggestionsAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public void setSuggestions(List<S> suggestions) {
        this.suggestions = suggestions;
        notifyDataSetChanged();
    }

    public List<S> getSuggestions() {
        return suggestions;
    }

    public abstract int getSingleViewHeight();

    public abstract void onBindSuggestionHolder(S suggestion, V holder, int position);

    /** Height of all the rows, in dp. */
    public int getListHeight() {
        return getItemCount() * getSingleViewHeight();
    }

    @Override
    public void onBindViewHolder(V holder, int position) {
        onBindSuggestionHolder(suggestions.get(position), holder, position);
    }

    @Override
    public int getItemCount() {
        return suggestions.size();
    }
}
