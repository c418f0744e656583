/*
 * Shows a class's chat and refreshes it live. onCreate reads the class id, builds an Echo client
 * with the socket host and the stored user token, and opens a Socket.IO connection whose connect
 * event subscribes to the class presence channel. Each message-sent event on that channel reloads
 * the whole chat over the API. onSuccess replaces the list and scrolls to the end. Sending is
 * handed to the host listener, voice input fills the text field, and onDestroy unsubscribes every
 * channel and disconnects.
 */
package app.onlineclass;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welmenex.amoozaa.R;
import com.welmenex.vod.ui.widgets.VoiceTextInput;

import app.network.ApiRequestHandler;
import app.network.NetworkErrors;
import app.onlineclass.api.OnlineClassApi;
import app.onlineclass.model.ClassChatMessage;
import app.util.AppUtils;

import config.build.AppConstants;
import io.socket.client.IO;
import io.socket.client.Socket;
import ir.yrajabi.BetterActivity;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.mrbin99.laravelechoandroid.Echo;
import net.mrbin99.laravelechoandroid.EchoCallback;
import net.mrbin99.laravelechoandroid.EchoException;
import net.mrbin99.laravelechoandroid.EchoOptions;
import net.mrbin99.laravelechoandroid.channel.SocketIOPresenceChannel;
import net.mrbin99.laravelechoandroid.channel.SocketIOPrivateChannel;
import net.mrbin99.laravelechoandroid.connector.SocketIOConnector;
import net.mrbin99.laravelechoandroid.util.EventFormatter;

import org.json.JSONObject;

public class ClassMessagesFragment extends BaseClassFragment implements ApiRequestHandler.ApiCallback {

    public int classId;
    public VoiceTextInput messageInput;

    public Echo chatClient;
    /**
     * Lives as long as the fragment instance, so a recreated view reuses it instead of reloading.
     */
    public List<ClassChatMessage> messages;
    public RecyclerView messageList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_class_messages, container, false);
        messageList = v.findViewById(R.id.base_list);
        messageList.setHasFixedSize(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        messageList.setLayoutManager(layoutManager);

        messageInput = v.findViewById(R.id.class_text_input);
        messageInput.setOnSendListener(this::onSendClick);
        messageInput.setOnMicListener(view -> {
            Intent i = AppUtils.createVoiceSearchIntent(requireContext());
            // Request code 102 is matched in onActivityResult to pick up the speech result.
            startActivityForResult(i, 102);
        });
        setupSwipeRefresh(v, R.id.swipe_refresh_layout);

        if (messages == null)
            messages = new ArrayList<>();

        // A fragment that already holds messages sends no request; one with none starts a load,
        // and both branches attach a fresh adapter.
        if (messages.size() > 0)
            messageList.setAdapter(new ClassMessageAdapter());
        else {
            loadMessages(true);
            messageList.setAdapter(new ClassMessageAdapter());
        }
        // The adapter shows the list that outlived the view.
        ((ClassMessageAdapter) messageList.getAdapter()).messages = messages;

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
            classId = getArguments().getInt("classId");

        // When no token is stored under _token in the user preferences, the string "0" is sent.
        EchoOptions opt = new EchoOptions();
        opt.host = AppConstants.panelSocketUrl();
        opt.headers.put("token", requireContext().getSharedPreferences("user", Context.MODE_PRIVATE).getString("_token", "0"));
        chatClient = new Echo(opt);

        // Runs subscribeToClassChannel on the socket connect event; the event arguments are passed
        // along but not read there.
        EchoCallback connectListener = objects -> subscribeToClassChannel(objects);

        EchoCallback errorListener = objects -> {
        };

        // Open the socket and register the connection listeners
        SocketIOConnector connector = chatClient.connector;
        // A host that is not a valid URI is caught and ignored, and no connection is made.
        try {
            // The socket is stored on the connector so onDestroy closes this same instance.
            Socket socket = connector.socket = IO.socket(connector.options.host);
            socket.connect();
            connector.socket.on("connect", connectListener);
            connector.socket.on("connect_error", errorListener);
        } catch (URISyntaxException e) {
        }
    }

    public void subscribeToClassChannel(Object[] args) {
        // The channel name comes from the class id, e.g. class 42 gives presence-OnlineClass.42.
        String channelName = "OnlineClass." + classId;
        SocketIOConnector connector = chatClient.connector;
        String presenceName = "presence-" + channelName;
        // The channel is created once and cached in the connector's map; later calls reuse the
        // cached one.
        if (!connector.channels.containsKey(presenceName)) {
            connector.channels.put(presenceName, new SocketIOPresenceChannel(connector.socket, presenceName, connector.options));
        }
        SocketIOPrivateChannel presenceChannel = (SocketIOPresenceChannel) connector.channels.get(presenceName);
        String eventName = "OnlineClassMessageSent";

        // The event payload is not read; the full chat is fetched again, posted to the UI thread
        // because it touches views.
        EchoCallback eventListener = objects -> {
            requireActivity().runOnUiThread(() -> {
                loadMessages(false);
            });
        };

        // Build the namespaced event name and bind the listener to it
        EventFormatter formatter = presenceChannel.formatter;
        String formattedEvent;
        // A name without a leading dot or backslash gets the formatter namespace prefixed and
        // every dot turned into a backslash, e.g. namespace App.Events gives
        // App\Events\OnlineClassMessageSent; a leading dot or backslash is stripped and the rest
        // used as is.
        if (eventName.charAt(0) != '.' && eventName.charAt(0) != '\\') {
            formattedEvent = (!formatter.namespace.isEmpty() ? formatter.namespace + "." + eventName : eventName).replace('.', '\\');
        } else {
            formattedEvent = eventName.substring(1);
        }
        // Only the events sent to this channel reach the listener.
        presenceChannel.on(formattedEvent, eventListener);
    }

    /**
     * The text is not added to messages here; the list changes only when loadMessages runs again,
     * on a channel event or resetAndLoad.
     */
    public void onSendClick(View view) {
        listener.onSendMessage(messageInput.getInputText());
    }

    /**
     * Fetches the whole chat for classId; onSuccess replaces the list rather than appending to it.
     */
    public void loadMessages(boolean silently) {

        showRefreshing();
        HashMap<String, String> params = new HashMap<>();
        params.put("online_class_id", String.valueOf(classId));
        ApiRequestHandler request = new OnlineClassApi(getActivity(), params, 5, this, null);
        request.execute(BetterActivity.requestTag, silently, 1);
    }

    @Override
    public void onSuccess(int requestCode, JSONObject result) {
        // Unlike the info fragment, the detached check comes first, so a detached fragment leaves
        // the refresh indicator as it is.
        if (isDetached()) return;
        hideRefreshing();

        try {
            // A new list replaces the old one, so the adapter has to be pointed at it again before
            // being notified.
            messages = ClassChatMessage.parseList(result.optJSONArray("chats"));
            ((ClassMessageAdapter) messageList.getAdapter()).messages = messages;
            messageList.getAdapter().notifyDataSetChanged();
            // Scrolling to the last row waits 500 ms instead of running at once.
            new Handler().postDelayed(() -> {
                messageList.scrollToPosition(messages.size() - 1);
            }, 500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void resetAndLoad() {
        loadMessages(false);
    }

    @Override
    public boolean handleError(int requestCode, ApiRequestHandler.ApiResponse error) {
        return NetworkErrors.isHandledWithError(this, requestCode, error);
    }

    @Override
    public boolean hasCachedResponse(int requestCode) {
        return NetworkErrors.isHandled(this, requestCode);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Leave every joined channel and close the socket
        SocketIOConnector connector = chatClient.connector;
        // Each channel is unsubscribed with no callback; a failure is printed and the loop goes
        // on, and the map is cleared afterwards.
        for (String channelName : connector.channels.keySet()) {
            try {
                connector.channels.get(channelName).unsubscribe(null);
            } catch (EchoException e) {
                e.printStackTrace();
            }
        }
        connector.channels.clear();
        connector.socket.disconnect();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the first recognised phrase fills the input; an empty or missing result list
            // changes nothing.
            if (results != null && results.size() > 0) {
                messageInput.setInputText(results.get(0));
            }
        }
    }

}
