/*
 * Consumes each purchase in list order with blocking calls on whatever thread runs it, then clears
 * the helper's async flag. It delivers all the results in a single post to the handler.
 */
package app.core.common.billing.iab;

import android.os.Handler;

import java.util.List;

/**
 * Consumes the purchases on a worker thread and reports each one to the listeners on the
 * handler's thread.
 */
public class ConsumeTask implements Runnable {

    public BillingHelper helper;
    public List<Purchase> purchases;
    public BillingHelper.ConsumeListener listener;
    public Handler handler;
    public BillingHelper.ConsumeListener multiListener;

    public ConsumeTask(BillingHelper helper, List<Purchase> purchases, BillingHelper.ConsumeListener listener,
                       Handler handler, BillingHelper.ConsumeListener multiListener) {
        this.helper = helper;
        this.purchases = purchases;
        this.listener = listener;
        this.handler = handler;
        this.multiListener = multiListener;
    }

    @Override
    public void run() {
        // Results share the purchases' indexes so the post can pair them.
        boolean[] consumed = new boolean[purchases.size()];
        for (int i = 0; i < consumed.length; i++)
            consumed[i] = helper.consume(purchases.get(i));
        // The flag is cleared before posting, so a listener can already start a new operation.
        helper.flagEndAsync();
        // For each purchase in order, listener comes before multiListener; either may be null and
        // is then skipped.
        handler.post(() -> {
            for (int i = 0; i < consumed.length; i++) {
                if (listener != null)
                    listener.onConsumeFinished(purchases.get(i), consumed[i]);
                if (multiListener != null)
                    multiListener.onConsumeFinished(purchases.get(i), consumed[i]);
            }
        });
    }
}
