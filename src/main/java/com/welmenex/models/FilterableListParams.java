/*
 * Holds the nine optional string filters of a list query. It copies the non-empty ones into a
 * request parameter map under their wire keys and carries all of them across Android components as
 * one string array. paramKeys, fillMap, writeToParcel and the Parcel constructor all rely on the
 * same field order, so a new filter must be added in each place at the matching position.
 */
package com.welmenex.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

public class FilterableListParams implements Parcelable
{
    public String iUser;
    public String oUser;
    public String iTags;
    public String oTags;
    public String sort;
    public String bought;
    public String minPrice;
    public String maxPrice;
    public String search;

    /**
     * Index i here is the key for the i-th field in fillMap's order; for example, index 6
     * "minprice" goes with minPrice.
     */
    public static final String[] paramKeys = new String[]{
            "i_user",
            "o_user",
            "i_tags",
            "o_tags",
            "sort",
            "bought",
            "minprice",
            "maxprice",
            "search",
    };

    public FilterableListParams()
    {}

    public void fillMap(Map<String, String> map)
    {
        putIfPresent(map, paramKeys[0], iUser);
        putIfPresent(map, paramKeys[1], oUser);
        putIfPresent(map, paramKeys[2], iTags);
        putIfPresent(map, paramKeys[3], oTags);
        putIfPresent(map, paramKeys[4], sort);
        putIfPresent(map, paramKeys[5], bought);
        putIfPresent(map, paramKeys[6], minPrice);
        putIfPresent(map, paramKeys[7], maxPrice);
        putIfPresent(map, paramKeys[8], search);
    }

    /**
     * null and empty values are left out, so with sort "new" and search "" only the sort key is
     * added. A key already in the map keeps its old value when the new one is empty.
     */
    public final void putIfPresent(Map<String, String> map, String key, String val)
    {
        if (val != null && val.length() > 0)
        {
            map.put(key, val);
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeStringArray(new String[]{
                this.iUser,
                this.oUser,
                this.iTags,
                this.oTags,
                this.sort,
                this.bought,
                this.minPrice,
                this.maxPrice,
                this.search
        });
    }

    private FilterableListParams(Parcel in)
    {
        // The array length must equal the nine entries that writeToParcel writes, because
        // readStringArray fills a preallocated array of matching size.
        String[] values = new String[9];
        in.readStringArray(values);

        this.iUser = values[0];
        this.oUser = values[1];
        this.iTags = values[2];
        this.oTags = values[3];
        this.sort = values[4];
        this.bought = values[5];
        this.minPrice = values[6];
        this.maxPrice = values[7];
        this.search = values[8];
    }

    public static final Creator CREATOR = new Creator()
    {
        @Override
        public Object createFromParcel(Parcel source)
        {
            return new FilterableListParams(source);
        }

        @Override
        public Object[] newArray(int size)
        {
            return new FilterableListParams[size];
        }
    };
}
