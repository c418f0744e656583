package market.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welmenex.vod.market.models.ProductSimple;

import g.f.a.a.b;

/**
 * Shows product names in a plain one-line row per item.
 */
public class ProductListAdapter extends b {
    public b.a listener;

    public ProductListAdapter(LayoutInflater inflater) {
        super(inflater);
    }

    @Override
    public int s() {
        // This fixed value is returned whatever the item count is.
        return 50;
    }

    public class ProductViewHolder extends RecyclerView.z {
        public final TextView nameView;

        public ProductViewHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(android.R.id.text1);

            itemView.setOnClickListener(this::onItemClick);
        }

        public void onItemClick(View v) {
            // Attach the item object as the tag
            v.setTag(ProductListAdapter.this.d.get(this.f()));
            // Requires the listener to be set before any click, or this throws.
            ProductListAdapter.this.listener.b(this.f(), v);
        }
    }


    @Override
    public RecyclerView.z i(ViewGroup parent, int viewType) {
        View v = e.inflate(android.R.layout.simple_list_item_1, parent, false);
        return new ProductViewHolder(v);
    }

    @Override
    public void t(Object object, RecyclerView.z holder, int position) {
        ProductSimple product = (ProductSimple) object;
        ((ProductViewHolder) holder).nameView.setText(product.name);
    }
}
