/*
 * ArrayAdapter that shows each AppData as an icon and a label. It inflates the item layout given
 * at construction and reuses recycled rows through a holder stored in the view's tag.
 */
package com.renvaren.dmd2launcher.Home.Widgets.Apps;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2launcher.Apps.AppData;
import com.renvaren.dmd2launcher.R;

import java.util.List;
import java.util.Objects;

public class AppsSelectorAdapter extends ArrayAdapter<AppData> {

    /**
     * Layout resource inflated for each new row when no recycled view is given.
     */
    private final int mResource;

    public AppsSelectorAdapter(Context context, int resource, List<AppData> objects) {
        super(context, resource, objects);
        mResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated with a null parent, so no parent layout params are applied to the row root.
            view = View.inflate(getContext(), mResource, null);
            holder.packageImage = view.findViewById(R.id.application_icon);
            holder.packageName = view.findViewById(R.id.application_name);
            // TextView.setHeight takes pixels, so the label is 55 px tall at every screen density.
            holder.packageName.setHeight(55);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        try {
                // If the item is null, nothing is bound and a recycled row keeps the previous
                // app's label and icon.
                if (getItem(position) != null) {
                holder.packageName.setText(Objects.requireNonNull(getItem(position)).getLabel());
                holder.packageImage.setImageDrawable(Objects.requireNonNull(getItem(position)).getIcon());
            }
        }catch (Exception e){

        }

        return view;
    }

    /**
     * Caches the icon and label views so recycled rows skip findViewById.
     */
    static class ViewHolder {
        AppCompatImageView packageImage;
        AppCompatTextView packageName;
    }
}
