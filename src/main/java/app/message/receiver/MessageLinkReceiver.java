/*
 * Handles a broadcast carrying a link. It opens the intent's data URI in a viewer activity. When
 * extras are present, it then reports the open to the server as request type 2,
 * "message/link-open", with the installation id and the message id. goAsync keeps the broadcast
 * alive while the request runs. Each of the three callback methods finishes that PendingResult, so
 * whichever one fires ends the broadcast.
 */
package app.message.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.message.MessageRequestTask;
import app.store.InstallationId;

import java.util.HashMap;

import org.json.JSONObject;

public class MessageLinkReceiver extends BroadcastReceiver implements MessageRequestTask.RequestCallback {
	/**
	 * Set in onReceive before the request starts, so it is already assigned when any callback
	 * runs.
	 */
	public PendingResult pendingResult;

	@Override
	public boolean shouldRetry(int requestType) {
		pendingResult.finish();
		return false;
	}

	@Override
	public void onSuccess(int requestType, JSONObject result) {
		pendingResult.finish();
	}

	@Override
	public boolean handleError(int requestType, boolean warnOnNullResponse) {
		pendingResult.finish();
		return false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent linkIntent = new Intent(Intent.ACTION_VIEW);
		linkIntent.setData(intent.getData());
		linkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(linkIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}

		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return;
		}
		pendingResult = goAsync();

		// getInt returns 0 when "messageId" is absent.
		int messageId = bundle.getInt("messageId");
		HashMap<String, String> map = new HashMap<>();
		map.put("installation_id", InstallationId.getInstallationId(context));
		map.put("message_id", String.valueOf(messageId));

		// The application context is passed because the receiver's own context is only meant for
		// use during onReceive.
		Context appContext = context.getApplicationContext();
		// A null view means no on-screen loader, and true suppresses the "msg" toast. The request
		// is sent without allowing a cached response.
		new MessageRequestTask(appContext, map, 2, this, null, true)
			.request("LinkBroadcastReceiver", false, 0);
	}
}
