package support;

import app.network.RequestQueueManager;

/**
 * Clears the app's process-wide singletons between tests, as a new process would start.
 */
public class Singletons {

    public static void reset() {
        if (RequestQueueManager.queue != null)
            RequestQueueManager.queue.stop();
        RequestQueueManager.queue = null;
        RequestQueueManager.instance = null;
        app.download.DownloadTestSupport.reset();
    }
}
