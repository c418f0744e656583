/*
 * Supplies rows for a list of payment gateways, each showing a title, a description and an icon
 * chosen from the item's gateway type. Rows are inflated once and then recycled through a holder
 * kept in the view's tag, so child views are looked up only when a new row is built. Icons come
 * either from bundled drawables or from the launcher icon of an installed package listed in
 * StoreLinks.
 */
package app.main.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmenex.amoozaa.R;

import app.store.StoreLinks;
import app.main.ui.adapter.model.GatewayItem;

import java.util.List;

public class GatewayAdapter extends BaseAdapter {

    /**
     * Backs getCount, getItem and getView; positions index straight into it.
     */
    public List<GatewayItem> items;

    public Context context;
    public LayoutInflater inflater;

    public GatewayAdapter(Context context, List<GatewayItem> items) {
        this.items = items;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GatewayItem item = items.get(position);
        GatewayViewHolder holder;
        View rowView;

        // A null convertView means no recycled row is available, so a new one is inflated and its
        // child views are found once and cached in a holder.
        if (convertView == null) {
            holder = new GatewayViewHolder();
            rowView = inflater.inflate(R.layout.iab_gateway_row, null);
            holder.titleView = (TextView) rowView.findViewById(R.id.iab_gateway_title);
            holder.descriptionView = (TextView) rowView.findViewById(R.id.iab_gateway_desc);
            holder.iconView = (ImageView) rowView.findViewById(R.id.iab_gateway_icon);
            rowView.setTag(holder);

        } else {
            rowView = convertView;
            holder = (GatewayViewHolder) convertView.getTag();
        }

        holder.titleView.setText(item.title);
        holder.descriptionView.setText(item.description);

        // the icon depends on the position of the gateway type in its enum
        switch (item.type.ordinal()) {
            case 0:
                holder.iconView.setImageResource(R.drawable.shaparak);
                break;

            // Ordinals 2, 3, 4 and 6 use the icon of an installed package from
            // StoreLinks.marketPackages, and the array index is not the ordinal: 2 uses index 0, 3
            // uses 3, 4 uses 2, 6 uses 4. When the package is not installed, getApplicationIcon
            // throws NameNotFoundException and the icon is cleared.
            case 2:
                try {
                    Drawable icon = context.getPackageManager()
                            .getApplicationIcon(StoreLinks.marketPackages[0]);
                    holder.iconView.setImageDrawable(icon);
                } catch (PackageManager.NameNotFoundException e) {
                    holder.iconView.setImageDrawable(null);
                }
                break;

            case 3:
                try {
                    Drawable icon = context.getPackageManager().
                            getApplicationIcon(StoreLinks.marketPackages[3]);
                    holder.iconView.setImageDrawable(icon);
                } catch (PackageManager.NameNotFoundException e) {
                    holder.iconView.setImageDrawable(null);
                }
                break;

            case 4:
                try {
                    Drawable icon = context.getPackageManager().
                            getApplicationIcon(StoreLinks.marketPackages[2]);
                    holder.iconView.setImageDrawable(icon);
                } catch (PackageManager.NameNotFoundException e) {
                    holder.iconView.setImageDrawable(null);
                }
                break;

            case 6:
                try {
                    Drawable icon = context.getPackageManager().
                            getApplicationIcon(StoreLinks.marketPackages[4]);
                    holder.iconView.setImageDrawable(icon);
                } catch (PackageManager.NameNotFoundException e) {
                    holder.iconView.setImageDrawable(null);
                }
                break;

            case 7:
                holder.iconView.setImageResource(R.drawable.ch_sdk_ic);
                break;

            // Ordinals 1, 5 and any above 7 get no icon; every branch sets or clears the icon, so
            // a recycled row never keeps the previous row's image.
            default:
                holder.iconView.setImageDrawable(null);
                break;
        }

        return rowView;
    }

    /**
     * Holds the three child views of one row so getView can rebind them without searching the row
     * again.
     */
    public static class GatewayViewHolder {
        public TextView titleView, descriptionView;
        public ImageView iconView;
    }
}
