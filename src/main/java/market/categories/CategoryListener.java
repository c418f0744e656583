package market.categories;

/**
 * Notified when the categories could not be loaded.
 */
public interface CategoryListener {
    /**
     * Called for request errors other than a server error, before the empty view is shown.
     */
    void onRequestFailed();
}
