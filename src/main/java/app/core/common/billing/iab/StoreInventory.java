/*
 * An empty type with no fields or methods.
 */
package app.core.common.billing.iab;

public class StoreInventory {
}
