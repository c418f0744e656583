package com.welmenex.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A tag of products (special tags, genres, filter tags): id, name and icon.
 */
public class Tag {

    public int id;
    public String name;
    public String image;

    public void parse(JSONObject json) {
        // Missing keys give 0 and an empty string instead of throwing.
        id = json.optInt("id");
        name = json.optString("name");
        image = json.optString("image");
    }

    /**
     * Entries that are not objects are skipped; a null array gives an empty list.
     */
    public static List<Tag> parseList(JSONArray array) {
        List<Tag> tags = new ArrayList<>();
        // The null check in the loop condition makes a null array give an empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                Tag tag = new Tag();
                tag.parse(json);
                tags.add(tag);
            }
        }
        return tags;
    }
}
