/*
 * Renders each ControllerSetupData as a list row showing an icon and a name, reusing rows through
 * a ViewHolder kept in each row's tag. Row sizes depend on whether Screen reports an ultra-wide
 * landscape display.
 */
package com.renvaren.dmd2launcher.RemoteController.ControllerSettings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.RemoteController.ControllerSetupData;
import com.renvaren.dmd2launcher.Utils.Screen;

import java.util.List;

public class ControllerSettingsAdapter extends ArrayAdapter<ControllerSetupData> {

    /**
     * Same list the superclass holds, so getView reads the items the adapter counts.
     */
    private final List<ControllerSetupData> layerData;

    public ControllerSettingsAdapter(Context context, int textViewResourceId, List<ControllerSetupData> objects) {
        super(context, textViewResourceId, objects);
        layerData = objects;
    }

    @SuppressLint("SetTextI18n")
    @NonNull
    @Override
    public View getView(int position, View v, @NonNull ViewGroup parent) {
        View items = v;
        ViewHolder holder;

        // A new row is inflated and tagged with its holder once; a recycled row returns its holder
        // from the tag, avoiding findViewById on every bind.
        if (items == null) {
            holder = new ViewHolder();

            // Inflated with no parent, so the row is not attached here.
            items = View.inflate(getContext(), R.layout.list_line_icon_text, null);

            holder.layerName = (items.findViewById(R.id.layer_name));
            holder.layerIcon = (items.findViewById(R.id.layer_icon));
            items.setTag(holder);

        } else {
            holder = (ViewHolder) items.getTag();
        }

        holder.layerName.setText(layerData.get(position).getLayerName());
        holder.layerIcon.setImageDrawable(layerData.get(position).getLayerIcon());

        // Sizes are raw pixels: 60 on ultra-wide landscape, 50 otherwise; both branches set the
        // same five properties, so a recycled row never keeps the other mode's size.
        if(Screen.isUltraWideLandscape(items.getContext()))
        {
            holder.layerName.setHeight(60);
            holder.layerIcon.setMaxHeight(60);

            holder.layerIcon.setMinimumHeight(60);
            holder.layerIcon.setMinimumWidth(60);
            holder.layerIcon.setMaxWidth(60);
        }
        else
        {
            holder.layerName.setHeight(50);
            holder.layerIcon.setMaxHeight(50);

            holder.layerIcon.setMinimumHeight(50);
            holder.layerIcon.setMinimumWidth(50);
            holder.layerIcon.setMaxWidth(50);
        }

        return items;
    }

    /**
     * Caches one row's name and icon views.
     */
    static class ViewHolder {
        AppCompatTextView layerName;
        AppCompatImageView layerIcon;
    }
}
