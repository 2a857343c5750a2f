/*
 * Fills rows that pair each icon with the label at the same index, using a layout that has the
 * map_icon and map_name ids. The row count comes from Icons, so Labels needs at least as many
 * entries.
 */
package com.renvaren.dmd2launcher.Map.Adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvaren.dmd2launcher.R;

import java.util.ArrayList;

public class WidgetSelectorAdaptor extends ArrayAdapter<Drawable>
{
    private final ArrayList<Drawable> Icons;
private final ArrayList<String> Labels;
    private final int mResource;

    public WidgetSelectorAdaptor(Context context, int resource, ArrayList<Drawable> Icons, ArrayList<String> labels)
    {
        super(context, resource, Icons);
        this.Icons = Icons;
        mResource = resource;
        Labels = labels;
    }


    @NonNull
    @Override
    public View getView(int position, View convertView, @Nullable ViewGroup parent) {

        // An existing row view is reused, and only a missing one is inflated from mResource.
        if(convertView == null){
            convertView = View.inflate(this.getContext(), mResource, null);
        }

        ImageView Icon = (ImageView) convertView.findViewById(R.id.map_icon);
        TextView Name = (TextView) convertView.findViewById(R.id.map_name);

        Icon.setImageDrawable(Icons.get(position));
        // Labels.get throws IndexOutOfBoundsException if the label list is shorter than the icon
        // list.
        Name.setText(Labels.get(position));
        return convertView;
    }
}
