package support;

import android.content.Context;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs a test under Robolectric with the app's server stand-in started on 127.0.0.1 and the app's
 * address settings pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    /**
     * Set anew before each test, so each test talks to its own server.
     */
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
        // Runs after the server stops, so the next test builds the app's clients afresh instead of
        // reusing ones made against this server.
        Singletons.reset();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Saves a user of the seed data as the logged-in user. */
    protected static void loginAs(int id, String token) {
        // commit writes at once, so the login is stored before the test goes on.
        context().getSharedPreferences("user", 0).edit()
                .putString("id", String.valueOf(id)).putString("_token", token).commit();
    }

    /** The activity's fragment of the type, such as a filter dialog, once it is there. */
    protected static <T extends Fragment> T dialogOf(FragmentActivity activity, Class<T> type) {
        // Fragment transactions run on the main looper, so the looper must be idled before the
        // dialog appears.
        waitFor(type.getSimpleName(), () -> activity.getSupportFragmentManager().getFragments().stream().anyMatch(type::isInstance));
        // waitFor has just seen a match with no looper work since, so get() finds one.
        return type.cast(activity.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get());
    }

    /**
     * Runs the main looper, where Volley answers, until the condition holds (30 s at most). The
     * looper clock goes on with the time waited, as the player's timed work needs.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Wall-clock deadline: idleFor moves the looper clock on each round, so looper time cannot
        // bound the wait.
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > deadline)
                fail("timed out waiting for " + what);
            try {
                // Real sleep gives Volley's network threads time to post their answers to the
                // looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Turns an interrupt into a test failure instead of waiting on.
                throw new AssertionError(e);
            }
        }
    }
}
