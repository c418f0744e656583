/*
 * Binds a list of classes to cards showing title, provider name, price and status name. The
 * adapter and each view holder it creates share the same items list and listener. A card tap looks
 * up the item at the holder's current adapter position and passes it on through the listener,
 * which is cast to FilterableListFragment.
 */
package app.onlineclass;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welmenex.amoozaa.R;

import app.list.FilterableListFragment;
import app.list.ListContract;
import app.onlineclass.model.OnlineClass;
import app.util.AppUtils;

import java.util.List;

/**
 * A RecyclerView Adapter used to show online class lists
 */
public class ClassListAdapter<T extends OnlineClass> extends RecyclerView.Adapter {

    public ListContract<T> listener;
    public Context context;
    public List<T> items;

    /**
     * The list is kept by reference, so items the owner appends later show once the adapter is
     * notified.
     */
    public ClassListAdapter(Context context, List<T> items, ListContract<T> listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    /**
     * The view holder for class data as RecyclerView items
     */
    public static class ClassViewHolder<T> extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ListContract<T> listener;
        public List<T> items;
        public TextView titleText;
        public TextView providerText;
        public TextView priceText;
        public TextView statusText;
        /**
         * Each holder holds the adapter's list reference, so a click reads the list as it is at
         * click time.
         */
        public ClassViewHolder(View v, ListContract<T> listener, List<T> items) {
            super(v);
            this.items = items;
            titleText = v.findViewById(R.id.class_title);
            providerText = v.findViewById(R.id.class_provider_name);
            priceText = v.findViewById(R.id.class_price);
            statusText = v.findViewById(R.id.class_status_name);
            this.listener = listener;
            v.setOnClickListener(this);
        }

        /**
         * The listener must be a FilterableListFragment for this cast to succeed; the position is
         * read when the tap happens, not when the holder was bound.
         */
        @Override
        public void onClick(View v) {
            ((FilterableListFragment) listener).onItemClicked(items.get(getAdapterPosition()));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // data.owner must be non-null, since its name is read for every card.
        ClassViewHolder vHolder = (ClassViewHolder) holder;
        T data = items.get(position);
        vHolder.titleText.setText(data.title);
        AppUtils.setTextOrHide(vHolder.providerText, data.owner.name);
        // Only a positive price fills the amount string, e.g. 50000; a price of 0 or below shows
        // the free text.
        if (data.price > 0)
            vHolder.priceText.setText(context.getString(R.string.exam_price_amount, data.price));
        else
            vHolder.priceText.setText(context.getString(R.string.exam_price_free));
        AppUtils.setTextOrHide(vHolder.statusText, data.statusName);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.online_class_card_item, parent, false);
        return new ClassViewHolder<>(v, listener, items);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than failing.
        if (items != null)
            return items.size();

        return 0;
    }

}
