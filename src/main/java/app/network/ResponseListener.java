/*
 * Called when the retry button of ConnectionErrorFragment is clicked.
 */
package app.network;

public interface ResponseListener {
    void onRetry();
}
