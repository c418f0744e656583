/*
 * Fills a detailed product from a JSON object on top of the basic fields ProductSimple reads.
 * Sections become ProductRef entries, each holding ProductItem versions with their files, and each
 * child is constructed with a link to its parent. Top-level files hang off a separate ProductItem
 * that belongs to no section. Tags and special tags go through parseTags. A missing sections array
 * leaves sections null, while missing tag arrays give empty lists.
 */
package com.welmenex.vod.market.models;

import android.content.Context;

import com.welmenex.models.Tag;

import app.util.AppUtils;
import app.home.model.Category;
import app.home.model.FileItem;
import app.home.model.ProductItem;
import app.home.model.ProductRef;
import app.home.model.Rating;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Product extends ProductSimple {
    public String description;
    public List<ProductRef> sections;
    public List<FileItem> files;
    public List<Category> categories;
    public boolean bookmarked;
    public ArrayList<Tag> tags, sptags;
    public Rating rate;
    public String userName;
    public String image;
    public int views, duration;

    @Override
    public void fillFromJson(Context context, JSONObject json) {
        // Runs first so id, title, thumbnail, price and priceText are set before the detail
        // fields.
        super.fillFromJson(context, json);
        json.optInt("user_id");
        AppUtils.optStringOrEmpty(json, "alt_title");
        AppUtils.optStringOrEmpty(json, "slug");
        json.optInt("type");
        description = AppUtils.optStringOrEmpty(json, "description");
        AppUtils.optStringOrEmpty(json, "short_description");
        // optString yields an empty string, not null, when image is missing.
        image = json.optString("image");
        duration = json.optInt("duration");
        views = json.optInt("views");
        bookmarked = json.optBoolean("bookmarked");
        userName = AppUtils.optStringOrEmpty(json, "user_name");
        AppUtils.optStringOrEmpty(json, "product_type");
        // Built even when rate is missing, in which case Rating receives null.
        rate = new Rating(json.optJSONObject("rate"));
        categories = Category.parseList(context, null, json.optJSONArray("categories"));
        JSONArray sectionsJson = json.optJSONArray("sections");
        // Without a sections array this.sections keeps its current value, null on a new object.
        // Entries that are not objects are skipped, so the list can be shorter than the array.
        if (sectionsJson != null) {
            ArrayList<ProductRef> sections = new ArrayList<>();
            for (int i = 0; i < sectionsJson.length(); i++) {
                // Each section is linked back to this product before its own fields are set.
                ProductRef section = new ProductRef(this);
                JSONObject sectionJson = sectionsJson.optJSONObject(i);
                if (sectionJson != null) {
                    // The section's own "id" is stored as sectionId, and its "product_id" is stored
                    // as id.
                    section.sectionId = sectionJson.optInt("id");
                    // Note the mapping: the section's own "id" goes into sectionId, while id holds
                    // the product_id it points to.
                    section.id = sectionJson.optInt("product_id");
                    section.subtitle = AppUtils.optStringOrEmpty(sectionJson, "title");
                    JSONArray versionsJson = sectionJson.optJSONArray("items");
                    // A section whose items array is missing keeps versions unset instead of an
                    // empty list.
                    if (versionsJson != null) {
                        ArrayList<ProductItem> versions = new ArrayList<>();
                        for (int j = 0; j < versionsJson.length(); j++) {
                            ProductItem version = new ProductItem(section);
                            JSONObject versionJson = versionsJson.optJSONObject(j);
                            if (versionJson != null) {
                                versionJson.optInt("id");
                                versionJson.optInt("section_id");
                                version.suffix = AppUtils.optStringOrEmpty(versionJson, "title");
                                AppUtils.optStringOrEmpty(versionJson, "description");
                                AppUtils.optStringOrEmpty(versionJson, "description_owned");
                                // selected is true only when is_free equals 1; any other number,
                                // or a missing key read as 0 by optInt, gives false.
                                version.selected = versionJson.optInt("is_free") == 1;
                                version.files = ProductItem.parseFiles(version, versionJson.optJSONArray("files"));
                                versions.add(version);
                            }
                        }
                        section.versions = versions;
                    }
                    sections.add(section);
                }
            }
            this.sections = sections;
        }

        // Top-level files get their own ProductItem under a new ProductRef of this product, so
        // they are not attached to any section.
        ProductItem version = new ProductItem(new ProductRef(this));
        files = ProductItem.parseFiles(version, json.optJSONArray("files"));
        tags = parseTags(json.optJSONArray("tags"));
        sptags = parseTags(json.optJSONArray("sptags"));
    }

    /**
     * Always returns a new list, empty for a null array. Entries that are not objects are dropped,
     * so an array of object, number, object gives two tags.
     */
    public static ArrayList<Tag> parseTags(JSONArray jsonArray) {
        ArrayList<Tag> tags = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                Tag tag = new Tag();
                JSONObject tagJson = jsonArray.optJSONObject(i);
                if (tagJson != null) {
                    tag.parse(tagJson);
                    tags.add(tag);
                }
            }
        }
        return tags;
    }
}
