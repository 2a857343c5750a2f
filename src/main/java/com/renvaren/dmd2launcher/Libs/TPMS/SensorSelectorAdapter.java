/*
 * Renders TpmsSensor items as rows inflated from the given layout, showing icon, unique ID, model
 * name and pressure, and highlights the row whose unique ID equals currentSelection. Child views
 * are looked up once per inflated row and cached in a ViewHolder stored as the row's tag, so
 * recycled rows skip findViewById.
 */
package com.renvaren.dmd2launcher.Libs.TPMS;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2launcher.R;

import java.util.List;
import java.util.Objects;

public class SensorSelectorAdapter extends ArrayAdapter<TpmsSensor> {
    static class ViewHolder {
        LinearLayout background;
        AppCompatImageView sensor_icon;
        AppCompatTextView sensor_name;
        AppCompatTextView sensor_pressure;
        AppCompatTextView sensor_id;
    }
    private final int mResource;

    /**
     * The unique ID to highlight; it must not be null because isEmpty is called on it.
     */
    private final String currentSelection;

    public SensorSelectorAdapter(Context context, int resource, List<TpmsSensor> objects, String currentSelection) {
        super(context, resource, objects);
        mResource = resource;
        this.currentSelection = currentSelection;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no recycled row is available, so one is inflated and its holder
        // attached; otherwise the cached holder is reused.
        if(convertView == null){
            holder = new ViewHolder();
            convertView = View.inflate(getContext(), mResource, null);

            holder.background = convertView.findViewById(R.id.background);
            holder.sensor_icon =  convertView.findViewById(R.id.sensor_icon);
            holder.sensor_name =  convertView.findViewById(R.id.sensor_name);
            holder.sensor_pressure =  convertView.findViewById(R.id.sensor_pressure);
            holder.sensor_id =  convertView.findViewById(R.id.sensor_id);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        if (getItem(position) != null) {
            holder.sensor_icon.setImageDrawable(getContext().getDrawable(Objects.requireNonNull(getItem(position)).getSensorIcon()));
            holder.sensor_id.setText(Objects.requireNonNull(getItem(position)).getUniqID());
            holder.sensor_name.setText(Objects.requireNonNull(getItem(position)).getModelName());
            // Shows getPressure() unconverted, followed by the "Kpa" label.
            holder.sensor_pressure.setText(Objects.requireNonNull(getItem(position)).getPressure() + "Kpa");
            holder.sensor_id.setText(Objects.requireNonNull(getItem(position)).getUniqID());

            // With an empty selection the background is never touched, so rows keep the layout's
            // own background.
            if (!currentSelection.isEmpty()) {
                if (Objects.requireNonNull(getItem(position)).getUniqID().equals(currentSelection)) {
                    holder.background.setBackground(holder.background.getContext().getDrawable(R.drawable.global_box_fill_accent_darker));
                } else {
                    // The reset is needed because rows are recycled; without it a highlighted
                    // background would carry over to another sensor's row.
                    holder.background.setBackground(null);
                }
            }
        }
        return convertView;
    }

}
