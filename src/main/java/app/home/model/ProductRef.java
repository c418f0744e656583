/*
 * Refers to a product by id and title. The constructor sets subtitle to empty and does not set
 * versions.
 */
package app.home.model;

import com.welmenex.vod.market.models.Product;

import java.util.List;

public class ProductRef {
    public int sectionId;
    public int id;
    public String title;
    public String subtitle;

    public List<ProductItem> versions;

    // constructor
    public ProductRef(Product product) {
        this.id = product.productId;
        this.title = product.title;
        this.subtitle = "";
    }
}
