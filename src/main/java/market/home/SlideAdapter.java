/*
 * Shows slide images in a RecyclerView and opens a slide's link when it is tapped. The adapter and
 * every holder share one slides list, so a holder can resolve its click position without calling
 * back into the adapter. On a click, the holder first sets a transition name on the image, then
 * calls AppUtils.openLink with the context the listener supplies. The transition name is read once
 * from a string resource in the adapter's constructor and handed to each holder.
 */
package market.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.welmenex.amoozaa.R;

import app.util.AppUtils;
import app.home.model.Slide;

import java.util.List;

public class SlideAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    //Slide Holder class
    public static class SlideViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * The same list instance the adapter binds from, so a click position and the bound slide
         * refer to the same entry.
         */
        public List<Slide> items;
        public ImageView image;
        public SlideListener listener;

        public String transitionName;

        @SuppressLint("ClickableViewAccessibility")
        public SlideViewHolder(View row, SlideListener listener, List<Slide> slides, String transitionName) {
            super(row);

            items = slides;
            image = row.findViewById(R.id.slide_image);
            this.listener = listener;
            this.transitionName = transitionName;

            row.setOnClickListener(this);
        }


        @Override
        public void onClick(View view) {

            // setTransitionName exists only from API 21, so older devices skip it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                image.setTransitionName(transitionName);
            }

            // Which position item clicked
            int position = getAdapterPosition();
            // NO_POSITION is reported while the row is detached or its data is changing; returning
            // here keeps items.get from being called with it.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }

            Slide slide = items.get(position);
            AppUtils.openLink(listener.getContext(), slide.link, null);
        }
    }

    //**********************************************************************************/

    public interface SlideListener {
        /**
         * Supplies the context used to open a link at click time, instead of the adapter's stored
         * context.
         */
        Context getContext();
    }

    public Context context;
    public SlideListener listener;
    public List<Slide> items;
    public String transitionName;

    //constructor
    public SlideAdapter(Context context, List<Slide> items, SlideListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;

        transitionName = context.getString(R.string.transition_product_thumb_image);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // The row is inflated with the parent's context, while images load with the adapter's
        // stored context.
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.slide_pager_item, parent, false);
        SlideViewHolder holder = new SlideViewHolder(row, this.listener, this.items, transitionName);
        return holder;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        SlideViewHolder viewHolder = (SlideViewHolder) holder;

        Slide slide = items.get(position);

        // Binding only loads the image; the link is read at click time through the holder's shared
        // list.
        Glide.with(context).load(slide.image).into(viewHolder.image);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }
}
