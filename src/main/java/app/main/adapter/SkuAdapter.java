/*
 * Feeds a list of SKU items into a list view, one row per item showing only its title, reusing
 * recycled rows through a holder stored in each row's tag.
 */
package app.main.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welmenex.amoozaa.R;

import app.main.ui.adapter.model.SkuItem;

import java.util.List;

public class SkuAdapter extends BaseAdapter {

    public List<SkuItem> skus;

    public LayoutInflater inflater;

    public SkuAdapter(Context context, List<SkuItem> skus) {
        this.skus = skus;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return skus.size();
    }

    @Override
    public Object getItem(int position) {
        return skus.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is returned as the id, so ids change when items shift.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SkuItem item = skus.get(position);
        SkuViewHolder holder;
        View rowView;

        // Only a fresh row is inflated and has its title view looked up; recycled rows reuse the
        // holder from their tag.
        if (convertView == null) {
            holder = new SkuViewHolder();
            rowView = inflater.inflate(R.layout.iab_sku_row, null);
            holder.titleView = (TextView) rowView.findViewById(R.id.sku_title);
            rowView.setTag(holder);

        } else {
            rowView = convertView;
            holder = (SkuViewHolder) convertView.getTag();
        }

        // Set on every call, since a recycled row still shows the title of the item it last
        // displayed.
        holder.titleView.setText(item.title);

        return rowView;
    }

    public static class SkuViewHolder {
        public TextView titleView;
    }
}
