/*
 * Binds a list of products to cards in a RecyclerView and reports taps back through a click
 * listener. The footer type is fixed at construction and chooses both the inflated layout and how
 * a card is filled. With no footer, the product colour becomes the name's background. For the
 * price footer a price line is filled, and in either footer case the colour becomes the image
 * placeholder. Each holder keeps the same list reference as the adapter and a transition name read
 * from resources, so a tap resolves its product by adapter position and tags the thumbnail before
 * calling the listener.
 */
package app.market.productlist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welmenex.amoozaa.R;
import com.welmenex.vod.market.models.ProductSimple;

import config.build.AppConstants;
import com.bumptech.glide.util.Preconditions;
import android.graphics.drawable.Drawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;

import java.util.List;

public class ProductCardsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  public interface ProductClickListener {
    /**
     * Receives the tapped product's id, title and thumbnail link, taken from the item at the
     * holder's adapter position when the tap happens.
     */
    void onProductClick(int productId, String displayName, String imageLink);
  }

  public enum FooterType {
    PRODUCT_FOOTER_NONE,
    PRODUCT_FOOTER_PRICE,
    PRODUCT_FOOTER_OCCUPATION
  }

  /**
   * Every holder created here shares this list by reference, so the list must change in step with
   * adapter notifications or a click resolves the wrong item.
   */
  public List<ProductSimple> products;
  public ProductClickListener listener;
  public Context context;
  /**
   * Read by both onCreateViewHolder and onBindViewHolder, so changing it after holders exist would
   * bind views against a layout inflated for the other footer type.
   */
  public FooterType footerType;
  public String transitionName;

  public ProductCardsAdapter(Context context,
                             List<ProductSimple> products,
                             ProductClickListener listener,
                             FooterType footerType) {
    this.context = context;
    this.products = products;
    this.listener = listener;
    this.footerType = footerType;
    // Resolved once here so every holder can set the same shared-element transition name on tap.
    this.transitionName = context.getString(R.string.transition_product_thumb_image);
  }

  @Override
  @SuppressLint("ClickableViewAccessibility")
  public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
    final ProductCardHolder cardHolder = (ProductCardHolder) holder;
    final ProductSimple product = products.get(position);

    cardHolder.nameView.setText(product.title);

    // Glide ties the load to the context's lifecycle. into() is called only inside the branches
    // below, so each branch can first add its own options.
    RequestBuilder<Drawable> resBuilder = Glide.with(context)
      .load(product.thumbnail);

    DrawableTransitionOptions transition = new DrawableTransitionOptions();
    // Cross-fade of 300 ms from the placeholder or previous image to the loaded thumbnail.
    DrawableCrossFadeFactory crossFade = new DrawableCrossFadeFactory.Builder(300).build();
    // Glide's Preconditions throws a NullPointerException with this message if the value is null.
    Preconditions.checkNotNull(crossFade, "Argument must not be null");
    transition.transition(crossFade);
    Preconditions.checkNotNull(transition, "Argument must not be null");
    resBuilder.transition(transition);

    if (footerType == FooterType.PRODUCT_FOOTER_NONE) {
      // Without a footer the product colour sits behind the name instead of serving as an image
      // placeholder.
      cardHolder.nameView.setBackgroundResource(product.colorRes);
      resBuilder.into(cardHolder.iconView);

      boolean flag = AppConstants.enabled;

    } else {

      if (footerType == FooterType.PRODUCT_FOOTER_PRICE) {
        // A price of zero or below shows the free label without the coin icon. For example, price
        // 0 takes the else branch and clears the left drawable, which also removes a coin icon
        // left on a recycled holder.
        if (product.price > 0) {
          cardHolder.priceView.setText(product.priceText);

          cardHolder.priceView.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.coins, 0, 0, 0);
        } else {
          cardHolder.priceView.setText(
            context.getString(R.string.product_price_free));

          cardHolder.priceView.setCompoundDrawablesWithIntrinsicBounds(
            0, 0, 0, 0);
        }

      } else if (footerType == FooterType.PRODUCT_FOOTER_OCCUPATION) {
      }

      // In both footer cases the product colour fills the image until the thumbnail loads.
      resBuilder.placeholder(product.colorRes)
        .into(cardHolder.iconView);
    }

  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Must pick the same layout kind that onBindViewHolder assumes; the priceless layout is used
    // with no footer, when priceView is not written.
    int layoutRes = footerType == FooterType.PRODUCT_FOOTER_NONE ?
      R.layout.products_card_item_priceless : R.layout.products_card_item;
    View root = LayoutInflater.from(parent.getContext()).inflate(
      layoutRes, parent, false);
    return new ProductCardHolder(root, listener, products, transitionName);
  }

  @Override
  public int getItemCount() {
    // A null list counts as empty, so onBindViewHolder is never asked to read from it.
    return products != null ? products.size() : 0;
  }

  @Override
  public int getItemViewType(int position) {
    // The first item reports a different view type, but onCreateViewHolder ignores viewType, so
    // both types inflate the same layout.
    return position == 0 ? 0 : 1;
  }

  /**
   * Caches the card's views and forwards taps anywhere on the card to the listener.
   */
  public static class ProductCardHolder extends RecyclerView.ViewHolder
    implements View.OnClickListener {

    public View itemView;
    public ImageView iconView;
    public TextView nameView;
    public TextView priceView;
    public ProductClickListener listener;
    public List<ProductSimple> products;

    public String transitionName;

    @Override
    public void onClick(View view) {
      // setTransitionName exists only from API 21, so older devices skip the shared-element tag.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        iconView.setTransitionName(transitionName);
      }

      int position = getAdapterPosition();
      // NO_POSITION means the holder is no longer bound to an item, so a click during removal or a
      // layout pass is ignored.
      if (position == RecyclerView.NO_POSITION) return;

      ProductSimple product = products.get(position);
      listener.onProductClick(product.productId, product.title, product.thumbnail);
    }

    @SuppressLint("ClickableViewAccessibility")
    public ProductCardHolder(View itemView, ProductClickListener listener,
                             List<ProductSimple> products,
                             String transitionName) {
      super(itemView);

      this.products = products;
      this.itemView = itemView;
      this.iconView = itemView.findViewById(R.id.item_icon);
      this.nameView = itemView.findViewById(R.id.item_name);
      TextView rateView = itemView.findViewById(R.id.item_imdb_rate);
      this.priceView = itemView.findViewById(R.id.item_price);
      ImageView hdBadgeView = itemView.findViewById(R.id.item_hd_badge);
      this.listener = listener;
      this.transitionName = transitionName;

      // The whole card is the click target, and onClick looks up the product at click time, not at
      // bind time.
      itemView.setOnClickListener(this);
    }

  }

}
