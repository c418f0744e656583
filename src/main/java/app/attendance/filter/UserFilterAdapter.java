/*
 * Shows each UserInfo name in a list_simple_row row and forwards a row click to
 * UserFilterFragment. The fragment passes its own users list in, so the position given to
 * selectUser indexes the same list the rows were bound from, where index 0 is the "all" entry the
 * fragment inserts after loading.
 */
package app.attendance.filter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welmenex.amoozaa.R;

import app.profile.UserInfo;

import java.util.List;

/**
 * Responsible for showing the list of teacher/providers on the filter dialog.
 */
public class UserFilterAdapter extends RecyclerView.Adapter {

    /**
     * Declares no methods; a click casts the listener to UserFilterFragment, so it must be one.
     */
    public interface FilterSelectListener {

    }

    public List<UserInfo> items;
    public FilterSelectListener listener;

    public static class UserFilterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView nameView;

        public FilterSelectListener listener;

        public UserFilterViewHolder(View itemView, FilterSelectListener listener) {
            super(itemView);
            nameView = itemView.findViewById(R.id.item_name);
            this.listener = listener;

            itemView.setClickable(true);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Taken at click time, so it follows the row's current place in items.
            int position = getAdapterPosition();

            ((UserFilterFragment) listener).selectUser(position);
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty.
        return items != null ? items.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_simple_row, parent, false);
        return new UserFilterViewHolder(v, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Retrieve the data
        UserInfo user = items.get(position);

        UserFilterViewHolder itemHolder = (UserFilterViewHolder) holder;
        // A null name leaves the row blank.
        itemHolder.nameView.setText(user.name);
    }

    public UserFilterAdapter(List<UserInfo> items, FilterSelectListener listener) {

        this.items = items;
        this.listener = listener;
    }
}
