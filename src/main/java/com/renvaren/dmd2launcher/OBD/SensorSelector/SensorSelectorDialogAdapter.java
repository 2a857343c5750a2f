/*
 * Adapter that binds each ObdSensor to a grid tile showing its icon and long label. New tiles are
 * inflated from the given layout, and a ViewHolder stored in the view's tag lets recycled tiles
 * skip the findViewById lookups.
 */
package com.renvaren.dmd2launcher.OBD.SensorSelector;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2launcher.OBD.Sensors.ObdSensor;
import com.renvaren.dmd2launcher.R;

import java.util.List;

public class SensorSelectorDialogAdapter extends ArrayAdapter<ObdSensor>
{
    /**
     * Layout resource id used to inflate each tile.
     */
    private final int mResource;

    public SensorSelectorDialogAdapter(Context context, int resource, List<ObdSensor> objects)
    {
        super(context, resource, objects);
        mResource = resource;
    }

    /**
     * Caches a tile's image and text views so a recycled view is rebound without searching again.
     */
    static class ViewHolder
    {
        AppCompatImageView sensorImage;
        AppCompatTextView sensorName;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder;

        if (convertView == null)
        {
            viewHolder = new ViewHolder();
            convertView = View.inflate(getContext(), mResource, null);
            viewHolder.sensorImage = convertView.findViewById(R.id.application_icon);
            viewHolder.sensorName = convertView.findViewById(R.id.application_name);
            convertView.setTag(viewHolder);
            // setHeight takes pixels; it is applied only when a tile is first inflated, and
            // recycled tiles keep it.
            viewHolder.sensorName.setHeight(55);

        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Runs for both new and recycled tiles so a reused view always shows the sensor at this
        // position.
        viewHolder.sensorName.setText(getItem(position).getLongLabel());
        viewHolder.sensorImage.setImageDrawable(getItem(position).getIcon());

        return convertView;
    }
}
