/*
 * On creation, requests the installation's messages from the server. onSuccess inserts each
 * returned message as unread and reloads the list if the view still exists. loadMessages opens the
 * shared MessageDatabase, queries the newest rows, closes the database and swaps in a new adapter.
 * onStart runs loadMessages before the request can succeed, and that creates the
 * MessageDatabase.instance onSuccess relies on. Swipe refresh only reloads from the local database
 * and is enabled only for staff.
 */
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

import app.list.BaseListFragment;
import app.list.EmptyInfoType;
import app.message.MessageRequestTask;
import app.message.db.MessageDatabase;
import app.profile.NetworkUtils;
import app.store.InstallationId;
import app.ui.common.state.view.helper.ViewHelper;

import ir.yrajabi.BetterActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows up to the 100 newest messages stored on the device, after storing the new ones the server
 * has for this installation.
 */
public class MessageListFragment extends BaseListFragment implements MessageListAdapter.MessageSelectListener,
	MessageRequestTask.RequestCallback {
	/**
	 * Assigned in onCreateView; loadMessages dereferences it and getView(), so it needs the view
	 * to exist.
	 */
	public RecyclerView list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Once each time the inbox opens. Type 0 is "message/get".
		HashMap<String, String> params = new HashMap<>();
		params.put("installation_id", InstallationId.getInstallationId(requireContext()));
		// The request has no loading view, suppresses the "msg" toast and does not allow a cached
		// response.
		new MessageRequestTask(requireContext(), params, 0, this, null, true).request(BetterActivity.requestTag, false, 0);
	}

	@Override
	public void onSuccess(int requestType, JSONObject result) {
		// Stored in the order sent, oldest first, so the newest gets the highest _id. loadMessages
		// in onStart has created the shared database.
		JSONArray messages = result.optJSONArray("messages");
		MessageDatabase db = MessageDatabase.instance;
		db.database = db.getWritableDatabase();
		// When "messages" is missing, nothing is inserted, but the database is still opened and
		// closed and the list reloaded.
		for (int i = 0; messages != null && i < messages.length(); i++) {
			JSONObject m = messages.optJSONObject(i);
			// receive_time is this device's clock in milliseconds at insertion, so messages from
			// one response get nearly equal times.
			db.database.execSQL("INSERT INTO messages (message_id, title, headline, thumb, image, link, body, survey,"
				+ " competition, receive_time, message_read) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)", new Object[]{
				m.optInt("id"), m.optString("title"), m.optString("headline"), m.optString("thumb"), m.optString("image"),
				m.optString("link"), m.optString("body"), m.optString("survey"), m.optString("competition"),
				System.currentTimeMillis()});
		}
		db.closeDatabase();
		// When the response arrives after the view is gone, the rows are still stored and appear
		// on the next onStart.
		if (getView() != null) {
			loadMessages();
		}
	}

	@Override
	public boolean shouldRetry(int requestType) {
		// Returning false lets MessageRequestTask show its default no-internet message.
		return false;
	}

	@Override
	public boolean handleError(int requestType, boolean warnOnNullResponse) {
		// Returning false lets MessageRequestTask show its default error for null or failed
		// responses.
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_list_recycler_noad, container, false);
		list = rootView.findViewById(R.id.base_list);
		list.setHasFixedSize(true);
		Context context = getActivity();
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
		list.setLayoutManager(layoutManager);
		setupSwipeRefresh(rootView, R.id.swipe_refresh_layout);
		// Users who are not staff cannot pull to refresh.
		if (!NetworkUtils.isStaff(getContext())) {
			disableSwipeRefresh();
		}
		return rootView;
	}

	@Override
	public void resetAndLoad() {
		// Reloads only from the local database, without a new server request, so the spinner is
		// hidden right away.
		loadMessages();
		hideRefreshing();
	}

	@Override
	public void onMessageSelect(int messageId) {
		Intent messageIntent = new Intent(getContext(), MessageActivity.class);
		messageIntent.putExtra("messageId", messageId);
		startActivity(messageIntent);
	}

	@Override
	public void onStart() {
		super.onStart();
		loadMessages();
	}

	public final void loadMessages() {
		Context context = getActivity();
		// Created with the application context, so the shared instance does not hold on to this
		// fragment's activity.
		if (MessageDatabase.instance == null) {
			MessageDatabase.instance = new MessageDatabase(context.getApplicationContext());
		}
		MessageDatabase dbManager = MessageDatabase.instance;
		dbManager.database = dbManager.getReadableDatabase();
		String[] selectedColumns = new String[]{"_id", "message_id", "title", "headline", "thumb", "receive_time", "message_read"};
		// Sorting by _id DESC with limit "100" gives the 100 most recently inserted rows.
		Cursor dataCursor = dbManager.database.query("messages", selectedColumns, null, null, null, null, "_id DESC", "100");
		// Moving to the first row fills the cursor window before the database is closed
		if (dataCursor != null) {
			dataCursor.moveToFirst();
		}
		dbManager.closeDatabase();
		// The cursor of the list being replaced is closed, so a reload leaves no cursor open.
		if (list.getAdapter() != null) {
			((MessageListAdapter) list.getAdapter()).mCursor.close();
		}
		list.setAdapter(new MessageListAdapter(getActivity(), dataCursor, this));
		// An empty result shows the messages empty-info view; otherwise that view is hidden.
		if (dataCursor.getCount() < 1) {
			ViewHelper.showEmptyInfo(getView(), R.id.list_empty_info, EmptyInfoType.MESSAGES);
		} else {
			getView().findViewById(R.id.list_empty_info).setVisibility(View.GONE);
		}
	}
}
