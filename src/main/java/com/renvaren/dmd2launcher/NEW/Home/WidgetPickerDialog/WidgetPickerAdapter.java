/*
 * Lists every widget in the picker by its long name, inflating a normal row when the widget fits
 * the target panel and an empty-line row when it does not.
 */
package com.renvaren.dmd2launcher.NEW.Home.WidgetPickerDialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renvaren.dmd2launcher.R;

import java.util.List;

/**
 * Adapts the full widget list for one panel, keeping incompatible widgets in the list rather than
 * filtering them out.
 */
public class WidgetPickerAdapter extends ArrayAdapter<WidgetData> {
    private final int mResource;
    private final List<WidgetData> widgetData;
    private final WidgetData.WidgetPanels panel;

    /**
     * Caches the label view so a reused row does not repeat findViewById.
     */
    static class ViewHolder {
        TextView appLabel;
    }



    public WidgetPickerAdapter(Context context, int resource, List<WidgetData> objects,WidgetData.WidgetPanels panel) {
        super(context, resource, objects);
        this.mResource=resource;
        this.widgetData=objects;
        this.panel = panel;
    }

    /**
     * Gives each position its own view type, so ListView hands getView only a recycled row that
     * came from the same position and already has the right layout for that widget's
     * compatibility.
     */
    @Override
    public int getViewTypeCount() {
        return getCount();
    }

    @Override
    public int getItemViewType(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final WidgetPickerAdapter.ViewHolder holder;

        // Layout is chosen only on first inflation; the per-position view types keep a reused view
        // matched to its widget.
        if (convertView == null) {
            holder = new WidgetPickerAdapter.ViewHolder();
            // Widgets that don't fit the panel get the empty line layout
            if(!widgetData.get(position).getCompatibleSlots().contains(panel)){
                convertView = View.inflate(getContext(), R.layout.main_widgets_picker_line_empty, null);
            }
            else {
                convertView = View.inflate(getContext(), R.layout.main_widgets_picker_line, null);
            }

            // Both row layouts must contain an app_name TextView, or holder.appLabel is null and
            // the setText below throws.
            holder.appLabel = (TextView)convertView.findViewById(R.id.app_name);


            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Runs for new and recycled rows alike, so the label always matches the current position.
        holder.appLabel.setText(widgetData.get(position).getLongName());

        return convertView;
    }




}
