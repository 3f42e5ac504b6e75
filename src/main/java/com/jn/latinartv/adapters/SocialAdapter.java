/*
 * Lists social links in an ArrayAdapter. Each row shows a name and an image from a SocialData item
 * and, when tapped, opens the item's url with an ACTION_VIEW intent.
 */
package com.jn.latinartv.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jn.latinartv.R;
import com.jn.latinartv.data.SocialData;

public class SocialAdapter extends ArrayAdapter<SocialData> {

    /**
     * The layout inflated for each row; the same id is also handed to ArrayAdapter.
     */
    private int resourceId;
    /**
     * These fields hold the views of the row bound most recently; they are only used inside
     * getView.
     */
    private TextView name;
    private ImageView image;
    private Context context;

    public SocialAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.resourceId = textViewResourceId;
        this.context = context;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final SocialData socialData = getItem(position);

        // A row is inflated without a parent only when there is no convertView to reuse.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(resourceId, null);
        }

        // A null item leaves a reused row showing its earlier content and click listener.
        if (socialData != null) {
            name = convertView.findViewById(R.id.textSocial);
            name.setText(socialData.name);

            image = convertView.findViewById(R.id.imageSocial);
            image.setImageResource(socialData.image);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The url string is parsed as it is, and the activity is started from the
                    // context given to the constructor.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(socialData.url));
                    context.startActivity(intent);
                }
            });
        }
        return convertView;
    }
}
