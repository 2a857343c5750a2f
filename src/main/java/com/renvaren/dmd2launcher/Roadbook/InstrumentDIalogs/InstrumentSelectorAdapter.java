/*
 * Binds RoadbookInstrumentList items to grid cells that show an icon and a name, and tags each
 * cell with its item so click handlers can read the choice straight from the view.
 */
package com.renvaren.dmd2launcher.Roadbook.InstrumentDIalogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Roadbook.RoadbookInstrumentList;

import java.util.List;

public class InstrumentSelectorAdapter extends ArrayAdapter<RoadbookInstrumentList> {

    private final int mResource;

    public InstrumentSelectorAdapter(Context context, int resource, List<RoadbookInstrumentList> objects) {
        super(context, resource, objects);
        mResource = resource;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View v = convertView;

        // Reuses a recycled cell when given one; otherwise inflates the layout passed to the
        // constructor without attaching it to a parent.
        if (v == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            v = vi.inflate(mResource, null);
        }

        AppCompatImageView iconImage=(AppCompatImageView)v.findViewById(R.id.application_icon);

        AppCompatTextView nameText=(AppCompatTextView)v.findViewById(R.id.application_name);

        // Icon, name and tag are set on every call because a recycled cell still holds the
        // previous item's data.
        v.setTag(getItem(position));

        nameText.setText(getItem(position).getName());
        iconImage.setImageDrawable(getItem(position).getIcon());

        return v;
    }
}
