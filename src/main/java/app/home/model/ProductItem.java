/*
 * Represents one selectable version of a product, copied from a ProductRef. parseFiles turns a
 * JSON array into FileItem objects stamped with this item's product id, title and version text.
 * The version text is "subtitle - suffix", and suffix starts empty.
 */
package app.home.model;

import static app.util.AppUtils.optStringOrEmpty;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductItem {
    public int productId;
    public String title;
    public String subtitle;
    public String suffix;
    public List<FileItem> files;

    public boolean selected;

    public ProductItem(ProductRef productRef) {
        this.productId = productRef.id;
        this.title = productRef.title;
        this.subtitle = productRef.subtitle;

        this.suffix = "";
    }

    public static  List<FileItem> parseFiles(ProductItem productItem, JSONArray fileArray) {
        List<FileItem> fileList = new ArrayList<>();

        if (fileArray!=null) {
            for (int j = 0; j < fileArray.length(); j++) {
                // With subtitle "HD" and the initial empty suffix, the version text is "HD - ".
                FileItem fileItem = new FileItem(productItem.productId, productItem.title, productItem.subtitle + " - " + productItem.suffix);

                JSONObject fileObj = fileArray.optJSONObject(j);
                if (fileObj != null) {

                    fileItem.id = fileObj.optInt("id");
                    int itemId = fileObj.optInt("item_id");

                    fileItem.title = optStringOrEmpty(fileObj, "title");
                    fileItem.type = fileObj.optInt("type");

                    String itemlink = optStringOrEmpty(fileObj, "link");
                    // original_link defaults to link and is replaced only when the key is present
                    // and not JSON null.
                    String originalLink  = itemlink;

                    // org.json isNull is true both for a missing key and for JSON null, so either
                    // case keeps the link.
                    if (!fileObj.isNull("original_link")) {
                        originalLink = fileObj.optString("original_link", itemlink);
                    }
                    fileItem.link = itemlink;
                    fileItem.originalLink = originalLink;

                    // A file counts as downloadable when downloadable is 1; the check below then
                    // also forces types 1 to 4 to true.
                    fileItem.downloadable = (fileObj.optInt("downloadable") == 1);

                    if (!fileItem.downloadable) {
                        // For example, type 3 with downloadable 0 becomes true, while type 7 with
                        // downloadable 0 stays false.
                        if (fileItem.type == 1 || fileItem.type == 2 || fileItem.type == 3 || fileItem.type == 4) {
                            fileItem.downloadable = true;
                        }
                    }

                    // Empty string, not null, when sprite_image is missing or null.
                    fileItem.spriteImage = "";
                    if (!fileObj.isNull("sprite_image")) {
                        fileItem.spriteImage = fileObj.optString("sprite_image", "");
                    }

                    fileList.add(fileItem);
                }
            }
        }
        return fileList;
    }
}
