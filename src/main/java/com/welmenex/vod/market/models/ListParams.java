/*
 * Holds the filters for a product listing as nullable strings: in/out pairs for categories, user,
 * persons, tags and special tags, plus sort, bought, price bounds, search, group and bookmark. The
 * same seventeen values travel two ways: by index through the keys table when read from a URI, and
 * as one string array in a fixed order through a Parcel. A filter's position must match in keys,
 * the parcel constructor, writeToParcel and fillFromUri, or values land in the wrong field.
 */
package com.welmenex.vod.market.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

public class ListParams implements Parcelable {
    /**
     * Query-parameter names in field order: fillFromUri reads keys[i] into the field at position
     * i, so index 0 fills inCategories and index 16 fills bookmark.
     */
    public static final String[] keys = {
            "i_categories", "o_categories",
            "i_user", "o_user",
            "i_persons", "o_persons",
            "i_tags", "o_tags",
            "i_sptags", "o_sptags",
            "sort", "bought", "minprice", "maxprice", "search", "group", "bookmark"
    };
    public String inCategories, outCategories;
    public String inUser, outUser;
    public String inPersons, outPersons;
    public String inTags, outTags;
    public String inSptags, outSptags;
    public String sort, bought, minPrice, maxPrice, search, group, bookmark;

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return new ListParams(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new ListParams[size];
        }
    };

    public ListParams() {
    }

    public ListParams(Parcel parcel) {
        // The array must be 17 long to match the array writeToParcel writes, and its slots map
        // back to fields in that same order.
        String[] data = new String[17];
        parcel.readStringArray(data);
        inCategories = data[0];
        outCategories = data[1];
        inUser = data[2];
        outUser = data[3];
        inPersons = data[4];
        outPersons = data[5];
        inTags = data[6];
        outTags = data[7];
        inSptags = data[8];
        outSptags = data[9];
        sort = data[10];
        bought = data[11];
        minPrice = data[12];
        maxPrice = data[13];
        search = data[14];
        group = data[15];
        bookmark = data[16];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Puts value under filterKey only when it is non-null and non-empty. For example, null or ""
     * leaves payload untouched, including any entry already there, while "12" is put.
     */
    public final void putIfNotEmpty(Map<String, String> payload, String filterKey, String value) {
        if (value != null && value.length() > 0) {
            payload.put(filterKey, value);
        }
    }

    /**
     * Takes the filters that the URI's query names by the keys above; the others keep their
     * values.
     */
    public void fillFromUri(Uri uri) {
        inCategories = query(uri, 0, inCategories);
        outCategories = query(uri, 1, outCategories);
        inUser = query(uri, 2, inUser);
        outUser = query(uri, 3, outUser);
        inPersons = query(uri, 4, inPersons);
        outPersons = query(uri, 5, outPersons);
        inTags = query(uri, 6, inTags);
        outTags = query(uri, 7, outTags);
        inSptags = query(uri, 8, inSptags);
        outSptags = query(uri, 9, outSptags);
        sort = query(uri, 10, sort);
        bought = query(uri, 11, bought);
        minPrice = query(uri, 12, minPrice);
        maxPrice = query(uri, 13, maxPrice);
        search = query(uri, 14, search);
        group = query(uri, 15, group);
        bookmark = query(uri, 16, bookmark);
    }

    /**
     * index must lie in 0..16 because it selects the parameter name from keys.
     */
    private static String query(Uri uri, int index, String current) {
        String value = uri.getQueryParameter(keys[index]);
        // A parameter that is present but empty, as in i_tags=, returns "" and so replaces the
        // current value; only a missing parameter keeps it.
        return value != null ? value : current;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written order is the order the Parcel constructor reads back; changing one without the
        // other swaps fields after unparcelling.
        dest.writeStringArray(new String[]{
                inCategories, outCategories, inUser, outUser,
                inPersons, outPersons, inTags, outTags,
                inSptags, outSptags, sort, bought,
                minPrice, maxPrice, search, group, bookmark
        });
    }
}
