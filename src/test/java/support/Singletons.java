/*
 * Called from ServerTest's @After once the stub server has stopped. Each field is set back to null
 * or false so that the next test's first access builds it anew. Objects that hold threads or
 * resources are stopped or released first, so nothing from one test keeps running into the next.
 */
package support;

import app.core.vod.api.ApiClient;
import app.install.Installer;
import app.message.db.MessageDatabase;
import app.network.RequestQueueManager;
import app.network.cache.CacheManager;
import app.store.InstallationId;
import com.welmenex.vod.App;

/**
 * Clears the app's process-wide singletons between tests, as a new process would start.
 */
public class Singletons {

    public static void reset() {
        // Stops the Volley queue before dropping it, so its dispatcher threads do not keep serving
        // a test that has ended.
        if (RequestQueueManager.queue != null)
            RequestQueueManager.queue.stop();
        RequestQueueManager.queue = null;
        RequestQueueManager.instance = null;
        app.onlineclass.api.PanelApi.instance = null;
        ApiClient.instance = null;
        exam.remote.ExamApi.instance = null;
        // CacheManager keeps a request queue of its own, which is stopped the same way.
        if (CacheManager.instance != null)
            CacheManager.instance.requestQueue.stop();
        CacheManager.instance = null;
        InstallationId.sInstallationId = null;
        Installer.initialized = false;
        app.download.DownloadTestSupport.reset();
        MessageDatabase.instance = null;
        // The controller and its manager may each be absent, so both are checked before release.
        if (App.downloadController != null && App.downloadController.downloadManager != null)
            App.downloadController.downloadManager.release();
        App.downloadController = null;
        // FileProvider keeps its path strategies in a static map keyed by authority; clearing it
        // makes the next test resolve paths again instead of reusing those built for an earlier
        // application.
        org.robolectric.util.ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
    }
}
