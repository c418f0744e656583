/*
 * The start command (see README): starts the server stand-in and the app under Robolectric, App
 * and then SplashActivity, follows it to the next screen and prints what each screen shows.
 * With -Dstart.user=<id> it starts as that user of the seed data, else as a guest.
 */
package stubserver;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmenex.vod.SplashActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        System.out.println("Server stand-in at " + server.baseUrl());
        String userId = System.getProperty("start.user");
        if (userId != null) {
            JSONObject user = StubServer.findById(server.data("core").getJSONArray("users"), Integer.parseInt(userId));
            RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).edit()
                    .putString("id", userId).putString("_token", user.getString("token")).commit();
        }

        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int i = 0; i < 3 && screen != null; i++) {
            Intent next = null;
            long deadline = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
                if (next == null)
                    next = shadowOf(screen).getNextStartedActivity();
            }
            print(screen);
            if (next == null || next.getComponent() == null)
                break;
            screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        System.out.println("Requests the server answered:");
        server.log.forEach(line -> System.out.println("  " + line));
        server.stop();
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
    }
}
