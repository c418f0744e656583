/*
 * Supplies search-bar suggestion rows for products, each a platform single-line list item showing
 * the product title. A row click tags the view with the clicked ProductSimple, then passes the
 * position and the view to listener. The constructor does not set listener, so it has to be
 * assigned before any click.
 */
package market.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welmenex.vod.market.models.ProductSimple;

import com.mancj.materialsearchbar.adapter.SuggestionsAdapter;

public class ProductListAdapter extends SuggestionsAdapter<ProductSimple, RecyclerView.ViewHolder> {
    public SuggestionsAdapter.OnItemViewClickListener listener;

    public ProductListAdapter(LayoutInflater inflater) {
        super(inflater);
    }

    @Override
    public int getSingleViewHeight() {
        // Fixed height reported to the search bar for one suggestion row.
        return 50;
    }

    public class ProductViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameView;

        public ProductViewHolder(View itemView) {
            super(itemView);

            nameView = itemView.findViewById(android.R.id.text1);

            itemView.setOnClickListener(this::onItemClick);
        }

        public void onItemClick(View v) {
            // Attach the item object as the tag
            v.setTag(ProductListAdapter.this.suggestions.get(this.getAdapterPosition()));
            // The receiver can read the product back from the view with getTag.
            ProductListAdapter.this.listener.OnItemClickListener(this.getAdapterPosition(), v);
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // simple_list_item_1 provides the text1 view that the holder looks up.
        View v = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        return new ProductViewHolder(v);
    }

    @Override
    public void onBindSuggestionHolder(ProductSimple product, RecyclerView.ViewHolder holder, int position) {
        ((ProductViewHolder) holder).nameView.setText(product.title);
    }
}
