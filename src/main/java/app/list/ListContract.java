package app.list;

/**
 * What a list's adapter calls back: a tap on one item.
 */
public interface ListContract<T> {
    void onItemClicked(T item);
}
