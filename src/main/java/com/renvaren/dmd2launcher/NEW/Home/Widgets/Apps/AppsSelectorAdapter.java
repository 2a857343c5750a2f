/*
 * Adapter for the app selector grid that inflates the given item layout for each cell, fills its
 * icon and label from the AppData at that position, and tags the cell with that AppData so the
 * grid's click handler can read the app back from the view.
 */
package com.renvaren.dmd2launcher.NEW.Home.Widgets.Apps;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvaren.dmd2launcher.NEW.Apps.AppData;
import com.renvaren.dmd2launcher.R;

import java.util.List;

public class AppsSelectorAdapter extends ArrayAdapter<AppData> {

    private final int mResource;

    public AppsSelectorAdapter(@NonNull Context context, int resource, @NonNull List<AppData> objects) {
        super(context, resource, objects);
        mResource = resource;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        View view;
        // A recycled cell passed in by the grid is reused; only new cells are inflated, with no
        // parent.
        if (convertView == null) {
            view = View.inflate(getContext(), mResource, null);
        } else {
            view = convertView;
        }

        ImageView app_icon = view.findViewById(R.id.application_icon);
        TextView app_name = view.findViewById(R.id.application_name);
        // The tag is set on every bind, because a recycled cell still holds the previous item's
        // AppData.
        view.setTag(getItem(position));

        app_name.setText(getItem(position).getLabel());
        app_icon.setImageDrawable(getItem(position).getIcon());

        return view;
    }
}
