/*
 * Renders each home section as one row whose body depends on the section's type, which serves as
 * the view type. At bind time 1 is a horizontal product list, 2 a single featured product, 3 a
 * horizontal image list and 4 a banner pager. A section whose sectionId is -1 gets view type 0 and
 * is left unbound. onCreateViewHolder picks the body layout and holder class, and onBindViewHolder
 * fills the shared header, colours and background image before the type-specific part. Clicks go
 * back to HomeFragment, which must be the listener.
 */
package market.home;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welmenex.amoozaa.R;
import com.tmall.ultraviewpager.UltraViewPager;
import app.util.AppUtils;
import app.home.model.HomeSection;
import androidx.core.widget.ImageViewCompat;
import com.bumptech.glide.Glide;
import app.market.productlist.ProductCardsAdapter;

import java.util.HashMap;
import java.util.List;

public class HomeSectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements ProductCardsAdapter.ProductClickListener,
        SlideAdapter.SlideListener,
        SlidesPagerAdapter.SlideClickListener {

    /**
     * Product card width in pixels, read once; it becomes the list's right padding when a
     * background image is shown.
     */
    public int productItemWidth;
    public List<HomeSection> sections;
    public Context context;
    /**
     * Child adapters keyed by section id, so rebinding a row for the same section reuses the first
     * adapter made for it. The map lives as long as this adapter, and HomeFragment builds a new
     * adapter for each response.
     */
    public HashMap<String, RecyclerView.Adapter<?>> childAdapters;
    public HomeSectionListener listener;

    /**
     * Marker interface with no methods; the click code casts it to HomeFragment.
     */
    public interface HomeSectionListener {
    }

    /**
     * Base row holder over the header, body, background image and More button of the shared
     * section frame.
     */
    public static class SectionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView titleView;
        public View rootView;
        public View headerView;
        public View bodyView;
        public ImageView moreButton;
        public ImageView imageView;
        public HomeSectionListener listener;

        public SectionHolder(final View itemView, HomeSectionListener listener) {
            super(itemView);
            this.listener = listener;
            this.headerView = itemView.findViewById(R.id.market_section_header);
            this.moreButton = itemView.findViewById(R.id.market_section_more_btn);
            this.bodyView = itemView.findViewById(R.id.market_section_body);
            this.imageView = itemView.findViewById(R.id.market_section_image);
            this.titleView = itemView.findViewById(R.id.market_section_title);

            // The More button and the whole row both run onClick.
            moreButton.setOnClickListener(this);
            itemView.setOnClickListener(this);
            this.rootView = itemView;
        }


        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            HomeFragment fragment = (HomeFragment) listener;
            // Reads the fragment's list, which is the same list this adapter binds.
            HomeSection section = fragment.sections.get(position);
            // For type 2, target must be the product id as an integer string, because parseInt
            // throws otherwise.
            if (section.type == 2) {
                // Open the featured product in a `ProductActivity`
                int productId = Integer.parseInt(section.target);
                fragment.openProduct(productId, section.product.title, section.product.thumbnail);
            } else {
                String target;
                // Type 1 appends target as the query string of the fixed shop products address;
                // every other type uses target as the whole link.
                if (section.type == 1) {
                    target = "http://shop.example/products?" + section.target;
                } else {
                    target = section.target;
                }
                AppUtils.openLink(fragment.getContext(), target, section.title);
            }
            // Section clicks are logged as FeaturedClick with Target Block, while product clicks
            // through openProduct log Target Product.
            Bundle bundle = new Bundle();
            bundle.putString("Target", "Block");
            fragment.getAnalytics().logEvent("FeaturedClick", bundle);
        }

    }

    public static class ProductsSectionHolder extends SectionHolder {
        public RecyclerView itemList;

        public ProductsSectionHolder(final View itemView, HomeSectionListener listener) {
            super(itemView, listener);
            itemList = itemView.findViewById(R.id.market_section_items);
            // Null checked, so a layout without the item list still gets a holder.
            if (itemList != null) {
                itemList.setHasFixedSize(true);
                itemList.setNestedScrollingEnabled(false);
                // Taps on the list area also open the section's target.
                itemList.setOnClickListener(this);
            }
        }
    }

    public static class SlidesSectionHolder extends SectionHolder {
        public UltraViewPager pager;

        public SlidesSectionHolder(final View itemView, HomeSectionListener listener) {
            super(itemView, listener);
            pager = itemView.findViewById(R.id.pager);
        }
    }


    public HomeSectionAdapter(Context context, List<HomeSection> sections, HomeSectionListener listener) {
        this.context = context;
        this.sections = sections;
        this.listener = listener;
        this.childAdapters = new HashMap<>();
        this.productItemWidth = context.getResources().getDimensionPixelSize(R.dimen.product_item_width);
    }

    @Override
    public int getItemCount() {
        return sections != null ? sections.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        SectionHolder holder = (SectionHolder) viewHolder;
        // View type 0, given to sectionId -1, has nothing to bind.
        if (holder.getItemViewType() <= 0) return;

        HomeSection section = sections.get(position);
        String holderId = String.valueOf(section.sectionId);

        holder.headerView.setVisibility(section.title.length() < 1 ? View.GONE : View.VISIBLE);
        holder.titleView.setText(section.title);
        // A titleColor of 0 means none. The title and the More icon then fall back to the
        // platform's primary light text colour, set explicitly so that a recycled row drops the
        // previous section's colour.
        if (section.titleColor != 0) {
            holder.titleView.setTextColor(section.titleColor);
            ImageViewCompat.setImageTintList(holder.moreButton, ColorStateList.valueOf(section.titleColor));
        } else {
            holder.titleView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
            ImageViewCompat.setImageTintList(holder.moreButton, ColorStateList.valueOf(context.getResources().getColor(android.R.color.primary_text_light)));
        }
        // Without a section colour the background is cleared, so a recycled row drops the
        // previous colour.
        if (section.bgColor != 0) {
            holder.rootView.setBackgroundColor(section.bgColor);
        } else {
            holder.rootView.setBackground(null);
        }

        boolean hasImage = section.bgImage.length() > 0;
        // Clearing the drawable when there is no image stops a recycled row from showing the
        // previous section's picture.
        if (hasImage) {
            Glide.with(context)
                    .load(section.bgImage)
                    .into(holder.imageView);
        } else {
            holder.imageView.setImageDrawable(null);
        }

        // Make the "More" Button visible by default
        holder.moreButton.setVisibility(View.VISIBLE);

        RecyclerView.Adapter<?> childAdapter = null;
        switch (holder.getItemViewType()) {
            // Shows at most ten products: 25 products give the first 10, and 4 give all 4.
            case 1:
                // Products List
                childAdapter =
                        new ProductCardsAdapter(context,
                                section.products.subList(0, Math.min(section.products.size(), 10)),
                                this,
                                ProductCardsAdapter.FooterType.PRODUCT_FOOTER_NONE);
                break;
            // No child adapter here; the product's name, HTML description and image fill the body
            // directly.
            case 2:
                // Single Product Large Item
                AppUtils.setTextViewById(holder.bodyView, R.id.product_name, section.product.title);
                AppUtils.setTextViewById(holder.bodyView, R.id.product_desc, Html.fromHtml(section.product.description));
                ImageView imageView = holder.bodyView.findViewById(R.id.product_image_small);
                Glide.with(context).load(section.product.thumbnail).into(imageView);
                break;
            // Image links reuse the horizontal list. The More button is hidden here, which is why
            // it is reset to visible above.
            case 3:
                // Image List
                childAdapter = new SlideAdapter(context, section.links, this);
                holder.moreButton.setVisibility(View.GONE);
                break;
            // A new pager adapter is made on each bind, over the section's links.
            case 4:
                // Slides (banners)
                ((SlidesSectionHolder) holder).pager.setAdapter(new SlidesPagerAdapter(context, section.links, this));
                break;
        }

        // Only cases 1 and 3 set a child adapter, and onCreateViewHolder makes a
        // ProductsSectionHolder for both, so the cast below holds.
        if (childAdapter != null) {
            RecyclerView itemList = ((ProductsSectionHolder) holder).itemList;
            // Horizontal with reverse layout, so items are laid out starting from the end side.
            itemList.setLayoutManager(new LinearLayoutManager(null, LinearLayoutManager.HORIZONTAL, true));
            itemList.setPadding(0, 0, hasImage ? productItemWidth : 0, 0);

            AppUtils.setLayoutDirectionLtr(itemList);

            // If the adapter is not set before, create it; either way, reset it
            if (!childAdapters.containsKey(holderId)) {
                // A child adapter built earlier in this bind is dropped when one is already stored
                // for this section.
                childAdapters.put(holderId, childAdapter);
            }
            itemList.setAdapter(childAdapters.get(holderId));

            // Center the image when the list is empty
            ImageView imageView = holder.imageView;
            if (itemList.getAdapter().getItemCount() < 1) {
                itemList.setVisibility(View.GONE);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                itemList.setVisibility(View.VISIBLE);
                imageView.setScaleType(ImageView.ScaleType.FIT_END);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SectionHolder holder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View contentView = inflater.inflate(R.layout.market_home_section, parent, false);
        ViewGroup wrapperView = contentView.findViewById(R.id.market_section_root);

        // Every row uses the market_home_section frame; the view type only decides which body
        // layout goes into its market_section_root.
        switch (viewType) {
            // Type 2 adds the featured product body, then falls through to default for a plain
            // SectionHolder. Default on its own, as for view type 0, leaves the frame without a
            // body.
            case 2:
                inflater.inflate(R.layout.home_section_featured_product, wrapperView, true);
            default:
                holder = new SectionHolder(contentView, listener);
                break;
            // Types 1, 5 and 6 share the product list layout and holder.
            case 1:
            case 5:
            case 6:
                inflater.inflate(R.layout.home_section_products_list, wrapperView, true);
                holder = new ProductsSectionHolder(contentView, listener);
                break;
            case 3:
                inflater.inflate(R.layout.home_section_images_list, wrapperView, true);
                holder = new ProductsSectionHolder(contentView, listener);
                break;
            case 4:
                inflater.inflate(R.layout.market_slides_pager, wrapperView, true);
                holder = new SlidesSectionHolder(contentView, listener);
                break;
        }

        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // A sectionId of -1 overrides the section's type with view type 0.
        return (sections.get(position).sectionId == -1 ? 0 : sections.get(position).type);
    }

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * Product card clicks go to HomeFragment.openProduct, which starts the product screen and logs
     * the click.
     */
    @Override
    public void onProductClick(int productId, String productName, String productImage) {
        ((HomeFragment) this.listener).openProduct(productId, productName, productImage);
    }
}
