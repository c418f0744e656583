/*
 * Basic product data that list screens show and that travels between components through a Parcel.
 * It reads id, title, thumbnail and price from JSON, formats the price with digit grouping, and
 * writes six fields to a parcel in a fixed order that the Parcel constructor reads back in the
 * same order.
 */
package com.welmenex.vod.market.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.welmenex.amoozaa.R;

import app.util.AppUtils;

import java.util.Locale;

import org.json.JSONObject;

public class ProductSimple implements Parcelable {
    public int productId = 0;
    public String thumbnail = null;
    public String title = null;
    /**
     * Not read from JSON; it keeps this default unless set elsewhere and is carried through the
     * parcel.
     */
    public int colorRes = R.color.md_grey800;
    public int price;
    public String priceText;

    public static final Parcelable.Creator<ProductSimple> CREATOR = new Parcelable.Creator() {
        @Override
        public ProductSimple createFromParcel(Parcel parcel) {
            return new ProductSimple(parcel);
        }

        @Override
        public ProductSimple[] newArray(int size) {
            return new ProductSimple[size];
        }
    };

    public void fillFromJson(Context context, JSONObject json) {
        readBasicFields(json);
        // Replaces the plain priceText that readBasicFields just set with the result of
        // AppUtils.convertDigitsToLocale.
        priceText = AppUtils.convertDigitsToLocale(formatPrice(price));
    }

    public void readBasicFields(JSONObject jsonObj) {
        productId = jsonObj.optInt("id");
        title = jsonObj.optString("title");
        thumbnail = jsonObj.optString("thumbnail");
        price = jsonObj.optInt("price");
        // Calling readBasicFields alone leaves priceText in this Locale.US form; only fillFromJson
        // passes it through convertDigitsToLocale.
        priceText = formatPrice(price);
    }

    public ProductSimple() {
    }

    public ProductSimple(Parcel parcel) {
        productId = parcel.readInt();
        thumbnail = parcel.readString();
        title = parcel.readString();
        price = parcel.readInt();
        colorRes = parcel.readInt();
        priceText = parcel.readString();
    }

    public String formatPrice(int price) {
        // Locale.US with %,d groups thousands by commas: 1500000 becomes 1,500,000 and -250 stays
        // -250.
        return String.format(Locale.US, "%,d", price);
    }

    public boolean isFree() {
        // Zero and negative prices both count as free; a missing price reads as 0 through optInt,
        // so it is free too.
        return price <= 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor exactly. Product adds no parcel fields, and
        // CREATOR always builds a ProductSimple, so detail fields do not survive parcelling.
        dest.writeInt(productId);
        dest.writeString(thumbnail);
        dest.writeString(title);
        dest.writeInt(price);
        dest.writeInt(colorRes);
        dest.writeString(priceText);
    }
}
