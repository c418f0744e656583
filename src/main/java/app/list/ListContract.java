package app.list;

/**
 * Declares no members; it only ties the item type T to implementers.
 */
public interface ListContract<T> {
}
