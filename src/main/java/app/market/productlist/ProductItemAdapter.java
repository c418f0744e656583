/*
 * ListView adapter that shows each product item's suffix as a row title, with a lock icon on rows
 * the user can't use. Rows are recycled: a new row caches its title view in a holder stored as the
 * view's tag, and a reused row takes the holder back from the tag.
 */
package app.market.productlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welmenex.amoozaa.R;

import app.home.model.ProductItem;

import java.util.List;

public class ProductItemAdapter extends BaseAdapter {

  public List<ProductItem> items;
  public LayoutInflater inflater;
  public boolean fullAccess;

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Object getItem(int i) {
    return items.get(i);
  }

  @Override
  public long getItemId(int i) {
    // The position serves as the id, so ids do not stay with an item when the list changes.
    return i;
  }

  @Override
  public View getView(int i, View view, ViewGroup viewGroup) {
    ItemViewHolder holder;
    ProductItem item = items.get(i);

    if (view == null) {
      holder = new ItemViewHolder();
      view = inflater.inflate(R.layout.product_items_row, null);
      holder.titleView = view.findViewById(R.id.product_item_title);

      view.setTag(holder);
    } else {
      holder = (ItemViewHolder) view.getTag();
    }

    holder.titleView.setText(item.suffix);
    // The lock shows only when the item is not selected and the adapter lacks full access. Passing
    // 0 as the left drawable clears an old lock on a recycled row.
    holder.titleView.setCompoundDrawablesWithIntrinsicBounds(
      !item.selected && !fullAccess ? R.drawable.ic_item_lock : 0, 0, 0, 0);
    return view;
  }

  public ProductItemAdapter(Context context, List<ProductItem> items, boolean fullAccess) {
    this.items = items;
    this.inflater = LayoutInflater.from(context);
    this.fullAccess = fullAccess;
  }

  public static class ItemViewHolder {

    public TextView titleView;

  }

}
