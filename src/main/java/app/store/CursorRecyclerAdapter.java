package app.store;

import android.database.Cursor;
import android.database.DataSetObserver;

import androidx.recyclerview.widget.RecyclerView;

import com.welmenex.amoozaa.R;

import com.bumptech.glide.Glide;

import app.message.ui.MessageListAdapter;
import app.util.AppUtils;

/**
 * A base class for an Adapter
 * <p>
 * <p>Adapts an existing {@link Cursor} to a {@link RecyclerView}.
 * This class is based on the legacy {@link android.widget.CursorAdapter}
 * and can be used to display data loaded from a {@link android.content.ContentProvider}.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {
    /**
     * Set only while the cursor is non-null and not invalidated; item count, ids and binding all
     * read it before touching the cursor.
     */
    public boolean mDataValid;
    public Cursor mCursor;
    public int mRowIdColumn;
    public DataSetObserver mChangeObserver;

    /**
     * Constructor.
     *
     * @param cursor The cursor from which to get the data.
     */
    public CursorRecyclerAdapter(Cursor cursor) {
        mCursor = cursor;
        mDataValid = cursor != null;
        // -1 when there is no cursor; getItemId never reads it then, because mDataValid is false.
        mRowIdColumn = mDataValid ? mCursor.getColumnIndex("_id") : -1;
        mChangeObserver = new ChangeObserver();
        if (mCursor != null) {
            mCursor.registerDataSetObserver(mChangeObserver);
        }
    }

    /**
     * Stable ids are always enabled, whatever value is passed, since every
     * row carries an "_id" column.
     */
    @Override
    public void setHasStableIds(boolean hasStableIds) {
        // The argument is ignored, so a caller cannot turn stable ids off.
        super.setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        if (mDataValid && mCursor != null) {
            return mCursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 for a missing cursor or an out-of-range position, so such rows share the id 0.
        if (mDataValid && mCursor != null && mCursor.moveToPosition(position)) {
            return mCursor.getLong(mRowIdColumn);
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        Cursor cursor = mCursor;
        // Binding assumes this adapter is a MessageListAdapter and the holder a MessageViewHolder; any
        // other subclass fails here with a ClassCastException.
        MessageListAdapter adapter = (MessageListAdapter) this;
        MessageListAdapter.MessageViewHolder itemHolder = (MessageListAdapter.MessageViewHolder) holder;
        // Columns 1 to 4 are read by position, so the query's column order must stay fixed: id,
        // title, body, image.
        itemHolder.messageId = cursor.getInt(1);
        itemHolder.titleView.setText(cursor.getString(2));
        itemHolder.headlineView.setText(cursor.getString(3));

        long time = cursor.getLong(cursor.getColumnIndex("receive_time"));
        long now = System.currentTimeMillis();
        // Whole elapsed days, rounded down: 36 hours ago gives 1, and a future receive_time gives
        // 0 or less, which shows as today.
        long days = (now - time) / (24 * 60 * 60 * 1000L);
        itemHolder.timeView.setText(days <= 0 ? adapter.context.getString(R.string.message_receive_time_today) : adapter.context.getString(R.string.message_receive_time_ago, days));
        itemHolder.itemView.setAlpha(
                cursor.getInt(cursor.getColumnIndex("message_read")) == 1 ?
                        0.75f : 1f);

        // An image-load failure is only logged, so the row's text still binds.
        try {
            Glide.with(adapter.context).load(cursor.getString(4)).apply(AppUtils.placeholderOptions).into(itemHolder.thumbView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class ChangeObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            // onChanged is also taken as proof that the cursor is valid again after an
            // invalidation.
            mDataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            mDataValid = false;
            notifyDataSetChanged();
        }
    }

}
