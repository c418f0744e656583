package app.core.common.billing.iab;

/**
 * What the store's billing service answered when the helper was set up.
 */
public class Inventory {

    /**
     * True only when the bind worked and the service answered 0.
     */
    public boolean success;

    public Inventory(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
