package app.update.model;

/**
 * Receives the result of the update check: UpdateTask keeps it in the listener, the App.
 */
public interface UpdateCheckListener {
}
