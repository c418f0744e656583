/*
 * Shows each Tag's name in a list_simple_row row and forwards a row click to the dialog that owns
 * the list. The adapter and TagFilterFragment share one tags list, so the position a click hands
 * to selectTag indexes the same list the rows were bound from.
 */
package app.attendance.filter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welmenex.amoozaa.R;
import com.welmenex.models.Tag;

import java.util.List;

/**
 * Responsible for showing the list of tags on the filter dialog.
 */
public class TagFilterAdapter extends RecyclerView.Adapter {

    /**
     * Declares no methods; the holder casts its listener to TagFilterFragment on click, so any
     * other implementation fails there with a ClassCastException.
     */
    public interface TagSelectListener {
    }

    public List<Tag> tags;
    public TagSelectListener listener;

    public static class TagFilterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView nameView;
        public TagSelectListener listener;

        public TagFilterViewHolder(View itemView, TagSelectListener listener) {
            super(itemView);
            nameView = itemView.findViewById(R.id.item_name);
            this.listener = listener;

            itemView.setClickable(true);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Read at click time, so it follows the row's current place in tags even if items were
            // inserted before it after binding.
            int position = getAdapterPosition();

            ((TagFilterFragment) listener).selectTag(position);
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty instead of failing.
        return tags != null ? tags.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_simple_row, parent, false);
        return new TagFilterViewHolder(v, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Retrieve the data
        Tag tag = tags.get(position);

        TagFilterViewHolder itemHolder = (TagFilterViewHolder) holder;
        itemHolder.nameView.setText(tag.name);
    }

    public TagFilterAdapter(List<Tag> tags, TagSelectListener listener) {

        this.tags = tags;
        this.listener = listener;
    }
}
