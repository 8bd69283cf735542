/*
 * Binds each model's data1 and data2 to the two text lines of the platform's two-line list row.
 * getView inflates a row only when no recycled view is offered. It caches both TextViews in a
 * ViewHolder stored as the row's tag, so recycled rows skip findViewById.
 */
package de.solrera.fobi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ListViewItem2Adapter extends ArrayAdapter<ListViewItemModel> {
    public ListViewItem2Adapter(Context context, ArrayList<ListViewItemModel> items) {
        // getView is overridden, so the layout passed to super only matters for ArrayAdapter's own
        // paths, such as drop-down views.
        super(context, android.R.layout.simple_list_item_2, items);
    }

    static class ViewHolder {
        TextView mLine1;
        TextView mLine2;

        public ViewHolder(View pView) {
            mLine1 = pView.findViewById(android.R.id.text1);
            mLine2 = pView.findViewById(android.R.id.text2);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // getItem returns the element at this position in the list given to the constructor; a
        // null element would throw when its fields are read.
        ListViewItemModel listViewItem = getItem(position);
        viewHolder.mLine1.setText(listViewItem.data1);
        viewHolder.mLine2.setText(listViewItem.data2);

        return convertView;
    }
}
