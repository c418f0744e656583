package app.download;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.welmenex.vod.App;
import com.welmenex.vod.download.DownloadService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** The download service and network of the download tests. */
public class DownloadTestSupport {

    /**
     * One service per test, built from the first intent; reset drops it.
     */
    static ServiceController<DownloadService> service;

    /** Releases the app's download manager and cache, as a new process would start without them. */
    public static void reset() {
        // The manager is released before the cache it writes into.
        DownloadController controller = App.downloadController;
        if (controller != null && controller.downloadManager != null)
            controller.downloadManager.release();
        if (controller != null && controller.downloadCache != null)
            ((SimpleCache) controller.downloadCache).release();
        App.downloadController = null;
        service = null;
        try {
            // DownloadService keeps a static map of helpers per service class; left filled, the
            // next test's service would get the released manager.
            Field helpers = com.google.android.exoplayer2.offline.DownloadService.class.getDeclaredField("downloadManagerHelpers");
            helpers.setAccessible(true);
            ((Map<?, ?>) helpers.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A missing field means the library changed and every later test would share state.
            throw new AssertionError(e);
        }
    }

    /** Hands the intents the app sent to DownloadService to the service, as the system would. */
    static void runService(Application app) {
        // Drains every pending start; the loop ends when none is left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null)
                service = Robolectric.buildService(DownloadService.class, intent).create();
            // Flags 0 and start id 1 on every command.
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    /** Robolectric's network is connected but not validated; downloads wait for a validated one. */
    static void validateNetwork(Application app) {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        // The broadcast makes the app's network listeners check the new capabilities.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
