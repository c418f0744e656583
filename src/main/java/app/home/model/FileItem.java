/*
 * Holds one file of a product, together with the product id, product title and version text it
 * belongs to. It implements Serializable, so instances can be written with Java serialization.
 */
package app.home.model;

import java.io.Serializable;

public class FileItem implements Serializable {

    public int productId;
    public String productTitle;

    public int id;
    public String title;
    public int type;
    public String link;
    public String originalLink;
    public boolean downloadable;
    public String description;
    public String versionText;
    public String spriteImage;


    public static final String[] TYPE_NAMES = new String[] {"unknown", "jpg", "mp4", "pdf", "mp3", "txt", "other", "zip", "pptx"};

    // constructor
    public FileItem(int productId, String productTitle, String versionText) {
        // Only the owning product data is set here; the file fields are filled in by the caller
        // after construction.
        this.productId = productId;
        this.productTitle = productTitle;
        this.versionText = versionText;

    }
}
