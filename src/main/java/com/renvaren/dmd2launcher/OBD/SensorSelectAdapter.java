/*
 * Adapts a list of SensorSelectorTypes into grid cells for choosing which sensor fills one of six
 * display slots. Each cell shows the sensor's icon and full name. Its background marks the sensor
 * as compatible, incompatible or selected for the slot's display type. A separate overlay shows
 * when another slot already holds that sensor. Slot assignments are read from the OBDViewSensor1
 * to OBDViewSensor6 preferences each time a cell is bound.
 */
package com.renvaren.dmd2launcher.OBD;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Global.Classes.PreferencesInstance;
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.OBD.SensorSelectorTypes.uiTypes;
import com.renvaren.dmd2launcher.R;

import java.util.List;

public class SensorSelectAdapter extends ArrayAdapter<SensorSelectorTypes> {
    /**
     * This is the same list handed to ArrayAdapter. Positions from getView index into it directly.
     */
    private final List<SensorSelectorTypes> SensorTypes;

    /**
     * The slot's display type. A sensor fits when its own type matches this or is both.
     */
    private final uiTypes uiType;
    private final int mResource;
    /**
     * The slot being edited, compared against 1 to 6 so that its own stored sensor does not count
     * as "already assigned".
     */
    private final int sensorSlot;
    /**
     * The ID of the sensor now in this slot, which gets the selected background.
     */
    private final int currentSensorId;

    public SensorSelectAdapter(@NonNull Context context, int resource, @NonNull List<SensorSelectorTypes> objects, uiTypes uiType, int sensorSlot, int currentSensor) {
        super(context, resource, objects);
        SensorTypes = objects;
        this.uiType = uiType;
        mResource = resource;
        currentSensorId = currentSensor;
        this.sensorSlot = sensorSlot;
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        // Layout and minimum height are set only on fresh inflation. A recycled view keeps the
        // height it already has.
        if (convertView == null) {
            convertView = View.inflate(getContext(), mResource, null);

            ConstraintLayout frameLayoutBack = convertView.findViewById(R.id.cat_grid_entry);

            // In landscape (height below width), cells are at least a quarter of the screen
            // height, for example 800/4 = 200 px. Otherwise they are at least a sixth, for example
            // 1280/6 = 213 px.
            if(MainActivity.Sheight < MainActivity.Swidth) {
                frameLayoutBack.setMinHeight(MainActivity.Sheight/4);
            }else {
                frameLayoutBack.setMinHeight(MainActivity.Sheight/6);
            }
        }


        ImageView sensorIcon = convertView.findViewById(R.id.sensor_icon);
        TextView sensorName = convertView.findViewById(R.id.sensor_name);

        sensorIcon.setImageDrawable(SensorTypes.get(position).getIcon());
        sensorName.setText(SensorTypes.get(position).getFullName());

        ConstraintLayout constraintLayout = convertView.findViewById(R.id.button_back);
        TextView textView = convertView.findViewById(R.id.incompatible_overlay);
        TextView alreadyAssigned = convertView.findViewById(R.id.already_assigned_overlay);

        // A sensor whose type is both is compatible with either slot type. Any other mismatch gets
        // the disabled background and the incompatible overlay.
        if(uiType.equals(SensorTypes.get(position).getUiType()) || SensorTypes.get(position).getUiType().equals(uiTypes.both)) {
            constraintLayout.setBackground(AppCompatResources.getDrawable(convertView.getContext(), R.drawable.cat_button_enabled));
            textView.setVisibility(View.GONE);
        }else {
            constraintLayout.setBackground(AppCompatResources.getDrawable(convertView.getContext(), R.drawable.cat_button_disabled));
            textView.setVisibility(View.VISIBLE);
        }

        //Mark as selected if it is the sensor currently in this slot
        if(currentSensorId == SensorTypes.get(position).getID()) {
            constraintLayout.setBackground(AppCompatResources.getDrawable(convertView.getContext(), R.drawable.cat_button_selected));
            alreadyAssigned.setVisibility(View.GONE);
        }else {
            boolean invisibleTo = false;
            // Each other slot's stored sensor ID is compared with this cell's ID. Unset slots
            // default to IDs 0 to 5 for slots 1 to 6. For example, with nothing stored and
            // sensorSlot 2, the sensor with ID 0 matches slot 1's default and shows the overlay.
            if (sensorSlot != 1){
                if(PreferencesInstance.getInstance().getPreferences(convertView.getContext()).getInt("OBDViewSensor1",0) == SensorTypes.get(position).getID()) {
                    invisibleTo=true;
                }
            }
            if (sensorSlot != 2){
                if(PreferencesInstance.getInstance().getPreferences(convertView.getContext()).getInt("OBDViewSensor2",1) == SensorTypes.get(position).getID()) {
                    invisibleTo=true;
                }
            }
            if (sensorSlot != 3){
                if(PreferencesInstance.getInstance().getPreferences(convertView.getContext()).getInt("OBDViewSensor3",2) == SensorTypes.get(position).getID()) {
                    invisibleTo=true;
                }
            }
            if (sensorSlot != 4){
                if(PreferencesInstance.getInstance().getPreferences(convertView.getContext()).getInt("OBDViewSensor4",3) == SensorTypes.get(position).getID()) {
                    invisibleTo=true;
                }
            }
            if (sensorSlot != 5){
                if(PreferencesInstance.getInstance().getPreferences(convertView.getContext()).getInt("OBDViewSensor5",4) == SensorTypes.get(position).getID()) {
                    invisibleTo=true;
                }
            }
            if (sensorSlot != 6){
                if(PreferencesInstance.getInstance().getPreferences(convertView.getContext()).getInt("OBDViewSensor6",5) == SensorTypes.get(position).getID()) {
                    invisibleTo=true;
                }
            }
            // The overlay is set in both branches because recycled views can carry the previous
            // cell's state.
            if(invisibleTo) {
                alreadyAssigned.setVisibility(View.VISIBLE);
            }else {
                alreadyAssigned.setVisibility(View.GONE);
            }
        }
        return convertView;
    }
}
