/*
 * Keeps an entity's id and integer flags, filled from a JSON object whose optional user_flags
 * member maps numeric string keys to ints.
 */
package app.model;

import android.util.SparseIntArray;

import java.util.Iterator;

import org.json.JSONObject;

public abstract class BaseEntity {
    public int id;
    public SparseIntArray userFlags;

    public BaseEntity() {
        userFlags = new SparseIntArray();
    }

    public BaseEntity(int id) {
        this.id = id;
    }

    public void parseJson(JSONObject json) {
        id = json.optInt("id");
        JSONObject userFlags = json.optJSONObject("user_flags");
        if (userFlags != null) {
            Iterator<String> keys = userFlags.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                try {
                    // A key such as "x" fails to parse and is skipped, so {"3":1,"x":2} stores
                    // only 3 mapped to 1.
                    int key = Integer.valueOf(k);
                    int value = userFlags.optInt(k);
                    this.userFlags.put(key, value);
                } catch (Exception e) {
                    // entries that cannot be stored are skipped
                }
            }
        }
    }
}
