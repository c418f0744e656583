/*
 * Shows a list of Tag items in a RecyclerView. Each row displays the tag name and loads its image
 * with Glide. A tap sends the row's adapter position to a GenreListener, which looks the tag up in
 * its own list. The adapter keeps the list it was given, so that list and the listener's list must
 * line up by position.
 */
package market.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.welmenex.amoozaa.R;
import com.welmenex.models.Tag;

import java.util.List;

public class GenreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    //Genre Holder class
    public static class GenreViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView caption;
        public ImageView icon;
        public GenreListener listener;

        public GenreViewHolder(View row, GenreListener listener) {

            super(row);

            TextView count = row.findViewById(R.id.genre_count);
            caption =  row.findViewById(R.id.genre_caption);
            icon = row.findViewById(R.id.genre_icon);

            this.listener = listener;

            // The whole row is clickable, not only the caption or icon.
            row.setClickable(true);
            row.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            // Which position item clicked
            listener.onSelect(getAdapterPosition());
        }
    }

    //**********************************************************************************/

    public interface GenreListener {
        /**
         * Receives an adapter position; the implementer resolves it against the list it gave the
         * adapter.
         */
        void onSelect(int position);
    }


    public Context context;
    public LayoutInflater inflater;

    public GenreListener listener;
    public List<Tag> tags;

    //constructor
    public GenreAdapter(Context context, List<Tag> tags, GenreListener genreListener) {

        this.context = context;
        this.tags = tags;
        this.listener = genreListener;

        //inflater to build view from XML
        inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View row = inflater.inflate(R.layout.genres_row, parent, false);
        // Every holder shares the adapter's single listener.
        GenreViewHolder holder = new GenreViewHolder(row, this.listener);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        GenreViewHolder viewHolder = (GenreViewHolder) holder;

        Tag tag = tags.get(position);

        viewHolder.caption.setText(tag.name);

        // Glide is bound to the adapter's stored context, not the row's context.
        Glide.with(context).load(tag.image).into(viewHolder.icon);
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, not a crash.
        return tags != null ? tags.size() : 0;
    }
}
