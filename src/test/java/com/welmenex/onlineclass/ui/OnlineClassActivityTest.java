/*
 * Drives the online class detail screen against the panel server. It covers the login and profile
 * gate, the action offered for each class state and time window, and joining into the stream and
 * chat fragments. It also covers chat over the socket, sharing, and opening a class by its link
 * slug. loginSara saves user 7's token and marks the profile complete; open builds
 * OnlineClassActivity and waits for its onlineClass field. action concatenates the status line
 * with every visible purchase, register or join button. A screen offering exactly one of them
 * yields just that text, and two would come out joined.
 */
package com.welmenex.onlineclass.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welmenex.amoozaa.R;
import com.welmenex.vod.market.PurchaseActivity;
import com.welmenex.vod.profile.ProfileActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.onlineclass.ClassMessagesFragment;
import app.onlineclass.ClassPlayerFragment;
import app.onlineclass.model.OnlineClass;
import app.util.AppUtils;
import stubserver.PanelApi;
import stubserver.StubServer;
import support.ServerTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OnlineClassActivityTest extends ServerTest {

    /** Sara, logged in with a complete profile. */
    static void loginSara() {
        loginAs(7, "token-of-sara");
        // The complete flag in the user preferences is what separates this from a bare loginAs,
        // which the first test uses to reach the complete-profile dialog.
        context().getSharedPreferences("user", 0).edit().putBoolean("complete", true).commit();
    }

    static OnlineClassActivity open(Intent intent) {
        OnlineClassActivity activity = Robolectric.buildActivity(OnlineClassActivity.class, intent).setup().get();
        waitFor("the class", () -> activity.onlineClass != null);
        return activity;
    }

    static OnlineClassActivity open(int classId) {
        return open(new Intent(context(), OnlineClassActivity.class).putExtra("classId", classId));
    }

    /**
     * Unlike the exam helpers, these do not wait: they read the view as it is at call time.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Only the view's own visibility counts here, not its parents'.
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /** The one action the detail offers: a button's name or the status line. */
    static String action(Activity activity) {
        int[] buttons = {R.id.class_purchase_btn, R.id.class_register_btn, R.id.class_join_btn};
        // Starts from the status line if it is visible, else from an empty string, then appends
        // each visible button's text in purchase, register, join order.
        String found = shown(activity, R.id.class_status_info) ? text(activity, R.id.class_status_info) : "";
        for (int button : buttons)
            if (shown(activity, button))
                found += text(activity, button);
        return found;
    }

    OnlineClassActivity join(int classId) {
        OnlineClassActivity activity = open(classId);
        activity.findViewById(R.id.class_join_btn).performClick();
        // The join counts as done once a fragment sits in the player container.
        waitFor("the stream", () -> activity.getSupportFragmentManager().findFragmentById(R.id.class_player_container) != null);
        return activity;
    }

    JSONObject seed(String array, int index) throws Exception {
        // Returns the server's own seed object, so reads see what the server has written since,
        // such as a leave_time.
        return server.data("panel").getJSONArray(array).getJSONObject(index);
    }

    /** Posts as another client of the server. */
    void post(String path, String user, String token, String body) throws Exception {
        // Sends a raw form POST with user and token headers, outside the app, and fails unless the
        // server answers 200; the chat test uses it to post as a second member.
        HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("user", user);
        http.setRequestProperty("token", token);
        http.getOutputStream().write(body.getBytes("UTF-8"));
        assertEquals(200, http.getResponseCode());
    }

    @Test
    public void detailShowsTheClassBehindTheGateWithItsOneAction() throws Exception {
        // Logged out: the login screen, and a cancelled login closes the class.
        OnlineClassActivity guest = Robolectric.buildActivity(OnlineClassActivity.class,
                new Intent(context(), OnlineClassActivity.class).putExtra("classId", 3)).setup().get();
        // Without a saved user, setup alone starts the profile screen for a result, and a
        // cancelled result finishes the class activity.
        ShadowActivity.IntentForResult login = shadowOf(guest).getNextStartedActivityForResult();
        assertEquals(ProfileActivity.class.getName(), login.intent.getComponent().getClassName());
        shadowOf(guest).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertTrue(guest.isFinishing());
        // Logged in with an incomplete profile: the complete-profile dialog, and no request.
        loginAs(7, "token-of-sara");
        Robolectric.buildActivity(OnlineClassActivity.class, new Intent(context(), OnlineClassActivity.class)
                .putExtra("classId", 3)).setup();
        // The trailing space in the match lets only the bare v1/onlineclass path count, not longer
        // paths that start with it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(server.log.stream().noneMatch(line -> line.contains("v1/onlineclass ")));

        loginSara();
        OnlineClassActivity activity = open(3);
        assertEquals("Chemistry review", activity.getTitle().toString());
        assertTrue(text(activity, R.id.class_provider_name).contains("Parsa Online"));
        assertTrue(text(activity, R.id.class_support_contact).contains("hello@parsa.example"));
        assertEquals("The periodic table.", text(activity, R.id.class_description));
        // The expected time is built with the app's own date formatter, so the check does not
        // depend on calendar text.
        assertTrue(text(activity, R.id.class_time_info).contains(AppUtils.formatPersianDate(activity,
                OnlineClass.parseDate("2099-02-01 10:00:00"))));
        // Not bought: buy, through the purchase screen.
        assertEquals("Buy", action(activity));
        activity.findViewById(R.id.class_purchase_btn).performClick();
        ShadowActivity.IntentForResult purchase = shadowOf(activity).getNextStartedActivityForResult();
        // Purchase uses request code 101 and carries the item type, the class id 3 and a callback
        // link built from the class's slug.
        assertEquals(101, purchase.requestCode);
        assertEquals(PurchaseActivity.class.getName(), purchase.intent.getComponent().getClassName());
        assertEquals("onlineclass", purchase.intent.getStringExtra("purchaseType"));
        assertEquals(3, purchase.intent.getIntExtra("purchaseItemId", 0));
        assertEquals("learnapp://onlineclass/chemistry-review", purchase.intent.getStringExtra("purchaseCallback"));

        // A free group class before its start: register, then the detail reloads.
        OnlineClassActivity group = open(2);
        group.findViewById(R.id.class_register_btn).performClick();
        waitFor("the registration", () -> group.getString(R.string.class_time_not_started).equals(action(group)));
        // The registration lands as the first onlineClassUsers entry, for user 7.
        assertEquals(7, seed("onlineClassUsers", 0).getInt("user_id"));
    }

    @Test
    public void joinSwapsTheDetailForStreamAndChatAndLeaveCloses() throws Exception {
        loginSara();
        OnlineClassActivity activity = join(1);
        ClassPlayerFragment player = (ClassPlayerFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.class_player_container);
        // After the join, the info container is empty and the chat container holds the messages
        // fragment.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.class_info_container));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.class_chats_container) instanceof ClassMessagesFragment);
        waitFor("the stream", () -> player.playerHelper.mediaItem != null);
        // The stream URL is the server's live path for class 1, resolved against its base URL.
        assertEquals(server.baseUrl() + "panel/live/algebra.m3u8", player.playerHelper.mediaItem.url);
        player.playerView.findViewById(R.id.exo_fullscreen_button).performClick();
        // Full screen hides the chat container entirely.
        assertEquals(View.GONE, activity.findViewById(R.id.class_chats_container).getVisibility());

        // Back in the class later, the joined user may leave.
        OnlineClassActivity again = open(1);
        assertTrue(shown(again, R.id.class_leave_btn));
        again.findViewById(R.id.class_leave_btn).performClick();
        waitFor("leaving", again::isFinishing);
        // Leaving stamps leave_time on the user's entry, and a class opened afterwards no longer
        // shows the leave button.
        assertTrue(seed("onlineClassUsers", 0).has("leave_time"));
        assertTrue(!open(1).findViewById(R.id.class_leave_btn).isShown());
    }

    @Test
    public void chatListsSendsAndGetsMessagesThroughTheSocket() throws Exception {
        loginSara();
        OnlineClassActivity activity = join(1);
        ClassMessagesFragment chat = (ClassMessagesFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.class_chats_container);
        // Class 1 starts with one chat message, and the chat counts as loaded once it is listed.
        waitFor("the chat", () -> chat.messages.size() == 1);
        // Waiting for a client on the presence-OnlineClass.1 room means the app is subscribed
        // before the other member posts, so the post below is delivered to it.
        waitFor("the channel", () -> !PanelApi.socket.getRoomOperations("presence-OnlineClass.1").getClients().isEmpty());

        chat.messageInput.setInputText("Is there homework?");
        chat.messageInput.sendButton.performClick();
        waitFor("own message", () -> chat.messages.size() == 2);
        assertEquals("Is there homework?", chat.messages.get(1).message);
        // Posted as user 8 from outside the app, it arrives as the third message with the sender's
        // name filled in.
        post("panel/v1/onlineclass/chat", "8", "token-of-reza", "online_class_id=1&msg=Page+12");
        waitFor("another member's message", () -> chat.messages.size() == 3);
        assertEquals("Reza Karimi", chat.messages.get(2).userName);

        // The voice button fills the input.
        chat.messageInput.setInputText("");
        // With the input empty, the send button starts speech recognition instead of sending, and
        // the first recognised result is written into the input.
        chat.messageInput.sendButton.performClick();
        ShadowActivity.IntentForResult voice = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.intent.getAction());
        shadowOf(activity).receiveResult(voice.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("see you tomorrow"))));
        assertEquals("see you tomorrow", chat.messageInput.getInputText());

        // A new view of the chat shows the messages it had.
        activity.getSupportFragmentManager().beginTransaction().detach(chat).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(chat).commitNow();
        assertEquals(3, chat.messageList.getAdapter().getItemCount());
    }

    @Test
    public void shareSendsTheClassTextAndLink() {
        loginSara();
        OnlineClassActivity activity;
        synchronized (server) {
            // The server waits while the first frame builds the menu.
            activity = Robolectric.buildActivity(OnlineClassActivity.class,
                    new Intent(context(), OnlineClassActivity.class).putExtra("classId", 1)).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // A final copy for the lambda, since activity is assigned inside the block.
        OnlineClassActivity loaded = activity;
        waitFor("the class", () -> loaded.onlineClass != null);
        // A second 100 ms idle lets the menu catch up with the loaded class.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        assertTrue(bar.getMenu().performIdentifierAction(R.id.action_share, 0));
        // The share starts a chooser whose EXTRA_INTENT is the send intent, carrying the formatted
        // share text, the class link by slug, a blank line and the description.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.classroom_share_text, "Algebra live", "Negin Academy")
                        + "http://learnapp.example/onlineclass/algebra-live\n\nEquations, step by step.",
                send.getStringExtra(Intent.EXTRA_TEXT));
        List<FirebaseAnalytics.LoggedEvent> events = FirebaseAnalytics.getInstance(activity).events;
        // Sharing logs an analytics event whose item id is onlineclass/1.
        assertEquals("onlineclass/1", events.get(events.size() - 1).params.getString(FirebaseAnalytics.Param.ITEM_ID));
    }

    @Test
    public void actionFollowsStateAndTimeWindow() throws Exception {
        loginSara();
        JSONObject theClass = seed("onlineClasses", 0);
        JSONArray entries = server.data("panel").getJSONArray("onlineClassUsers");
        // Dates are fixed: past lies in 2020 while future and far lie in 2099, so every case keeps
        // its window as long as the clock stays between them.
        String past = "2020-01-01 10:00:00", future = "2099-01-01 10:00:00", far = "2099-12-31 10:00:00";
        String buy = "Buy", register = "Register", join = "Join";
        String notStarted = context().getString(R.string.class_time_not_started);
        // type (1 = group), price, start, end, started, registered, the action
        Object[][] cases = {
                {0, 45000, future, far, 0, false, buy},
                {0, 0, future, far, 0, false, notStarted},
                {1, 45000, future, far, 0, false, buy},
                {1, 0, future, far, 0, false, register},
                {1, 0, future, far, 0, true, notStarted},
                {0, 0, past, past, 1, false, context().getString(R.string.class_time_finished)},
                {0, 0, past, far, 0, false, context().getString(R.string.class_cant_start)},
                {0, 45000, past, far, 1, false, buy},
                {0, 0, past, far, 1, false, join},
                {1, 0, past, far, 1, true, join},
                {1, 0, past, far, 1, false, context().getString(R.string.class_time_register_expired)},
        };
        // Each case edits class 1's seed in place, drops the first entry in onlineClassUsers, adds
        // one for user 7 only when the case is registered, and then opens a fresh activity.
        for (Object[] c : cases) {
            theClass.put("type", c[0]).put("price", c[1]).put("start_time", c[2]).put("end_time", c[3]).put("started", c[4]);
            entries.remove(0);
            if ((Boolean) c[5])
                entries.put(StubServer.obj("user_id", 7, "online_class_id", 1, "register_time", past));
            // The case values are the assertion message, so a failure names its row. For example,
            // a free private class before its start shows the not-started status, and a paid
            // running class still shows Buy. A running group class shows Join only when the user
            // is registered, and otherwise shows the registration-expired status.
            assertEquals(Arrays.toString(c), c[6], action(open(1)));
        }
    }

    @Test
    public void linkSlugAndChatSenderNameFallBack() throws Exception {
        // The slug is the link's second path segment; without one the classId extra is used.
        loginSara();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://learnapp.example/onlineclass/physics-workshop"));
        // The manifest's link filter resolves this URL to OnlineClassActivity, and the server log
        // shows the slug sent as a query parameter.
        assertEquals(OnlineClassActivity.class.getName(),
                context().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        assertEquals("Physics workshop", open(link.setClass(context(), OnlineClassActivity.class)).getTitle().toString());
        assertTrue(server.log.stream().anyMatch(line -> line.contains("slug=physics-workshop")));
        // With only one path segment, the classId extra 4 selects the class.
        assertEquals("Biology recap", open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://learnapp.example/onlineclass"))
                .setClass(context(), OnlineClassActivity.class).putExtra("classId", 4)).getTitle().toString());

        // A sender shows by name, else mobile, else e-mail.
        JSONArray chats = server.data("panel").getJSONArray("chats");
        // Each copy is made through toString, so blanking its fields leaves the first seed chat as
        // it was.
        chats.put(new JSONObject(seed("chats", 0).toString()).put("user_name", "").put("user_mobile", "09120000000"));
        chats.put(new JSONObject(seed("chats", 0).toString()).put("user_name", "").put("user_mobile", ""));
        ClassMessagesFragment chat = (ClassMessagesFragment) join(1).getSupportFragmentManager()
                .findFragmentById(R.id.class_chats_container);
        waitFor("the chat", () -> chat.messages.size() == 3);
        RecyclerView.Adapter adapter = chat.messageList.getAdapter();
        List<String> senders = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Rows are created and bound by hand, so every position is read whether or not it
            // would fit on screen.
            RecyclerView.ViewHolder row = adapter.createViewHolder(chat.messageList, 0);
            adapter.bindViewHolder(row, i);
            senders.add(((TextView) row.itemView.findViewById(R.id.message_user_identifier)).getText().toString());
        }
        assertEquals(Arrays.asList("Negin Academy", "09120000000", "support@negin.example"), senders);
    }
}
