/*
 * Checks the classroom screen, opened either by a link or by a classId extra: registering for an
 * upcoming room and joining a running meeting in a custom tab. open builds ClassRoomActivity and
 * waits until its classroom field is set. loginSara and action come from OnlineClassActivityTest.
 * action joins the status line with the text of every visible button, so one string stands for
 * what the screen offers.
 */
package com.welmenex.onlineclass.ui;

import android.content.Intent;
import android.net.Uri;

import com.welmenex.amoozaa.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import support.ServerTest;

import static com.welmenex.onlineclass.ui.OnlineClassActivityTest.action;
import static com.welmenex.onlineclass.ui.OnlineClassActivityTest.loginSara;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ClassRoomActivityTest extends ServerTest {

    static ClassRoomActivity open(Intent intent) {
        ClassRoomActivity activity = Robolectric.buildActivity(ClassRoomActivity.class, intent).setup().get();
        waitFor("the classroom", () -> activity.classroom != null);
        return activity;
    }

    @Test
    public void classroomShowsRegistersAndJoinsTheMeeting() throws Exception {
        loginSara();
        // Opened by its link: an upcoming room, registered for.
        ClassRoomActivity upcoming = open(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://learnapp.example/classroom/math-olympiad")).setClass(context(), ClassRoomActivity.class));
        assertEquals("Math olympiad", upcoming.getTitle().toString());
        assertEquals("Register", action(upcoming));
        upcoming.findViewById(R.id.class_register_btn).performClick();
        // Once registered, the offer turns into the not-started status text, and the server gains
        // a classRoomUsers entry for room 12 at index 1.
        waitFor("the registration", () -> upcoming.getString(R.string.class_time_not_started).equals(action(upcoming)));
        assertEquals(12, server.data("panel").getJSONArray("classRoomUsers").getJSONObject(1).getInt("class_room_id"));

        // A running meeting: join opens its link in a custom tab.
        ClassRoomActivity running = open(new Intent(context(), ClassRoomActivity.class).putExtra("classId", 11));
        assertEquals("Join", action(running));
        running.findViewById(R.id.class_join_btn).performClick();
        // peek leaves the intent in place for the following get; the join starts it for a result
        // with request code 103 and a custom tabs session extra.
        waitFor("the meeting", () -> shadowOf(running).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult tab = shadowOf(running).getNextStartedActivityForResult();
        assertEquals(103, tab.requestCode);
        assertEquals("https://meet.example/rooms/english-conversation", tab.intent.getDataString());
        assertEquals(true, tab.intent.hasExtra("android.support.customtabs.extra.SESSION"));
    }
}
