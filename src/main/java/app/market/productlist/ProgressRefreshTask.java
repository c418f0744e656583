/*
 * Timer task that posts the adapter's refresh runnable to the adapter's handler each time it
 * fires, so holders update on the handler's thread rather than the timer's.
 */
package app.market.productlist;

import java.util.TimerTask;

public class ProgressRefreshTask extends TimerTask {

    public final ProductFilesAdapter adapter;

    @Override
    public void run() {
        adapter.handler.post(adapter.refreshRunnable);
    }

    public ProgressRefreshTask(ProductFilesAdapter adapter) {
        this.adapter = adapter;
    }

}
