/*
 * Binds category rows and handles their clicks. Each row shows a caption, a product count, an
 * image, and an expand arrow when the category has children. Clicking a row with children steps
 * the CategoriesFragment into that category; any other row opens CategoryActivity for it. The
 * click handler reads the fragment's categories field rather than this adapter's list, so the two
 * must be the same list, which showCategories ensures.
 */
package market.categories;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welmenex.amoozaa.R;
import com.welmenex.vod.market.category.CategoryActivity;
import app.util.AppUtils;
import app.home.model.Category;
import com.bumptech.glide.Glide;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Context context;
    public List<Category> categories;
    public LayoutInflater inflater;
    public CategoryClickListener listener;


    public CategoryAdapter(Context context, List<Category> categories, CategoryClickListener clickListener) {
        this.context = context;
        this.categories = categories;
        this.listener = clickListener;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return categories != null ? categories.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        CategoryViewHolder holder = (CategoryViewHolder) viewHolder;
        Category category = categories.get(position);
        holder.captionView.setText(category.caption);
        AppUtils.setTextOrHide(holder.countView, context.getString
                (R.string.category_products_count, category.productCount));
        // The placeholder covers the load, so a recycled row does not keep showing the previous
        // row's icon.
        Glide.with(context)
                .load(category.image)
                .placeholder(R.drawable.image_placeholder)
                .into(holder.iconView);
        // Set both ways because rows are recycled.
        holder.arrowView.setVisibility(category.hasChild ? View.VISIBLE : View.GONE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.cat_row, parent, false);
        return new CategoryViewHolder(view, listener);
    }

    public static class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView countView, captionView;
        public ImageView iconView, arrowView;
        public CategoryClickListener listener;

        public CategoryViewHolder(View itemView, CategoryClickListener clickListener) {
            super(itemView);
            countView = itemView.findViewById(R.id.cat_count);
            captionView = itemView.findViewById(R.id.cat_caption);
            iconView = itemView.findViewById(R.id.cat_icon);
            arrowView = itemView.findViewById(R.id.cat_arrow_expand);
            listener = clickListener;
            itemView.setClickable(true);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = this.getAdapterPosition();
            // The listener must be the CategoriesFragment itself; the cast fails for any other
            // CategoryClickListener.
            CategoriesFragment fragment = (CategoriesFragment) listener;
            // The adapter position indexes the fragment's list, which is the one this row was
            // bound from.
            Category category = fragment.categories.get(position);

            if (category.hasChild) {
                // Step into the sub-categories
                fragment.currentCategory = category;
                // Replaces the adapter with one over the child list, with the layout animation.
                fragment.showCategories(true);
            } else {
                int catID = category.id;
                String caption = category.caption;

                Intent intent = new Intent(fragment.getActivity(), CategoryActivity.class);
                // The id travels as a String extra named catID, alongside the caption.
                intent.putExtra("catID", String.valueOf(catID));
                intent.putExtra("caption", caption);
                fragment.startActivity(intent);
            }
        }
    }

    /**
     * Marker interface with no methods; it only types the listener handed to the adapter.
     */
    public interface CategoryClickListener {
    }
}
