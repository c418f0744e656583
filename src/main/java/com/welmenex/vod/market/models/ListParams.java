package com.welmenex.vod.market.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

/**
 * Filter set for product lists, passed between screens as a Parcelable. The 17 fields are written
 * and read by position, so writeToParcel, the Parcel constructor and keys must keep the same
 * order.
 */
public class ListParams implements Parcelable {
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
        // Must be sized exactly as many strings as writeToParcel writes. Parcel.readStringArray
        // fails when the lengths differ.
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
     * Adds the value only when it is non-null and non-empty, so blank filters are left out of the
     * payload instead of being sent as empty strings.
     */
    public final void putIfNotEmpty(Map<String, String> payload, String filterKey, String value) {
        if (value != null && value.length() > 0) {
            payload.put(filterKey, value);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(new String[]{
                inCategories, outCategories, inUser, outUser,
                inPersons, outPersons, inTags, outTags,
                inSptags, outSptags, sort, bought,
                minPrice, maxPrice, search, group, bookmark
        });
    }
}
