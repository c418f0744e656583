/*
 * Backs a list view with one text row per ProductRef, showing its subtitle. getView inflates
 * product_sections_row only when no view is offered for reuse and keeps the title TextView in a
 * ViewHolder set as the view's tag, so reused rows skip the lookup.
 */
package app.market.productlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welmenex.amoozaa.R;

import app.home.model.ProductRef;

import java.util.List;

public class ProductSectionAdapter extends BaseAdapter {

    public List<ProductRef> sections;

    public ProductSectionAdapter(Context context, List<ProductRef> sections) {
        this.sections = sections;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return sections.size();
    }

    @Override
    public Object getItem(int position) {
        return sections.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row's position serves as its id, so ids change when the list order changes.
        return position;
    }

    public LayoutInflater inflater;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ProductRef section = sections.get(position);
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated with a null parent, so the row layout's own layout parameters are not
            // applied against the list.
            convertView = inflater.inflate(R.layout.product_sections_row, null);
            holder.title = convertView.findViewById(R.id.product_section_title);

            convertView.setTag(holder);
        } else {
            // recycle existing view if passed as parameter
            holder = (ViewHolder) convertView.getTag();
        }

        holder.title.setText(section.subtitle);

        return convertView;
    }

    //  class for caching fields
    public static class ViewHolder {
        public TextView title;
    }
}
