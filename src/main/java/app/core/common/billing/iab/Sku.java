package app.core.common.billing.iab;

public class Sku {

    /** Kind of store item: one-time, consumable products. */
    public enum Type {
        /**
         * The only type; it matches BillingHelper's "inapp" item type.
         */
        INAPP
    }
}
