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

import ir.yrajabi.BetterActivity;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import m.a.a.a;
import m.a.a.e.e_2;

import org.json.JSONObject;

/**
 * Chat tab of a class. It loads the message history through the API and reloads all of it whenever
 * the class channel reports a new message.
 */
public class ClassMessagesFragment extends BaseClassFragment implements ApiRequestHandler.ApiCallback {

    public int classId;
    public VoiceTextInput messageInput;

    public a chatClient;
    public List<ClassChatMessage> messages;
    public RecyclerView messageList;

    @Override
    public View i0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_class_messages, container, false);
        messageList = v.findViewById(R.id.base_list);
        messageList.setHasFixedSize(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(o());
        messageList.setLayoutManager(layoutManager);

        messageInput = v.findViewById(R.id.class_text_input);
        messageInput.setOnSendListener(this::onSendClick);
        messageInput.setOnMicListener(view -> {
            Intent i = AppUtils.createVoiceSearchIntent(K0());
            // Request code 102 is matched in Z to pick up the speech result.
            Y0(i, 102);
        });
        setupSwipeRefresh(v, R.id.swipe_refresh_layout);

        if (messages == null)
            messages = new ArrayList<>();

        // messages outlives the view. When it already holds items, no new request is made.
        if (messages.size() > 0)
            messageList.setAdapter(new ClassMessageAdapter());
        else {
            // The adapter is attached right after the request starts. onSuccess casts it, so it
            // must be in place before the response arrives.
            loadMessages(true);
            messageList.setAdapter(new ClassMessageAdapter());
        }

        return v;
    }

    @Override
    public void e0(Bundle savedInstanceState) {
        super.e0(savedInstanceState);

        if (g_4 != null)
            classId = g_4.getInt("classId");

        m.a.a.d opt = new m.a.a.d();
        opt.a = "https://panel.example:6003";
        // The saved token goes with the socket connection. "0" is sent when none is stored.
        opt.c.put("token", K0().getSharedPreferences("user", Context.MODE_PRIVATE).getString("_token", "0"));
        chatClient = new a(opt);

        // Subscribing waits for the connect event, so the channel is only joined on a connected
        // socket.
        m.a.a.b connectListener = objects -> subscribeToClassChannel(objects);

        m.a.a.b errorListener = objects -> {
        };

        // Open the socket and register the connection listeners
        m.a.a.f.b connector = chatClient.a;
        try {
            // The socket is stored on the connector so j0 closes this same instance.
            i.b.b.o_2 socket = connector.b = i.b.b.b.a(connector.a.a);
            i.b.g.a.a(new i.b.b.q(socket));
            connector.b.c("connect", connectListener);
            connector.b.c("connect_error", errorListener);
        } catch (URISyntaxException e) {
        }
    }

    public void subscribeToClassChannel(Object[] args) {
        // The channel name depends on classId, which is read from the arguments before the client
        // is created.
        String channelName = "OnlineClass." + classId;
        m.a.a.f.b connector = chatClient.a;
        String presenceName = "presence-" + channelName;
        // Channels are cached by name, so a repeated connect event reuses the existing channel.
        if (!connector.c.containsKey(presenceName)) {
            connector.c.put(presenceName, new e_2(connector.b, presenceName, connector.a));
        }
        m.a.a.e.d presenceChannel = (e_2) connector.c.get(presenceName);
        String eventName = "OnlineClassMessageSent";

        m.a.a.b eventListener = objects -> {
            // Socket events arrive off the UI thread. The reload shows the refresh indicator, so
            // it is posted to the UI thread.
            J0().runOnUiThread(() -> {
                loadMessages(false);
            });
        };

        // Build the namespaced event name and bind the listener to it
        m.a.a.g.a formatter = presenceChannel.d;
        String formattedEvent;
        // A leading '.' or '\' means the name is used as given, minus that first character.
        // Otherwise a non-empty namespace N is prefixed and every '.' becomes '\'. For example, N
        // gives N\OnlineClassMessageSent.
        if (eventName.charAt(0) != '.' && eventName.charAt(0) != '\\') {
            formattedEvent = (!formatter.a.isEmpty() ? formatter.a + "." + eventName : eventName).replace('.', '\\');
        } else {
            formattedEvent = eventName.substring(1);
        }
        m.a.a.e.b wrappedListener = new m.a.a.e.b(presenceChannel, eventListener);
        presenceChannel.a_5.c(formattedEvent, wrappedListener);
        presenceChannel.a(formattedEvent, wrappedListener);
    }

    public void onSendClick(View view) {
        // Sending goes through the host. This list only changes when the channel reports the
        // message.
        listener.onSendMessage(messageInput.getInputText());
    }

    public void loadMessages(boolean silently) {

        showRefreshing();
        HashMap<String, String> params = new HashMap<>();
        params.put("online_class_id", String.valueOf(classId));
        ApiRequestHandler request = new OnlineClassApi(o(), params, 5, this, null);
        request.execute(BetterActivity.requestQueue, silently, 1);
    }

    @Override
    public void onSuccess(int requestCode, JSONObject result) {
        if (A) return;
        hideRefreshing();

        try {
            // The whole list is replaced on each response. If parsing throws, it is logged and the
            // adapter keeps its previous data.
            messages = ClassChatMessage.parseList(result.optJSONArray("chats"));
            ((ClassMessageAdapter) messageList.getAdapter()).messages = messages;
            messageList.getAdapter().b_3.b();
            // The 500 ms delay lets the new rows lay out before scrolling to the last one. An
            // empty list gives position -1.
            new Handler().postDelayed(() -> {
                messageList.s0(messages.size() - 1);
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
    public void j0() {
        F = true;

        // Leave every joined channel and close the socket
        m.a.a.f.b connector = chatClient.a;
        // Every cached channel is left before the map is cleared. A failure leaving one is logged,
        // and the rest are still left.
        for (String channelName : connector.c.keySet()) {
            try {
                connector.c.get(channelName).c(null);
            } catch (m.a.a.c_2 e) {
                e.printStackTrace();
            }
        }
        connector.c.clear();
        i.b.g.a.a(new i.b.b.t(connector.b));
    }

    @Override
    public void Z(int requestCode, int resultCode, Intent data) {
        // Only the voice request is handled. The first result replaces the input text.
        if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (results != null && results.size() > 0) {
                String out = results.get(0);

                messageInput.setInputText(out);
            }
        }
    }

}
