/*
 * Binds each SensorData to a square tile with an icon and a name for the selection grid, reusing
 * tiles through a ViewHolder kept in the view tag. On the roadbook panel, each entry whose
 * showOnRoadbook is false has its hidden-message container shown; on any other panel that
 * container is always gone.
 */
package com.renvaren.dmd2launcher.Home.Widgets.Indicators;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.R;

import java.util.List;

public class SensorSelectorAdapter extends ArrayAdapter<SensorData> {

    private final List<SensorData> items;
    private final WidgetData.WidgetPanels panel;

    public SensorSelectorAdapter(Context context, int resource, List<SensorData> items, WidgetData.WidgetPanels panel) {
        super(context, resource, items);
        this.panel = panel;
        this.items = items;
    }

    /**
     * Caches the three child views found on first inflation, so recycled tiles skip findViewById.
     */
    static class ViewHolder {
        ConstraintLayout hiddenMessage;
        AppCompatImageView sensorIcon;
        AppCompatTextView sensorName;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder view;
        View rowView = convertView;

        if (rowView == null) {

            view = new ViewHolder();
            // Always inflates list_square_icon_text, whatever resource id was passed to the
            // constructor.
            rowView = View.inflate(getContext(), R.layout.list_square_icon_text, null);

            view.hiddenMessage = rowView.findViewById(R.id.hiddenMessageContainer);
            view.sensorIcon = rowView.findViewById(R.id.application_icon);
            view.sensorName = rowView.findViewById(R.id.application_name);

            rowView.setTag(view);
        } else {
            view = (ViewHolder) rowView.getTag();
        }


        // Visibility is set in both branches because a recycled tile may still carry the state of
        // the entry it showed before.
        if(panel == WidgetData.WidgetPanels.roadbook && !items.get(position).getShowOnRoadbook()){
            view.hiddenMessage.setVisibility(View.VISIBLE);
        }else{
            view.hiddenMessage.setVisibility(View.GONE);
        }

        view.sensorName.setText(items.get(position).getSensorName());
        view.sensorIcon.setImageDrawable(items.get(position).getSensorIcon());

        return rowView;
    }

}
