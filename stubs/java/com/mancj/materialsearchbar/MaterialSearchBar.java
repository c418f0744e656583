/*
 * Stand-in for MaterialSearchBar (com.github.mancj:MaterialSearchBar), which the registry does not
 * serve: a search field with a list of suggestions under it. Typing goes to the text listeners,
 * the keyboard's search action to the search listener, and the suggestions list is shown at the
 * height of its rows or hidden.
 */
package com.mancj.materialsearchbar;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mancj.materialsearchbar.adapter.SuggestionsAdapter;

public class MaterialSearchBar extends LinearLayout {

    public interface OnSearchActionListener {
        void onSearchStateChanged(boolean enabled);

        void onSearchConfirmed(CharSequence text);

        /**
         * Never called in this stub, which has no navigation, speech or back button; the library
         * calls it when one of those is tapped.
         */
        void onButtonClicked(int buttonCode);
    }

    private final EditText searchEdit;
    private final RecyclerView suggestionsList;
    private SuggestionsAdapter<?, ?> adapter;
    private OnSearchActionListener searchListener;
    private boolean suggestionsVisible;

    public MaterialSearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        searchEdit = new EditText(context);
        searchEdit.setSingleLine(true);
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Here the search state follows the field's focus, while the library reports it when
        // search is turned on or off from the bar.
        searchEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (searchListener != null)
                searchListener.onSearchStateChanged(hasFocus);
        });
        // Any editor action confirms the search, not just the search action.
        searchEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (searchListener != null)
                searchListener.onSearchConfirmed(searchEdit.getText());
            return true;
        });
        addView(searchEdit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        suggestionsList = new RecyclerView(context);
        suggestionsList.setLayoutManager(new LinearLayoutManager(context));
        addView(suggestionsList, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
    }

    public void setCustomSuggestionAdapter(SuggestionsAdapter<?, ?> adapter) {
        this.adapter = adapter;
        suggestionsList.setAdapter(adapter);
    }

    public void addTextChangeListener(TextWatcher watcher) {
        searchEdit.addTextChangedListener(watcher);
    }

    public void setOnSearchActionListener(OnSearchActionListener listener) {
        searchListener = listener;
    }

    public EditText getSearchEditText() {
        return searchEdit;
    }

    public String getText() {
        return searchEdit.getText().toString();
    }

    public void setText(String text) {
        searchEdit.setText(text);
    }

    public void setHint(CharSequence hint) {
        searchEdit.setHint(hint);
    }

    public boolean isSuggestionsVisible() {
        return suggestionsVisible;
    }

    public void showSuggestionsList() {
        setListHeight(adapter == null ? 0 : adapter.getListHeight());
    }

    public void hideSuggestionsList() {
        setListHeight(0);
    }

    private void setListHeight(int heightDp) {
        suggestionsVisible = heightDp > 0;
        suggestionsList.getLayoutParams().height =
                (int) (heightDp * getResources().getDisplayMetrics().density);
        suggestionsList.requestLayout();
    }
}
