/*
 * Covers the message inbox and message screens against the service server. It checks fetching and
 * listing, the empty state, open and link-open reports, competition and survey answers, and how a
 * stored row maps to a Message. A listener on the CacheManager request queue counts finished
 * requests. openInbox waits until that count grows past its value from before setup, so a list is
 * read only after a reply has been handled. Tests open the inbox before openMessage, so the
 * fetched messages are there for MessageActivity to load by messageId.
 */
package com.welmenex.service.pull.ui;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.welmenex.amoozaa.R;
import com.welmenex.vod.MainActivity;
import com.welmenex.vod.profile.ProfileActivity;

import app.message.model.Message;
import app.message.receiver.MessageLinkReceiver;
import app.profile.NetworkUtils;
import app.network.cache.CacheManager;
import app.store.InstallationId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServer;
import support.ServerTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessagesTest extends ServerTest {

    /**
     * The controller of the most recently opened inbox, kept so a test can pause, restart or
     * destroy it.
     */
    private ActivityController<MessagesDbActivity> inbox;
    /**
     * Atomic because the queue's listener writes it while polling conditions read it.
     */
    private final AtomicInteger answered = new AtomicInteger();

    @Before
    public void countAnswers() {
        // Each request to the message server, once its reply has been handled.
        CacheManager.getInstance(context()).getRequestQueue(true).addRequestFinishedListener(request -> answered.incrementAndGet());
    }

    /** Opens the inbox and waits until it has handled what the server sent. */
    private RecyclerView openInbox() {
        return openInbox(new Intent(context(), MessagesDbActivity.class));
    }

    private RecyclerView openInbox(Intent intent) {
        // The count is taken before setup, so a reply finished during setup still counts.
        int before = answered.get();
        inbox = Robolectric.buildActivity(MessagesDbActivity.class, intent).setup();
        waitFor("the fetched messages", () -> answered.get() > before);
        return inbox.get().findViewById(R.id.base_list);
    }

    private static View row(RecyclerView list, int position) {
        // Lays the list out at 480 by 1600 so the holders exist; a position that is not laid out
        // has no holder, and itemView would then fail.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private MessageActivity openMessage(int id) {
        Intent intent = new Intent(context(), MessageActivity.class).putExtra("messageId", id);
        return Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
    }

    private JSONArray recorded(String list) throws Exception {
        return server.data("service").getJSONArray(list);
    }

    @Test
    public void drawerOpensTheInboxWhichFetchesTheNewMessagesOnceAndListsThemNewestFirst() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.main_navigation)).getMenu().performIdentifierAction(R.id.drawer_messages, 0);
        // The drawer item starts the inbox, and that very intent is passed on, so the inbox opens
        // as the drawer asked.
        RecyclerView list = openInbox(shadowOf(main).getNextStartedActivity());
        assertEquals(3, list.getAdapter().getItemCount());
        View newest = row(list, 0);
        assertEquals("Weekly quiz", text(newest, R.id.message_title));
        assertEquals("Answer two questions and win", text(newest, R.id.message_headline));
        assertEquals("Today", text(newest, R.id.message_time));
        ImageView thumb = newest.findViewById(R.id.message_thumb_image);
        // The thumbnail counts as loaded once its drawable no longer comes from the placeholder
        // resource.
        waitFor("the thumbnail", () -> thumb.getDrawable() != null
                && shadowOf(thumb.getDrawable()).getCreatedFromResId() != R.drawable.image_placeholder);
        assertEquals("Welcome", text(row(list, 2), R.id.message_title));
        // The inbox is destroyed so the second fetch comes from a new activity.
        inbox.pause().stop().destroy();

        // The server has nothing new for this installation: the same three rows.
        assertEquals(3, openInbox().getAdapter().getItemCount());
    }

    @Test
    public void emptyInboxShowsItsEmptyState() throws Exception {
        // Emptying the seed's messages makes the fetch return none.
        server.data("service").put("messages", new JSONArray());
        assertEquals(0, openInbox().getAdapter().getItemCount());
        TextView empty = inbox.get().findViewById(R.id.list_empty_info);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No messages yet", empty.getText().toString());
    }

    @Test
    public void tappingAMessageShowsItReportsTheOpenAndDimsItInTheInbox() throws Exception {
        RecyclerView list = openInbox();
        // Row 2 is the oldest of the three, Welcome, because the list is newest first.
        row(list, 2).performClick();
        Intent intent = shadowOf(inbox.get()).getNextStartedActivity();
        // The inbox is only paused and stopped, so the restart and resume below bring it back with
        // the message marked as opened.
        inbox.pause().stop();
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();

        assertEquals("Welcome", activity.getTitle().toString());
        assertEquals("Hello! Ten free courses are waiting for you.", text(activity.getWindow().getDecorView(), R.id.message_body).trim());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.message_link_btn).getVisibility());
        ImageView image = activity.findViewById(R.id.message_full_image);
        waitFor("the image", () -> image.getDrawable() != null);
        waitFor("the open report", () -> server.data("service").optJSONArray("opens").length() == 1);
        // The open report carries the message id and this installation's id.
        JSONObject open = recorded("opens").getJSONObject(0);
        assertEquals(1, open.getInt("message_id"));
        assertEquals(InstallationId.getInstallationId(context()), open.getString("installation_id"));

        inbox.restart().resume();
        // The opened row is drawn at 0.75 alpha, while an unopened one stays fully opaque.
        assertEquals(0.75f, row(list, 2).getAlpha(), 0);
        assertEquals(1f, row(list, 1).getAlpha(), 0);
    }

    @Test
    public void linkButtonOpensTheLinkAndReportsIt() throws Exception {
        // Robolectric registers no manifest receivers here: register the one the manifest declares.
        Intent toReceiver = new Intent().setClassName(context(), MessageLinkReceiver.class.getName());
        // The receiver's class name is taken from the first receiver the package manager lists for
        // that component, then instantiated by reflection.
        ActivityInfo declared = context().getPackageManager().queryBroadcastReceivers(toReceiver, 0).get(0).activityInfo;
        context().registerReceiver((BroadcastReceiver) Class.forName(declared.name).newInstance(), new IntentFilter());
        openInbox();
        openMessage(1).findViewById(R.id.message_link_btn).performClick();
        // Idling the main looper delivers the link broadcast, and the VIEW intent is then started
        // from the application context.
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf((Application) context()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://learnapp.example/free", view.getDataString());
        waitFor("the link-open report", () -> server.data("service").optJSONArray("link_opens").length() == 1);
        assertEquals(1, recorded("link_opens").getJSONObject(0).getInt("message_id"));
    }

    @Test
    public void competitionAnswersNeedALoginAndGoToTheServer() throws Exception {
        openInbox();
        MessageActivity activity = openMessage(3);
        // Without a saved user, the submit starts the profile screen with the competition-submit
        // login reason instead of sending.
        activity.findViewById(3111).performClick();
        activity.findViewById(3122).performClick();
        activity.findViewById(R.id.message_competition_submit).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(NetworkUtils.LoginReason.POR_COMPETITION_SUBMIT, login.getSerializableExtra("loginReason"));

        loginAs(7, "token-of-sara");
        activity.findViewById(R.id.message_competition_submit).performClick();
        // After loginAs, the same submit sends: a progress dialog shows, and the server's verdict
        // appears as a toast.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor("the server's answer", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("answers are right"));
        JSONObject answers = recorded("competition_answers").getJSONObject(0);
        assertEquals(7, answers.getInt("user_id"));
        assertEquals(31, answers.getInt("competition_id"));
    }

    @Test
    public void surveyAnswerGoesToTheServer() throws Exception {
        openInbox();
        MessageActivity activity = openMessage(2);
        activity.findViewById(212).performClick();
        activity.findViewById(R.id.message_survey_submit).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor("the server's answer", () -> "Thank you for your answer".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The recorded survey answer holds the tapped choice's id.
        assertEquals(212, recorded("survey_answers").getJSONObject(0).getInt("choice_id"));
    }

    @Test
    public void storedRowBecomesTheMessageColumnByColumn() {
        // Opening the inbox first stores the messages that MessageActivity then loads by id.
        openInbox();
        Message quiz = openMessage(3).message;
        assertEquals(3, quiz.id);
        assertEquals("Weekly quiz", quiz.title);
        assertEquals("Answer two questions and win", quiz.headline);
        assertEquals("<p>Win a month of free lessons.</p>", quiz.content);
        assertEquals(server.baseUrl() + "service/files/quiz.png", quiz.image);
        assertEquals(server.baseUrl() + "service/files/quiz-thumb.png", quiz.thumb);
        assertEquals("http://learnapp.example/quiz", quiz.link);
        assertEquals(31, quiz.competition.id);
        // Questions and choices keep the server's order; the second choice of the second question
        // reads Tehran.
        assertEquals("Tehran", quiz.competition.questions.get(1).choices.get(1).optionText);
        assertNull(quiz.survey);

        Message survey = openMessage(2).message;
        assertEquals("Next course", survey.survey.title);
        assertEquals(212, survey.survey.choices.get(1).optionId);
        // Message 3 has no survey, and message 2 has no competition.
        assertNull(survey.competition);
    }

    @Test
    public void unansweredQuestionsStopTheSubmission() {
        openInbox();
        loginAs(7, "token-of-sara");
        MessageActivity quiz = openMessage(3);
        quiz.findViewById(3111).performClick();
        // Only one quiz question is answered, so the submit shows the prompt toast; the survey
        // submitted with no choice does the same.
        quiz.findViewById(R.id.message_competition_submit).performClick();
        assertEquals("Please answer every question", text(ShadowToast.getLatestToast().getView(), R.id.toast_text));

        ShadowToast.reset();
        openMessage(2).findViewById(R.id.message_survey_submit).performClick();
        assertEquals("Please answer every question", text(ShadowToast.getLatestToast().getView(), R.id.toast_text));
        // Both screens' open reports went out before the submit buttons were tapped.
        waitFor("the open reports", () -> server.data("service").optJSONArray("opens").length() == 2);
        // No request has a /result/ path, so neither submission went out.
        assertTrue(server.log.stream().noneMatch(line -> line.contains("/result/")));
    }

    @Test
    public void answersAreSentAsJson() {
        // A concurrent map, since the route handlers fill it while the test polls its size.
        Map<String, Map<String, String>> sent = new ConcurrentHashMap<>();
        for (String path : new String[]{"result/competition", "result/survey"})
            server.route(StubServer.SERVICE, "POST", path, request -> {
                sent.put(path, request.form);
                return StubServer.Response.ok(StubServer.obj("status", true));
            });
        openInbox();
        loginAs(7, "token-of-sara");
        MessageActivity quiz = openMessage(3);
        quiz.findViewById(3112).performClick();
        quiz.findViewById(3121).performClick();
        quiz.findViewById(R.id.message_competition_submit).performClick();
        MessageActivity survey = openMessage(2);
        survey.findViewById(211).performClick();
        survey.findViewById(R.id.message_survey_submit).performClick();
        waitFor("both answers", () -> sent.size() == 2);

        Map<String, String> competition = sent.get("result/competition");
        // The answers arrive as one JSON text in the string field: the message and competition ids
        // as strings, then each question paired with its chosen choice id in question order.
        assertEquals("{\"message_id\":\"3\",\"competition_id\":\"31\",\"choices\":[{\"question_id\":311,\"choice_id\":3112},"
                + "{\"question_id\":312,\"choice_id\":3121}]}", competition.get("string"));
        assertEquals("{\"message_id\":\"2\",\"survey_id\":\"21\",\"choice_id\":211}", sent.get("result/survey").get("string"));
        // Both forms carry the installation id and user 7's id and token beside the JSON.
        for (Map<String, String> form : sent.values()) {
            assertEquals(InstallationId.getInstallationId(context()), form.get("installation_id"));
            assertEquals("7", form.get("user"));
            assertEquals("token-of-sara", form.get("token"));
        }
    }
}
