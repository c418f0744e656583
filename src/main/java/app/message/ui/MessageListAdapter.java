/*
 * Shows message rows in a RecyclerView, inflating each row from messages_list_row, and reports
 * taps through MessageSelectListener. Each MessageViewHolder looks up its title, headline,
 * thumbnail and time views once. It then listens for clicks on the whole row. A tap reports
 * whatever value the holder's messageId field holds, which stays 0 until something assigns it.
 */
package app.message.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welmenex.amoozaa.R;

import app.store.CursorRecyclerAdapter;

public class MessageListAdapter extends CursorRecyclerAdapter {
	public Context context;
	public LayoutInflater inflater;
	/**
	 * The same listener is handed to every holder this adapter creates.
	 */
	public MessageSelectListener listener;

	public MessageListAdapter(Context context, Cursor cursor, MessageSelectListener listener) {
		super(cursor);
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.listener = listener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.messages_list_row, parent, false);
		return new MessageViewHolder(view, listener);
	}

	public static class MessageViewHolder
		extends RecyclerView.ViewHolder
		implements View.OnClickListener {
		public TextView headlineView;
		public TextView titleView;
		public ImageView thumbView;
		public TextView timeView;
		public MessageSelectListener listener;
		/**
		 * Must be set when a row is bound to a message; a holder whose field was never set reports
		 * 0.
		 */
		public int messageId;

		public MessageViewHolder(View view, MessageSelectListener listener) {
			super(view);
			this.titleView = view.findViewById(R.id.message_title);
			this.headlineView = view.findViewById(R.id.message_headline);
			this.thumbView = view.findViewById(R.id.message_thumb_image);
			this.timeView = view.findViewById(R.id.message_time);
			this.listener = listener;
			view.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			// Only the id is passed, so the receiver has to look up the message itself.
			listener.onMessageSelect(messageId);
		}
	}

	public interface MessageSelectListener {
		void onMessageSelect(int messageId);
	}
}
