/*
 * Builds a tree of categories from a JSON array. Each object becomes a Category linked to the
 * parent passed in. When its have_child flag is true, its children array is parsed the same way,
 * with the new category as the parent. Only id, name, product_count, have_child and the image
 * inside data are kept on the object; parent_id, user_id and sort_no are read but not stored.
 */
package app.home.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Category {

    public int id;
    public String caption = null;
    public int productCount;
    public String image;

    /**
     * Null for a top-level category; hasParent tests exactly this.
     */
    public Category parent;
    public boolean hasChild;
    /**
     * Stays null unless have_child was true, even when the JSON carries a children array.
     */
    public List<Category> children;

    // constructor
    public Category(Category parent) {
        this.parent = parent;
    }

    public boolean hasParent() {
        return parent != null;
    }

    // parse child list
    public static List<Category> parseList(Context context, Category parent, JSONArray categoryArray) {

        List<Category> categoryList = new ArrayList<>();

        // A null array gives an empty list, never null; entries that are not JSON objects are
        // skipped.
        if (categoryArray!=null) {
            for (int i = 0; i < categoryArray.length(); i++) {

                Category category = new Category(parent);

                JSONObject object = categoryArray.optJSONObject(i);
                if (object != null) {
                    category.id = object.optInt("id");
                    category.caption = object.optString("name");
                    int parentId = object.optInt("parent_id");
                    category.productCount = object.optInt("product_count");
                    int userId = object.optInt("user_id");
                    int sort_no = object.optInt("sort_no");

                    // child data
                    JSONObject data = object.optJSONObject("data");
                    if (data != null) {
                        category.image =data.optString("image");
                    }

                    // child data
                    category.hasChild = object.optBoolean("have_child");
                    if (category.hasChild) {
                        // The recursion goes as deep as the JSON nesting, and each child gets this
                        // category as its parent.
                        category.children = Category.parseList(context, category, object.optJSONArray("children"));
                    }

                    categoryList.add(category);
                }
            }
        }

        return categoryList;
    }
}
