package app.message.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welmenex.amoozaa.R;
import com.welmenex.service.pull.ui.MessageActivity;

import g.e.a.c.b.n.e_2;
import app.list.BaseListFragment;
import app.list.EmptyInfoType;
import app.message.db.MessageDatabase;
import app.profile.NetworkUtils;

/**
 * Shows up to the 100 newest messages stored on the device. Nothing here fetches from the network.
 */
public class MessageListFragment extends BaseListFragment implements MessageListAdapter.MessageSelectListener {
	public RecyclerView list;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_list_recycler_noad, container, false);
		list = rootView.findViewById(R.id.base_list);
		list.setHasFixedSize(true);
		Context context = o();
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(LinearLayoutManager.VERTICAL, false);
		list.setLayoutManager(layoutManager);
		setupSwipeRefresh(rootView, R.id.swipe_refresh_layout);
		// Only staff keep pull-to-refresh. Others see the list reload whenever loadMessages runs.
		if (!NetworkUtils.isStaff(u())) {
			disableSwipeRefresh();
		}
		return rootView;
	}

	@Override
	public void refreshList() {
		// The reload is a local, synchronous query, so the spinner can be hidden right away.
		loadMessages();
		hideRefreshing();
	}

	@Override
	public void onMessageSelect(int messageId) {
		Intent messageIntent = new Intent(u(), MessageActivity.class);
		messageIntent.putExtra("messageId", messageId);
		X0(messageIntent);
	}

	@Override
	public void A0() {
		F = true;
		loadMessages();
	}

	public final void loadMessages() {
		Context context = o();
		if (MessageDatabase.instance == null) {
			// Uses the application context, so the shared instance holds no reference to this
			// fragment's activity.
			MessageDatabase.instance = new MessageDatabase(context.getApplicationContext());
		}
		MessageDatabase dbManager = MessageDatabase.instance;
		dbManager.database = dbManager.getReadableDatabase();
		String[] selectedColumns = new String[]{"_id", "message_id", "title", "headline", "thumb", "receive_time", "message_read"};
		// Newest first by local row id, capped at 100 rows.
		Cursor dataCursor = dbManager.database.query("messages", selectedColumns, null, null, null, null, "_id DESC", "100");
		// Moving to the first row fills the cursor window before the database is closed
		if (dataCursor != null) {
			dataCursor.moveToFirst();
		}
		dbManager.closeDatabase();
		list.setAdapter(new MessageListAdapter(o(), dataCursor, this));
		// An empty table shows the messages empty-state view.
		if (dataCursor.getCount() < 1) {
			e_2.k0(H, R.id.list_empty_info, EmptyInfoType.MESSAGES);
		}
	}
}
