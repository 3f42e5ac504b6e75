/*
 * Shows DataRecording entries in a list, one title and time per row, reusing recycled row views
 * where the list provides them.
 */
package com.jn.latinartv.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jn.latinartv.R;
import com.jn.latinartv.data.DataRecording;

public class ItemAdapterRecordings extends ArrayAdapter<DataRecording> {

    private int resourceId = 0;
    private Context context = null;

    public ItemAdapterRecordings(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.resourceId = textViewResourceId;
        this.context = context;
    }

    /**
     * Inflates the row layout only when no view is recycled. Prefixing with "" turns any value
     * into text, so a null name or time shows as "null". Missing text views are skipped.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        DataRecording item = getItem(position);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(resourceId, null);
        }
        TextView tvTitle = convertView.findViewById(R.id.textViewTop);
        TextView tvTime = convertView.findViewById(R.id.textViewBottom);
        if (tvTitle != null)
            tvTitle.setText("" + item.Name);
        if (tvTime != null)
            tvTime.setText("" + item.Time);
        return convertView;
    }
}
