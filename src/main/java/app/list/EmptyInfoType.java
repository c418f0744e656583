/*
 * Kinds of empty-list placeholder; the filterable list passes GENERAL to ViewHelper.showEmptyInfo.
 */
package app.list;

public enum EmptyInfoType {
    GENERAL,
    BLOCKS,
    PERSONS,
    MESSAGES,
    PRODUCTS,
    PURCHASES,
    COMMENTS,
    PHOTOS,
    SEARCH_RESULT,
}
